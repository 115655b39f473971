/*
 * Play services API client that sends telemetry data to the client telemetry service. The static
 * fields build the Api that GoogleApi needs from a client key and a builder producing
 * TelemetryService connections. log wraps the data in a TelemetryCallback inside a TaskApiCall
 * that requires the telemetry feature. It submits the call as a best-effort write and returns a
 * Task that completes when the callback sets its result.
 */
package app.telemetry;

import android.content.Context;

import com.google.android.gms.common.api.internal.TaskApiCall;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApi;

import com.google.android.gms.internal.base.zaf; // play-services-base's telemetry features

import com.google.android.gms.common.internal.TelemetryData;
import com.google.android.gms.common.internal.TelemetryLoggingClient;
import com.google.android.gms.common.internal.TelemetryLoggingOptions;

import com.google.android.gms.tasks.Task;

public final class ClientTelemetryClient extends GoogleApi<TelemetryLoggingOptions> implements TelemetryLoggingClient {
    public static final int DEFAULT_FLAGS;
    private static final Api.ClientKey<TelemetryService> CLIENT_KEY = new Api.ClientKey<>();
    private static final Api.AbstractClientBuilder<TelemetryService, TelemetryLoggingOptions> CLIENT_BUILDER = new TelemetryClientBuilder();
    private static final Api<TelemetryLoggingOptions> API = 
        new Api<TelemetryLoggingOptions>("ClientTelemetry.API", CLIENT_BUILDER, CLIENT_KEY);

    public ClientTelemetryClient(Context context, TelemetryLoggingOptions options) {
        super(context, API, options, GoogleApi.Settings.DEFAULT_SETTINGS);
    }

    @Override
    public final Task<Void> log(final TelemetryData telemetryData) {
        TaskApiCall.Builder builder = TaskApiCall.builder();
        builder.setFeatures(zaf.zaa);
        // If the service lacks the required feature, no automatic resolution is attempted.
        builder.setAutoResolveMissingFeatures(false);
        builder.run(new TelemetryCallback(telemetryData));
        return this.doBestEffortWrite(builder.build());
    }

    static {
        DEFAULT_FLAGS = 0;
    }
}
