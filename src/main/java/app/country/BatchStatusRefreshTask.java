/*
 * Runs one batch status query off the UI thread and applies the reply on it. doInBackground only
 * builds and posts the request; onPostExecute checks the reply, writes each request's status and
 * retry and refund data into recharge.db, then picks one of three follow-ups. The update runs
 * before the follow-up so the refreshed or opened screen reads the new rows.
 */
package app.country;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import app.helpers.AppUtils;
import app.recharge.request.PayHost;

import com.syrinia.rechargeapplication.batch.ViewBatchActivity;

import java.util.HashMap;

/**
 * Asks the batch's country server (t=queryBatch) for the status of every request of the batch,
 * stores it in request and ends AppUtils.progressDialog. Then a PayHost activity (ViewBatchActivity)
 * is refreshed and any other activity opens ViewBatchActivity for the batch; with listOnly the
 * host's batch list is reloaded instead.
 */
public class BatchStatusRefreshTask extends AsyncTask<String, Integer, String> {
    private Activity activity;
    private BatchHistoryFragment host;
    private String batchId;
    /**
     * When true, host must be non-null, since onPostExecute builds a new BatchHistoryAdapter from
     * it.
     */
    private boolean listOnly;

    public BatchStatusRefreshTask(Activity activity, BatchHistoryFragment host, String batchId, boolean listOnly) {
        this.activity = activity;
        this.host = host;
        this.batchId = batchId;
        this.listOnly = listOnly;
    }

    /**
     * The batch id starts with the country code, which picks the server.
     */
    @Override
    protected String doInBackground(String... params) {
        // substring(0, 3) needs a batchId of at least three characters.
        String url = AppUtils.queryCountryUrl(activity, batchId.substring(0, 3));
        return AppUtils.postEncryptedRequest(url, "queryBatch", AppUtils.buildQueryFromPairs("batchId", batchId));
    }

    @Override
    protected void onPostExecute(String result) {
        // handleResponse gives null when the reply is not usable, and then nothing is stored or
        // shown.
        result = AppUtils.handleResponse(AppUtils.progressDialog, result, activity);
        if (result == null) return;
        saveStatuses(AppUtils.parseQueryToMap(result));
        if (listOnly) {
            // A new adapter re-runs its queries, so the list picks up the statuses just saved.
            new BatchHistoryAdapter(host).refresh();
        } else if (activity instanceof PayHost) {
            ((PayHost) activity).refreshView();
        } else {
            Intent intent = new Intent(activity, ViewBatchActivity.class);
            intent.putExtra("batchId", batchId);
            activity.startActivity(intent);
        }
    }

    /**
     * The reply holds reqId_i, status_i, retryTimes_i, retryTime_i, refundTimes_i and refundTime_i
     * for i = 1 up to the first missing reqId_i.
     */
    private void saveStatuses(HashMap<String, String> map) {
        SQLiteDatabase db = null;
        try {
            db = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
            for (int i = 1; map.get("reqId_" + i) != null; i++) {
                // Matching both reqId and batchId keeps a reply from changing rows outside this
                // batch. The reFundTimes and reFundTime columns take the reply's refundTimes_i and
                // refundTime_i.
                db.execSQL("update request set status=?,retryTimes=?,retryTime=?,reFundTimes=?,reFundTime=? where reqId=? and batchId=?",
                        new Object[]{map.get("status_" + i), map.get("retryTimes_" + i), map.get("retryTime_" + i),
                                map.get("refundTimes_" + i), map.get("refundTime_" + i), map.get("reqId_" + i), batchId});
            }
        } catch (Exception e) {
            // An error stops the loop, so rows after the failing one keep their old status.
            e.printStackTrace();
        } finally {
            if (db != null) db.close();
        }
    }
}
