/*
 * Brings the stored status of unfinished single requests up to date on a background thread. It
 * reads the pending requests once, asks each one's country server in turn with a blocking call,
 * and stores accepted replies through OrderQueryTask.updateOrderStatus. Only then does it go to
 * the UI thread to end a RechargeFragment's sync wait and refresh the host.
 */
package app.recharge.request;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.helpers.AppUtils;

import java.util.ArrayList;

/**
 * 自动同步进行中的订单状态: queries the server of each unfinished single request of the last 30
 * days ("query" with its reqId), stores the returned status, then refreshes the host and ends the
 * "同步订单状态中" wait of a RechargeFragment.
 */
public class RequestStatusSyncThread extends Thread {
    private PayHost host;
    private Activity activity;

    public RequestStatusSyncThread(PayHost host) {
        this.host = host;
        this.activity = host.getActivity();
    }

    private ArrayList<String[]> queryUnfinished() {
        ArrayList<String[]> requests = new ArrayList<>();
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = activity.openOrCreateDatabase("recharge.db", SQLiteDatabase.OPEN_READWRITE, null);
            // 2592000 seconds is 30 days, compared with createTime in Unix seconds. Statuses 5 and
            // 9 count as finished, and batch requests are left to the batch query.
            cursor = db.rawQuery("select reqId,country from request where status not in (5,9) and batchId is null and createTime>?",
                    new String[] {"" + ((System.currentTimeMillis() / 1000) - 2592000L)});
            while (cursor.moveToNext()) {
                requests.add(new String[] {cursor.getString(0), cursor.getString(1)});
            }
        } catch (Exception e) {
            // A failed read returns the requests read so far, possibly none, and the thread still
            // refreshes the host.
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
        return requests;
    }

    public void run() {
        // Requests are queried one after another, so total time grows with the number of pending
        // requests.
        for (String[] request : queryUnfinished()) {
            String response = AppUtils.postEncryptedRequest(AppUtils.queryCountryUrl(activity, request[1]), "query",
                    AppUtils.buildQueryFromPairs("reqId", request[0]));
            // Only replies beginning "0," are stored; the text after those two characters is
            // parsed as the query string, e.g. "0,reqId=…&status=5".
            if (response.startsWith("0,")) {
                OrderQueryTask.updateOrderStatus(AppUtils.parseQueryToMap(response.substring(2)), activity);
            }
        }
        // View changes must run on the UI thread, so the refresh is posted there.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The dialog is dismissed only when syncing shows that this sync's wait is on
                // screen.
                if (host instanceof RechargeFragment && ((RechargeFragment) host).syncing) {
                    ((RechargeFragment) host).syncing = false;
                    if (AppUtils.progressDialog != null)
                        AppUtils.progressDialog.dismiss();
                }
                host.refreshView();
            }
        });
    }
}
