/*
 * Requests the red packet for one request on a worker thread and stores the outcome on the UI
 * thread. The row is updated before the host refreshes, so the refreshed view shows the new status
 * and discount, and the server's statusName is then shown in a dialog.
 */
package app.recharge.request;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import app.helpers.AppUtils;

import java.util.HashMap;

/**
 * Asks the request's country server for the red packet of a shared request ("bonus" with reqId
 * and the WeChat openId), stores the returned status, discount and openId on the row and
 * refreshes the host.
 */
public class BonusTask extends AsyncTask<String, Integer, String> {
    private PayHost host;
    private Activity activity;
    /**
     * Kept from doInBackground because onPostExecute writes it to the row; the reply's own openId
     * is not read.
     */
    private String openId;

    public BonusTask(PayHost host) {
        this.host = host;
        this.activity = host.getActivity();
    }

    /**
     * params are {reqId, path, openId}; the first 3 characters of reqId are the country code.
     */
    protected String doInBackground(String... params) {
        openId = params[2];
        // The country code picks which server is asked; params[1] is the request path.
        String serverUrl = AppUtils.queryCountryUrl(activity, params[0].substring(0, 3));
        return AppUtils.postEncryptedRequest(serverUrl, params[1],
                AppUtils.buildQueryFromPairs("reqId", params[0], "openId", openId));
    }

    protected void onPostExecute(String response) {
        String result = AppUtils.handleResponse(AppUtils.progressDialog, response, activity);
        // A null result means the reply was rejected, and the row stays as it was.
        if (result == null)
            return;
        HashMap<String, String> map = AppUtils.parseQueryToMap(result);
        SQLiteDatabase db = null;
        try {
            db = activity.openOrCreateDatabase("recharge.db", SQLiteDatabase.OPEN_READWRITE, null);
            // The row is picked by the reqId in the reply, not the one sent.
            db.execSQL("update request set status=?,discount=?,openId=? where reqId=?",
                    new Object[] {map.get("status"), map.get("discount"), openId, map.get("reqId")});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
        // Runs even when the update fails, so the host may show the old values.
        host.refreshView();
        AppUtils.showMessageDialog(activity, "", map.get("statusName"));
    }
}
