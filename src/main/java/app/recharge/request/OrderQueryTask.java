/*
 * Asks the server for an order's result off the UI thread. Back on the UI thread it writes the
 * returned status, retry data and times into the local request table, asks the host to redraw, and
 * opens a dialog chosen from the status. PayHost supplies both the Activity used as context and
 * the refresh callback. RechargePaymentTask starts this task after its countdown, and also calls
 * onPostExecute directly for replies that already carry a status above 3.
 */
package app.recharge.request;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;

import app.helpers.AppUtils;
import com.syrinia.rechargeapplication.MainActivity;
import com.syrinia.rechargeapplication.R;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;

public class OrderQueryTask extends AsyncTask<String, Integer, String> {
    private PayHost host;
    private Activity activity;

    public OrderQueryTask(PayHost host) {
        // The Activity is read once here, so getActivity must already return the live Activity
        // when the task is built.
        this.activity = host.getActivity();
        this.host = host;
    }

    /**
     * Encodes the bitmap as PNG into a byte array; PNG is lossless, so the quality 100 has no
     * effect. Recycling comes only after compress has read the pixels, because a recycled bitmap
     * can no longer be encoded.
     */
    public static byte[] bitmapToPngBytes(Bitmap src, boolean needRecycle) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        src.compress(Bitmap.CompressFormat.PNG, 100, output);
        if (needRecycle)
            src.recycle();

        byte[] result = output.toByteArray();
        try {
            output.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    private static void handleOrderStatus(final HashMap<String,String> map, final Context context, PayHost host) {
        // The row is updated and the view refreshed before any dialog opens, so the list behind
        // the dialog already shows the new status.
        updateOrderStatus(map, context);
        host.refreshView();
        String statusMessage = "";
        // The map must hold a status, since switching on a null String throws
        // NullPointerException. Codes with no case, such as "9", leave statusMessage empty and
        // fall to the generic dialog below.
        switch (map.get("status")) {
            case "5":
                break;
            case "6":
                statusMessage = "比如运营商反馈超时，无法判断充值结果，请不要着急，系统每隔几分钟会自动处理，超过2个小时还未到，可以添加官方客服微信:support-desk";
                break;
            case "7":
                statusMessage = "请按重试按钮重试，重试三次后可以退款";
                break;
            case "8":
                statusMessage = "已重试三次，现在可以继续重试或者退款";
                break;
            case "11":
                statusMessage = "请按退款按钮重试";
                break;
            case "12":
                statusMessage = "请按红包按钮重试";
                break;
        }
        // Status "5" picks one dialog in priority order: commission, then a positive discount,
        // then a share prompt when bonus is non-zero, then showText, then the bare statusName. The
        // return keeps the generic dialog below from also showing. Example: commission "0" and
        // discount "1.5" give a message starting with 1.5¥.
        if (map.get("status").equals("5")) {
            if (!map.get("commission").equals("0")) {
                AppUtils.showMessageDialog(context, "充值成功", map.get("commission") + map.get("creditName") + "红包已发放");
            } else if (Float.parseFloat(map.get("discount")) > 0.0f) {
                AppUtils.showMessageDialog(context, "充值成功", map.get("discount") + "¥红包已发放");
            } else if (!map.get("bonus").equals("0")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("充值成功").setMessage(map.get("message")).
                    setNegativeButton("下次再说",null);
                builder.setPositiveButton("分享", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        MainActivity.shareType = map.get("bonus");
                        WXWebpageObject webpage = new WXWebpageObject();
                        webpage.webpageUrl = map.get("url");
                        WXMediaMessage msg = new WXMediaMessage(webpage);
                        msg.title = map.get("title");
                        Bitmap thumb = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon);
                        msg.thumbData = bitmapToPngBytes(thumb, true);
                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = map.get("reqId");
                        req.message = msg;
                        // The share goes to the WeChat timeline scene and reuses reqId as the
                        // transaction id.
                        req.scene = SendMessageToWX.Req.WXSceneTimeline;
                        IWXAPI wxapi = WXAPIFactory.createWXAPI(context, "YOUR_WECHAT_APP_ID");
                        wxapi.sendReq(req);
                    }
                });
                builder.show();
            } else if (map.get("showText") != null) {
                AppUtils.showMessageDialog(context, map.get("statusName"), map.get("showText"));
            } else {
                AppUtils.showMessageDialog(context,  "", map.get("statusName"));
            }
            return;
        }
        // Example: status "7" set a hint above, so the dialog is titled with statusName and shows
        // that hint; an unlisted status shows the server's showText when present, else only
        // statusName.
        if (statusMessage.equals("")) {
            if (map.get("showText") != null)
                AppUtils.showMessageDialog(context, map.get("statusName"), map.get("showText"));
            else
                AppUtils.showMessageDialog(context,  "", map.get("statusName"));
        } else {
            AppUtils.showMessageDialog(context, map.get("statusName"), statusMessage);
        }
    }

    /**
     * Writes status, retryTimes, retryTime and createTime onto the row whose reqId matches; an
     * unknown reqId changes no row. Failures are only printed, so the caller still refreshes and
     * shows the dialog.
     */
    static void updateOrderStatus(HashMap<String,String> map, Context context) {
        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase("recharge.db", SQLiteDatabase.OPEN_READWRITE, null);
            String sql = "update request set status=?,retryTimes=?,retryTime=?,createTime=? where reqId=?";
            db.execSQL(sql, new Object[] {map.get("status"), map.get("retryTimes"),
                    map.get("retryTime"), map.get("createTime"), map.get("reqId")});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
    }

    protected String doInBackground(String... params) {
        // params[0] is the command, params[1] its payload and params[2] the code used to look up
        // the server URL.
        String serverUrl = AppUtils.queryCountryUrl(activity, params[2]);
        return AppUtils.postEncryptedRequest(serverUrl, params[0], params[1]);
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
    }

    @Override
    protected void onPreExecute() {
    }

    protected void onPostExecute(String response) {
        // A null from handleResponse means the reply was rejected, and then nothing is stored or
        // shown.
        String jsonStr = AppUtils.handleResponse(AppUtils.progressDialog, response,
                activity);
        if (jsonStr == null)
            return;
        HashMap<String,String> map = AppUtils.parseQueryToMap(jsonStr);
        handleOrderStatus(map, activity, host);
    }
}
