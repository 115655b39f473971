/*
 * Static entry points that return the shared reporting client or a tracking client. Each returns
 * null for a null context and otherwise passes the key through.
 */
package app.report;

import android.content.Context;

import com.alipay.sdk.m.l0.a; // the Alipay SDK's tracking client
import com.alipay.sdk.m.l0.b; // and its implementation

public class ReportFactory {
    public static String getApiKey() {
        return null;
    }

    public static ReportService createClient(Context context, String apiKey) {
        if (context == null)
            return null;
        // Returns the singleton, so a key passed after the first call has no effect.
        return ReportClient.getInstance(context, apiKey);
    }

    public static a createTrackingClient(Context context, String apiKey) {
        if (context == null)
            return null;
        return b.a(context, apiKey);
    }
}
