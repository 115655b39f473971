/*
 * GmsClient connection to the Play services client telemetry service. The overrides give the base
 * class the start action, the interface descriptor, the minimum APK version, the required API
 * features and extra request arguments from the logging options. createServiceInterface turns the
 * bound IBinder into the TelemetryServiceProxy that TelemetryCallback uses to send data.
 */
package app.telemetry;

import android.content.Context;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;

import com.google.android.gms.common.api.internal.ConnectionCallbacks;
import com.google.android.gms.common.api.internal.OnConnectionFailedListener;

import com.google.android.gms.internal.base.zaf; // play-services-base's telemetry features

import com.google.android.gms.common.Feature;

import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.GmsClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

public final class TelemetryService extends GmsClient {
    private final TelemetryLoggingOptions telemetryOptions;

    public TelemetryService(Context context, Looper looper, ClientSettings clientSettings, TelemetryLoggingOptions options, ConnectionCallbacks connectionCallbacks, OnConnectionFailedListener connectionFailedListener) {
        super(context, looper, 270, clientSettings, connectionCallbacks, connectionFailedListener);
        this.telemetryOptions = options;
    }

    @Override
    protected final String getServiceDescriptor() {
        return "com.google.android.gms.common.internal.service.IClientTelemetryService";
    }

    @Override
    protected final String getStartServiceAction() {
        return "com.google.android.gms.common.telemetry.service.START";
    }

    @Override
    protected final boolean getUseDynamicLookup() {
        return true;
    }

    @Override
    public final int getMinApkVersion() {
        return 203400000;
    }

    @Override
    protected final Bundle getGetServiceRequestExtraArgs() {
        // The extra service-request arguments come from the options passed to the constructor.
        return this.telemetryOptions.zaa();
    }

    @Override
    protected final IInterface createServiceInterface(IBinder iBinder) {
        // A null binder yields no interface.
        if (iBinder == null) {
            return null;
        } else {
            // Uses the same descriptor string as getServiceDescriptor; the two must stay
            // identical.
            IInterface localInterface = iBinder.queryLocalInterface("com.google.android.gms.common.internal.service.IClientTelemetryService");
            // An in-process proxy is reused as is; any other binder is wrapped in a new proxy.
            if (localInterface instanceof TelemetryServiceProxy) {
                return localInterface;
            } else {
                return new TelemetryServiceProxy(iBinder);
            }
        }
    }

    @Override
    public final Feature[] getApiFeatures() {
        return zaf.zab;
    }
    
}
