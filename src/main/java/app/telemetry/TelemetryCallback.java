package app.telemetry;

import gmsapiinternal.RemoteCall;

import gmsinternal.TelemetryData;

import gmstasks.TaskCompletionSource;

public final class TelemetryCallback implements RemoteCall {
    public final TelemetryData telemetryData;

    public TelemetryCallback(TelemetryData telemetryData) {
        this.telemetryData = telemetryData;
    }

    @Override
    public final void accept(Object client, Object source) {
        TelemetryService telemetryService = (TelemetryService) client;
        TaskCompletionSource completionSource = (TaskCompletionSource) source;
        int flags = ClientTelemetryClient.DEFAULT_FLAGS;
        ((TelemetryServiceProxy) telemetryService.getService()).logTelemetryData(this.telemetryData);
        completionSource.setResult(null);
    }
}
