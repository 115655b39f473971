/*
 * Sends an encrypted batch request in the background, then handles the server reply on the UI
 * thread. The reply is parsed into a map whose "type" decides the path: "addBatch" stores the
 * batch rows in recharge.db, and "pay" takes the payment way from the reply. Cash only opens the
 * batch history tab. Alipay and WeChat first decrypt orderInfo with batchId as the key and pass it
 * to their SDK. The Alipay result returns through handler, which sets the batch status and
 * refreshes the list.
 */
package app.country;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import app.helpers.AppUtils;
import app.helpers.DesCipher;
import app.helpers.PayResult;

import com.alipay.sdk.app.PayTask;
import com.syrinia.rechargeapplication.MainActivity;
import com.syrinia.rechargeapplication.recharge.ContactActivity;
import com.syrinia.rechargeapplication.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.HashMap;
import java.util.Map;

public class PaymentTask extends AsyncTask<String, Integer, String> {
    private BatchFragment page;
    private Activity activity;
    private String payWay;

    /**
     * Built with the no-argument constructor, so it runs messages on the looper of the thread that
     * creates the task; the task must be created on the UI thread for the dialogs and toasts here.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: {
                    // Only what == 1 (the Alipay result map) is acted on, but the adapter refresh
                    // below runs for every message.
                    PayResult payResult = new PayResult((Map<String, String>) msg.obj);
                    String batchId = msg.getData().getString("batchId");
                    payResult.getResult();
                    // Only result status "9000" marks the batch paid; every other status marks it
                    // unpaid and shows a dialog.
                    if (TextUtils.equals(payResult.getResultStatus(), "9000")) {
                        setBatchPaid(activity, true, batchId);
                        Toast.makeText(activity, "支付成功", Toast.LENGTH_LONG).show();
                    } else {
                        AppUtils.showMessageDialog(activity,"","未支付");
                        setBatchPaid(activity, false, batchId);
                    }
                    break;
                }
                default:
                    break;
            }
            page.adapter.refresh();
        }
    };

    public PaymentTask(BatchFragment page) {
        this.page = page;
        this.activity = page.getActivity();
        // The form's pay method at construction time; replies of type "pay" replace it with the
        // reply's "way".
        this.payWay = page.form.payMethod;
    }

    /**
     * rows is the reply map. Per-item keys carry a 1-based index in the order of page.batchItems,
     * so the second item reads reqId_2, operatorName_2 and so on. Values are positional and must
     * match the request table's column order.
     */
    private void saveBatch(HashMap<String, String> rows) {
        SQLiteDatabase db = null;
        try {
            db = activity.openOrCreateDatabase("recharge.db", 0, null);
            String country = RechargeForm.queryCode(activity, page.form.countrySpinner.getSelectedItem().toString());
            String currency = page.form.getCurrencyCode();
            int i = 1;
            for (HashMap<String, String> item : page.batchItems) {
                db.execSQL("insert into request VALUES " +
                        "(?,?,?,?,?," +
                        "?,?,?,NULL,NULL," +
                        "NULL,NULL,NULL,?,NULL," +
                        "?,?,?,?,?," +
                        "?,NULL,?,NULL,0)",
                        new Object[]{rows.get("reqId_" + i), country, item.get("phone"), item.get("money"), currency,
                                page.form.rate, rows.get("createTime"), 1, page.form.payMethod,
                                rows.get("operatorName_" + i), rows.get("invoiceVersion_" + i), rows.get("batchId"),
                                rows.get("pay_" + i), rows.get("discount_" + i), item.get("remark"),
                                0,
                });
                // Copies the newest invoiceVersion onto every stored row with the same country and
                // operator.
                db.execSQL("update request set invoiceVersion=? " +
                        "where country=? and operator=?",
                        new Object[]{rows.get("invoiceVersion_" + i), country, rows.get("operatorName_" + i)});
                i++;
            }
            ContactActivity.saveRemarks(activity, null, rows.get("batchId"));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
    }

    public static void setBatchPaid(Context context, boolean isPaid, String batchId) {
        setBatchStatus(context, isPaid ? "4" : "3", batchId); //3:待支付 4:已支付
    }

    private static void setBatchStatus(Context context, String status, String batchId) {
        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase("recharge.db", 0, null);
            // status comes only from setBatchPaid, as "3" or "4".
            String sql = "update request set status=" + status + " where batchId=?";
            db.execSQL(sql, new Object[]{batchId});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) db.close();
        }
    }

    @Override
    protected String doInBackground(String... params) {
        // params are, in order: country name, sign string, post body.
        String url = AppUtils.queryCountryUrl(activity, params[0]);
        String signStr = params[1];
        String post = params[2];
        return AppUtils.postEncryptedRequest(url, signStr, post);
    }

    @Override
    protected void onPostExecute(String result) {
        // A null return means the response was already dealt with, so processing stops.
        result = AppUtils.handleResponse(AppUtils.progressDialog, result, activity);
        if (result == null) return;
        HashMap<String, String> rows = AppUtils.parseQueryToMap(result);
        String reqType = rows.get("type");
        // A "pay" reply that carries statusName stops here, with no tab switch and no payment.
        if (reqType.equals("pay") && rows.get("statusName") != null) return;
        final String batchId = rows.get("batchId");

        // Only "addBatch" replies are saved locally.
        if (reqType.equals("addBatch")) {
            saveBatch(rows);
        }
        if (reqType.equals("pay"))
            payWay = rows.get("way");

        BatchHistoryFragment batchHost = new BatchHistoryFragment();
        // Cash gets the history tab with batchId set and calls no payment SDK. The other ways open
        // the tab without batchId before starting their SDK.
        if (payWay.equals("cash")) {
            batchHost.batchId = batchId;
            ((MainActivity) activity).showBatchTab(batchHost);
            return;
        }

        ((MainActivity) activity).showBatchTab(batchHost);

        String aInfo = new String(DesCipher.decryptHex(rows.get("orderInfo"), batchId));
        final String decrypted = aInfo;
        if (payWay.equals("alipay")) {
            // payV2 runs on its own thread, off the UI thread. Its result map and the batchId are
            // posted to handler so the status update happens on the handler's thread.
            final Runnable payRunnable = new Runnable() {
                @Override
                public void run() {
                    PayTask alipay = new PayTask(activity);
                    Map<String, String> result = alipay.payV2(decrypted, true);
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = result;
                    Bundle data = new Bundle();
                    data.putString("batchId", batchId);
                    msg.setData(data);
                    handler.sendMessage(msg);
                }
            };

            Thread payThread = new Thread(payRunnable);
            payThread.start();
        }

        if (payWay.equals("wechat")) {
            // The batchId is left in WXPayEntryActivity's static field before the request is sent.
            WXPayEntryActivity.batchId = batchId;
            // The decrypted orderInfo is a query string; its keys fill the PayReq fields one to
            // one.
            HashMap<String, String> payInfo = AppUtils.parseQueryToMap(decrypted);
            IWXAPI api = WXAPIFactory.createWXAPI(activity, null);
            api.registerApp(payInfo.get("appid"));
            PayReq req = new PayReq();
            req.appId = payInfo.get("appid");
            req.partnerId = payInfo.get("partnerid");
            req.prepayId = payInfo.get("prepayid");
            req.packageValue = payInfo.get("package");
            req.nonceStr = payInfo.get("noncestr");
            req.timeStamp = payInfo.get("timestamp");
            req.sign = payInfo.get("sign");
            api.sendReq(req);
        }
    }
}
