/*
 * Remote call run with a connected TelemetryService: accept sends the stored data through the
 * service proxy and then completes the task with a null result.
 */
package app.telemetry;

import android.os.RemoteException;

import com.google.android.gms.common.api.internal.RemoteCall;

import com.google.android.gms.common.internal.TelemetryData;

import com.google.android.gms.tasks.TaskCompletionSource;

public final class TelemetryCallback implements RemoteCall {
    public final TelemetryData telemetryData;

    public TelemetryCallback(TelemetryData telemetryData) {
        this.telemetryData = telemetryData;
    }

    @Override
    public final void accept(Object client, Object source) throws RemoteException {
        TelemetryService telemetryService = (TelemetryService) client;
        TaskCompletionSource completionSource = (TaskCompletionSource) source;
        ((TelemetryServiceProxy) telemetryService.getService()).logTelemetryData(this.telemetryData);
        // The result is set only after logTelemetryData returns; a RemoteException propagates
        // instead.
        completionSource.setResult(null);
    }
}
