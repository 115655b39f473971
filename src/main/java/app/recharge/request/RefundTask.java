/*
 * Sends a refund request in the background. When the response arrives on the UI thread, it writes
 * the returned status and refund counters into the local request table, asks the host to redraw
 * and shows the status name in a centered toast. The caller must store a progress dialog in
 * AppUtils.progressDialog before execute, because the result handling passes that dialog to
 * handleResponse.
 */
package app.recharge.request;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.Gravity;
import android.widget.Toast;

import app.helpers.AppUtils;

import java.util.HashMap;

public class RefundTask extends AsyncTask<String, Integer, String> {
    private Activity activity;
    private PayHost host;

    public RefundTask(PayHost host) {
        this.host = host;
        activity = host.getActivity();
    }

    /**
     * params must be {action, encoded query, country code}, the order startRefund in
     * RequestAdapter uses; params[2] picks the server address and the first two go into the
     * encrypted post.
     */
    protected String doInBackground(String... params) {
        String address = AppUtils.queryCountryUrl(activity, params[2]);
        return AppUtils.postEncryptedRequest(address, params[0], params[1]);
    }

    protected void onPostExecute(String result) {
        String responseJson = AppUtils.handleResponse(AppUtils.progressDialog, result, this.activity);
        if (responseJson == null) return;
        HashMap<String, String> parsed = AppUtils.parseQueryToMap(responseJson);
        // Saving before refreshView lets the redraw read the new status; a null from
        // handleResponse returns early and leaves the row and view unchanged.
        saveRefundStatus(parsed);
        host.refreshView();
        Toast toast = Toast.makeText(this.activity, parsed.get("statusName"), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    protected void onPreExecute() {
    }

    protected void onProgressUpdate(Integer[] values) {
    }

    protected void onCancelled() {
    }

    /**
     * Matches the row by the reqId in the server reply; a failed update is only printed, and the
     * database is closed either way.
     */
    private void saveRefundStatus(HashMap<String, String> hashMap) {
        SQLiteDatabase db = null;
        try {
            db = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
            db.execSQL("update request set status=?,refundTimes=?,refundTime=? where reqId=?",
                    new Object[]{hashMap.get("status"), hashMap.get("refundTimes"), hashMap.get("refundTime"), hashMap.get("reqId")});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }
}
