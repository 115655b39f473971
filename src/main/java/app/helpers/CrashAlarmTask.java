/*
 * Background task that posts an alarm message through AppUtils.postEncryptedRequest to a URL
 * chosen by params[0]. With fewer than two parameters it reads the stored crash reason from the
 * system table of recharge.db and sends it only if non-empty. With two or more it sends params[1]
 * unchanged. After a crash report whose reply starts with "0,", the stored reason is blanked so it
 * is not sent again.
 */
package app.helpers;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

public class CrashAlarmTask extends AsyncTask<String, Integer, String> {

    private Activity activity;
    /**
     * Set on the background thread and read in onPostExecute, only when a crash reason was sent.
     */
    private boolean reported = false;

    public CrashAlarmTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    protected String doInBackground(String... params) {
        String message;
        // Both branches read params[0] later, so at least one parameter is always required.
        if(params.length < 2) {
            // 检查有没有崩溃日志
            String reason = readCrashReason();
            if(reason == null || reason.equals("")) {
                return null;
            }
            reported = true;
            message = AppUtils.buildQueryFromPairs("alarm", "android崩溃日志", "reason", reason);
        } else {
            message = params[1];
        }
        if(message == null) {
            return null;
        }

        String url = AppUtils.queryCountryUrl(activity, params[0]);
        return AppUtils.postEncryptedRequest(url, "sendAlarm", message);
    }

    @Override
    protected void onPostExecute(String result) {
        // Custom messages never trigger clearing, because only the crash branch sets reported.
        if(reported == true && result != null && result.startsWith("0,")) {
            clearCrashRecord();
        }
    }

    private void clearCrashRecord() {
        SQLiteDatabase database = null;
        try {
            database = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
            // Blanking the column in every row makes readCrashReason return "" next time, so
            // nothing is resent.
            database.execSQL("update system set crash=''");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null){
                database.close();
            }
        }
    }

    private String readCrashReason() {
        SQLiteDatabase database = null;
        Cursor cursor = null;
        try {
            database = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
            cursor = database.rawQuery("select crash from system", null);
            while (cursor.moveToNext()) {
                // Only the first row's value is returned; the finally block still closes the
                // resources.
                return cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (database != null){
                database.close();
            }
            if(cursor != null) {
                cursor.close();
            }
        }
        // Null means the table had no rows or the query failed.
        return null;
    }

}
