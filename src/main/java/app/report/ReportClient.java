/*
 * Keeps one process-wide reporting client that sends data reports and log text through two remote
 * service objects, both built by rpcClient from one configuration object that carries the key.
 * getInstance creates the instance on its first call, and later calls return that instance
 * unchanged, ignoring their context and key. reportData runs each request on a new thread and
 * polls that request's ReportTask for a result. uploadLog calls the log service on the caller's
 * thread.
 */
package app.report;

import android.content.Context;

import com.alipay.android.phone.mrpc.core.ab;
import com.alipay.android.phone.mrpc.core.h;
import com.alipay.android.phone.mrpc.core.x;
import com.alipay.tscenter.biz.rpc.deviceFp.BugTrackMessageService;
import com.alipay.tscenter.biz.rpc.report.general.DataReportService;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportRequest;
import com.alipay.tscenter.biz.rpc.report.general.model.DataReportResult;

import com.alipay.sdk.m.d0.a; // the Alipay SDK's string utilities

import org.json.JSONException;
import org.json.JSONObject;

public class ReportClient implements ReportService {
    private static ReportClient instance = null;
    private x rpcClient = null;
    private BugTrackMessageService bugTrackService = null;
    DataReportService dataReportService = null;

    private ReportClient(Context context, String apiKey) {
        ab rpcConf = new ab();
        rpcConf.a(apiKey);
        rpcClient = new h(context);
        bugTrackService = rpcClient.a(BugTrackMessageService.class, rpcConf);
        dataReportService = rpcClient.a(DataReportService.class, rpcConf);
    }

    /**
     * Synchronized, so two first calls made at once cannot build two clients.
     */
    public static synchronized ReportClient getInstance(Context context, String apiKey) {
        if (instance == null)
            instance = new ReportClient(context, apiKey);
        return instance;
    }

    @Override
    public DataReportResult reportData(DataReportRequest request) throws InterruptedException {
        // A null request returns null before any thread is started.
        if (request == null)
            return null;
        // Each call polls its own task's result, so another call, or an earlier one that timed
        // out and finishes late, cannot clear it or put its own in its place.
        ReportTask task = new ReportTask(this, request);
        // If the data service is null, no thread starts and task.result, still null, is returned.
        if (dataReportService != null) {
            new Thread(task).start();
            // 最多等待5分钟
            int waitTimeMs = 5 * 60 * 1000;
            // The loop sleeps 50 ms per pass and keeps going while waitTimeMs is still 0, so it
            // can run 6001 times: 300000 minus 6001 × 50 gives -50, after about 300 seconds. If
            // the task has not finished by then, null is returned.
            while (task.result == null && waitTimeMs >= 0) {
                Thread.sleep(50);
                waitTimeMs -= 50;
            }
        }
        return task.result;
    }

    @Override
    public boolean uploadLog(String logText) throws JSONException {
        if (a.a(logText))
            return false;
        boolean success = false;
        if (bugTrackService != null) {
            String ret = null;
            try {
                // Any Throwable from the remote call is caught here and leaves ret null.
                ret = bugTrackService.logCollect(a.f(logText));
            } catch (Throwable throwable) {
            }
            if (!a.a(ret)) {
                JSONObject retJson = new JSONObject(ret);
                // The reply must carry a boolean success field. If that key is missing,
                // JSONObject.get throws JSONException, which goes to the caller.
                success = (Boolean) retJson.get("success");
            }
        }
        return success;
    }
}
