/*
 * Creates a recharge order on the server, records it locally and starts payment through Alipay or
 * WeChat. onPostExecute parses the reply: a status above 3 goes to OrderQueryTask's handling, a
 * new request is saved to the request table, and the decrypted order info drives the chosen
 * payment SDK. Alipay runs on its own thread and reports to resultHandler, which marks the request
 * finished and, on success, starts a six-second countdown before querying the result. WeChat
 * request ids stay in the static pendingRequestIds until finishRequest removes them.
 */
package app.recharge.request;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.helpers.AppUtils;
import app.helpers.DesCipher;
import app.helpers.PayResult;
import com.alipay.sdk.app.PayTask;
import com.syrinia.rechargeapplication.recharge.ContactActivity;
import com.syrinia.rechargeapplication.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class RechargePaymentTask extends AsyncTask<String, Integer, String> {
    private PayHost host;
    /**
     * Shared by startDelayedQuery and its countdown thread; each call replaces it with a new
     * dialog.
     */
    public static ProgressDialog progressDialog;
    /**
     * Ids of requests sent to WeChat and not yet finished; the list is static, so it outlives any
     * one task or Activity.
     */
    public static ArrayList<String> pendingRequestIds = new ArrayList<>();
    @SuppressLint("HandlerLeak")
    private Handler resultHandler = new Handler() {
        @SuppressWarnings("unchecked")
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                Map<String, String> result = (Map<String, String>) msg.obj;
                String reqId = msg.getData().getString("reqId");
                PayResult payResult = new PayResult(result);
                payResult.getResult();
                String resultStatus = payResult.getResultStatus();
                // 判断resultStatus 为9000则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    // Success writes status 4 before the delayed query asks the server for the
                    // recharge outcome.
                    finishRequest(host.getActivity(), true, reqId);
                    startDelayedQuery(host, reqId);
                } else {
                    // 支付失败
                    AppUtils.showMessageDialog(host.getActivity(), "", "未支付");
                    finishRequest(host.getActivity(), false, reqId);
                }
            }
            // The refresh runs for every message, including ones with other what codes.
            host.refreshView();
        }
    };

    /**
     * Shows a six-step horizontal bar and advances it once a second on a background thread. Then,
     * on the UI thread, it swaps the bar for an indeterminate, non-cancelable
     * AppUtils.progressDialog that OrderQueryTask later passes to handleResponse. times grows only
     * after a full sleep, so the wait is at least six seconds.
     */
    public static void startDelayedQuery(final PayHost host, final String reqId) {
        progressDialog = new ProgressDialog(host.getActivity());
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(false);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle("支付成功");
        progressDialog.setMax(6);
        progressDialog.setMessage("6秒后自动查询充值结果");
        progressDialog.show();
        new Thread(new Runnable() {
            public void run() {
                int times = 0;
                while(times < 6) {
                    try {
                        Thread.sleep(1000);
                        progressDialog.incrementProgressBy(1);
                        progressDialog.incrementSecondaryProgressBy(1);
                        times++;
                    } catch (Exception e) {
                        // an interrupted tick is simply repeated
                    }
                }
                host.getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        AppUtils.progressDialog = ProgressDialog.show(
                                host.getActivity(),
                                "",
                                "正在查询充值结果...",
                                true, false);
                        // The first three characters of reqId are passed as the code for the
                        // server URL lookup; saveRequest stores the same prefix in the second
                        // column.
                        new OrderQueryTask(host).execute("query", AppUtils.buildQueryFromPairs("reqId", reqId),
                                reqId.substring(0, 3));
                    }
                });
            }
        }).start();
    }

    public RechargePaymentTask(PayHost host) {
        this.host = host;
    }

    private void saveRequest(HashMap<String,String> map) {
        SQLiteDatabase db = null;
        try {
            db = host.getActivity().openOrCreateDatabase("recharge.db", SQLiteDatabase.OPEN_READWRITE, null);
            // Values must follow the request table's column order: fifteen are bound in sequence
            // and the rest are NULL or the final 0. The eighth bound value is always 1.
            String sql = "insert into request VALUES (?,?,?,?,?,?,?,?,NULL,NULL,NULL,NULL,?,?,NULL,?,?,NULL,NULL,?,NULL,?,NULL,?,0)";
            db.execSQL(sql, new Object[] {map.get("reqId"), map.get("reqId").substring(0,3),
                    map.get("phone"), map.get("money"), map.get("currency"), map.get("rate"),
                    map.get("createTime"), 1, map.get("commission"), map.get("way"), map.get("operatorName"),
                    map.get("invoiceVersion"), map.get("discount"), map.get("bundleName"), map.get("bundleId")
            });
            // Copies the new invoiceVersion onto every stored request with the same country and
            // operator, not only the new row.
            sql = "update request set invoiceVersion=? where country=? and operator=?";
            db.execSQL(sql, new Object[] {map.get("invoiceVersion"), map.get("countryCode"),
                    map.get("operatorName")});
            // All three writes share one try, so a failure in any of them skips the rest and is
            // only printed.
            ContactActivity.saveRemarks(host.getActivity(), map.get("reqId"), null);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**
     * Status 4 marks success and 3 failure; removing an id that is not in the list leaves it
     * unchanged.
     */
    public static void finishRequest(Context context, boolean success, String reqId) {
        String status = "3";
        if (success)
            status = "4";
        pendingRequestIds.remove(reqId);
        updateRequestStatus(context, status, reqId);
    }

    private static void updateRequestStatus(Context context, String status, String reqId) {
        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase("recharge.db", SQLiteDatabase.OPEN_READWRITE, null);
            String sql = "update request set status=? where reqId=?";
            db.execSQL(sql, new Object[] {status, reqId});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
    }

    protected String doInBackground(String... params) {
        // Unlike OrderQueryTask, params[0] here is the country code, params[1] the command and
        // params[2] the payload.
        String serverUrl = AppUtils.queryCountryUrl(host.getActivity(), params[0]);
        String response = AppUtils.postEncryptedRequest(serverUrl, params[1], params[2]);
        return response;
    }

    protected void onPostExecute(String response) {
        String jsonStr = AppUtils.handleResponse(AppUtils.progressDialog, response,
                host.getActivity());
        if (jsonStr == null)
            return;
        HashMap<String,String> map = AppUtils.parseQueryToMap(jsonStr);
        // A status above 3 is treated as a query result: OrderQueryTask's onPostExecute runs
        // directly on this UI thread, no payment starts, and handleResponse runs a second time on
        // the same response.
        if (map.get("status") != null && Integer.parseInt(map.get("status")) > 3)
        {
            OrderQueryTask task = new OrderQueryTask(host);
            task.onPostExecute(response);
            return;
        }
        String type = map.get("type");
        String reqId = map.get("reqId");
        // Only type "request" saves a new row; other types go straight to payment for the returned
        // reqId.
        if (type.equals("request")) {
            if (host instanceof RechargeFragment) {
                RechargeFragment fragment = (RechargeFragment)host;
                String queryCurrencyCode =  fragment.rechargeForm.queryCurrencyCode(fragment.rechargeForm.currencySpinner.getSelectedItem().toString());
                // When the server returned an amount or currency different from the form's, a
                // dialog explains the change. Example: with minMoney 10, input 25 and returned
                // "10", the first-recharge notice shows; with creditBase 5 and returned "20", the
                // multiple-of-5 notice shows. A base of 0 or 1 reports only the new amount.
                if (!map.get("money").equals(fragment.rechargeForm.moneyInput.getText().toString())
                        || !map.get("currency").equals(queryCurrencyCode))
                {
                    String message = "";
                    if (map.get("money").equals("" + fragment.rechargeForm.minMoney)) {
                        message += "第一次充最小金额验证号码是否正确,";
                    } else {
                        int base = Integer.parseInt(map.get("creditBase"));
                        if (base > 1) {
                            message += map.get("operatorName") + "限制充值额必须是" + base + "的整数倍,";
                        }
                        if (base < 0) {
                            message += map.get("operatorName") + "充值面值限制,";
                        }
                    }
                    message += "已帮您调整为" + map.get("money") + map.get("currency");
                    AppUtils.showMessageDialog(host.getActivity(), "", message);
                }
            }
            saveRequest(map);
            host.refreshView();
        }

        // orderInfo is decrypted by DesCipher.decryptHex, with reqId as the key.
        String orderInfo = new String(DesCipher.decryptHex(map.get("orderInfo"), reqId));
        if (map.get("way").equals("alipay"))
        {
            final String _orderInfo = orderInfo;
            final String _reqId = reqId;
            // payV2 blocks until the Alipay flow ends, so it runs on a new thread, and its result
            // map comes back through resultHandler with reqId in the bundle.
            Runnable payRunnable = new Runnable() {
                public void run() {
                    PayTask alipay = new PayTask(host.getActivity());
                    Map<String, String> result = alipay.payV2(_orderInfo, true);
                    Message msg = new Message();
                    msg.what = 1;
                    msg.obj = result;
                    Bundle bundle = new Bundle();
                    bundle.putString("reqId", _reqId);
                    msg.setData(bundle);
                    resultHandler.sendMessage(msg);
                }
            };
            Thread payThread = new Thread(payRunnable);
            payThread.start();
        }

        if (map.get("way").equals("wechat"))
        {
            // In this branch the decrypted orderInfo is a query string holding the prepay fields;
            // reqId is also stored on WXPayEntryActivity and in pendingRequestIds before the view
            // refresh.
            WXPayEntryActivity.reqId = reqId;
            HashMap<String, String> prepayMap = AppUtils.parseQueryToMap(orderInfo);
            IWXAPI apiWx = WXAPIFactory.createWXAPI(host.getActivity(), null);
            // The app is registered with the appid from the prepay data before sendReq.
            apiWx.registerApp(prepayMap.get("appid"));
            PayReq request = new PayReq();
            request.appId = prepayMap.get("appid");
            request.partnerId = prepayMap.get("partnerid");
            request.prepayId = prepayMap.get("prepayid");
            request.packageValue= prepayMap.get("package");
            request.nonceStr= prepayMap.get("noncestr");
            request.timeStamp= prepayMap.get("timestamp");
            request.sign= prepayMap.get("sign");
            apiWx.sendReq(request);
            pendingRequestIds.add(reqId);
            host.refreshView();
        }
    }
}
