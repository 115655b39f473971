/*
 * Sends telemetry records to a remote service over a binder, one record per call, without waiting
 * for a reply.
 */
package app.telemetry;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.common.internal.TelemetryData;

/**
 * Binder proxy of the client-telemetry service: hands it one TelemetryData per one-way call.
 */
public final class TelemetryServiceProxy implements IInterface {
    /**
     * The service's binder, returned unchanged by asBinder.
     */
    private final IBinder remote;

    public TelemetryServiceProxy(IBinder remote) {
        this.remote = remote;
    }

    @Override
    public IBinder asBinder() {
        return remote;
    }

    public void logTelemetryData(TelemetryData telemetryData) throws RemoteException {
        Parcel data = Parcel.obtain();
        try {
            // The receiving service checks this token, so it must match its interface descriptor
            // exactly.
            data.writeInterfaceToken("com.google.android.gms.common.internal.service.IClientTelemetryService");
            // The 1 marks that a non-null parcelable follows, as AIDL stubs expect before reading
            // one.
            data.writeInt(1);
            telemetryData.writeToParcel(data, 0);
            // FLAG_ONEWAY returns at once without a reply, so no reply parcel is passed and no
            // result comes back.
            remote.transact(IBinder.FIRST_CALL_TRANSACTION, data, null, IBinder.FLAG_ONEWAY);
        } finally {
            // The parcel goes back to the pool even when transact throws.
            data.recycle();
        }
    }
}
