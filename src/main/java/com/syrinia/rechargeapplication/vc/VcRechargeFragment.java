/*
 * Sells prepaid recharge cards for a chosen country and operator and pays for them through Alipay
 * or WeChat, keeping orders in the local SQLite database recharge.db. Picking a country calls
 * startRefresh, which clicks the refresh button so loadVcConfig fetches a key=value config from
 * the "vc" service. That config fills the operator spinner, and each operator's face values feed a
 * grid whose quantities live in selectedFaceValues. updateTotalAmount turns those quantities into
 * credit and the shown payment; confirmOrder checks them, createOrder builds the request, and
 * startPayment stores the order and hands off to a payment SDK. Results end in showPurchaseResult,
 * so a config must have been loaded before any order can be confirmed.
 */
package com.syrinia.rechargeapplication.vc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.syrinia.rechargeapplication.MainActivity;
import com.syrinia.rechargeapplication.R;
import com.syrinia.rechargeapplication.map.ServiceCallback;
import com.syrinia.rechargeapplication.map.ServiceRequest;
import com.syrinia.rechargeapplication.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import app.country.RechargeForm;
import app.contact.DownloadSettings;
import app.helpers.AppUtils;
import app.helpers.BaseFragment;
import app.helpers.DecimalMath;
import app.helpers.DesCipher;
import app.helpers.PayResult;
import app.recharge.bundle.BundleFragment;
import app.recharge.request.OrderQueryTask;
import app.recharge.request.RechargeFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class VcRechargeFragment extends BaseFragment {
    Spinner countrySpinner;
    private Spinner operatorSpinner;
    TextView paymentView;
    private GridView vcGrid;
    private Button alipayButton;
    private Button wechatButton;
    private Button refreshButton;
    ListView vcListView;
    private HashMap<String, String> vcConfig;
    /**
     * One map instance is shared with the current VcGridAdapter and replaced whenever the operator
     * changes; a null or "0" quantity counts as not selected in createOrder and
     * describeSelectedCards.
     */
    private HashMap<String, String> selectedFaceValues; //记录面值选择状态 <面值-数量>
    /**
     * Decimal string in the country's currency, written only by updateTotalAmount and sent
     * unchanged as "credit" in createOrder.
     */
    private String credit; //转换汇率前的总金额
    /**
     * Stays 0 until a config arrives, so confirmOrder treats a never-loaded config as older than
     * 24 hours and forces a refresh.
     */
    private long orderTimeMillis; //充值卡配置的获取时刻，用于判断应付金额是否过期
    /**
     * Filled only when the user taps share in showPurchaseResult, keeping the order id and bonus
     * face value for the later rebate request.
     */
    public BonusRequester bonusShareInfo; //记录分享后返利的请求数据
    /**
     * When null, setCountrySelection falls back to the saved "country" preference.
     */
    public String preselectedCountry; //记录预先选择的国家

    /**
     * Static so other screens can reuse it; DownloadSettings.enabled acts as a one-shot flag that
     * opens the country dropdown once and is then cleared so later calls do not reopen it.
     */
    public static void setCountrySelection(Activity activity, String preselectedCountry, Spinner countrySpinner) {
        String preCountry = preselectedCountry == null ? AppUtils.getPreference(activity, "country") : preselectedCountry;
        AppUtils.selectSpinnerItem(countrySpinner, preCountry, false);
        if (DownloadSettings.enabled) {
            countrySpinner.performClick();
            DownloadSettings.enabled = false;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_vc, container, false);
        AppUtils.setLayoutToStatusBarHeight(getContext(), view.findViewById(R.id.top));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up here, not in onCreateView, because getView() only returns the
        // inflated layout after onCreateView has finished.
        countrySpinner = getView().findViewById(R.id.country);
        operatorSpinner = getView().findViewById(R.id.operators);
        paymentView = getView().findViewById(R.id.payment);
        vcGrid = getView().findViewById(R.id.VCs);
        alipayButton = getView().findViewById(R.id.button_alipay);
        wechatButton = getView().findViewById(R.id.button_wechat);
        vcListView = getView().findViewById(R.id.listView_vc);

        // The spinner is filled and given its initial selection before the listener below is
        // attached.
        RechargeForm.fillCountrySpinner(countrySpinner, activity, R.layout.spinner_country_recharge, false);
        setCountrySelection(activity, preselectedCountry, countrySpinner);
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String country = countrySpinner.getSelectedItem().toString();
                // A nonzero result means the country sells recharge cards, so the config is
                // reloaded and the airtime and bundle views are bound; otherwise the country is
                // saved with an empty phone so the phone-bill tab opens on that country with no
                // number.
                if (RechargeForm.queryVc(activity, country) != 0) {
                    startRefresh();
                    BundleFragment.bindAirtimeView(activity, getView().findViewById(R.id.airtime), countrySpinner.getSelectedItem().toString());
                    RechargeForm.showBundle(activity, getView().findViewById(R.id.bundle), countrySpinner.getSelectedItem().toString());
                } else {
                    AppUtils.putPreference(activity, "country", countrySpinner.getSelectedItem().toString());
                    AppUtils.putPreference(activity, "phone", "");
                    ((MainActivity)activity).showPhoneBillTab(new RechargeFragment());
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        refreshButton = getView().findViewById(R.id.refresh);
        // Runs for real taps and for the programmatic clicks made by startRefresh and
        // confirmOrder.
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadVcConfig();
            }
        });
        wechatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { confirmOrder("wechat"); }
        });
        alipayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) { confirmOrder("alipay"); }
        });
        // The sync answers asynchronously, so refreshVcList shows the local orders at once and the
        // sync callback reloads them when card numbers arrive.
        syncOrderStatus();
        refreshVcList();
    }

    /**拉取充值卡配置信息*/
    private void loadVcConfig() {
        HashMap<String, String> paramMap = new HashMap<>();
        paramMap.put("t", "getVCConfig");
        paramMap.put("countryCode", RechargeForm.queryCode(activity, countrySpinner.getSelectedItem().toString()));
        // currency1 is fixed to CNY; updateTotalAmount reads currency1 back from the response to
        // decide whether to divide or multiply by rate.
        paramMap.put("currency1", "CNY");
        paramMap.put("currency2", RechargeForm.queryCurrencyOfCountry(activity, countrySpinner.getSelectedItem().toString()));
        ServiceRequest request = new ServiceRequest(paramMap);
        request.path = "vc";
        request.triggerButton = refreshButton;
        request.send(activity, new ServiceCallback() {
            @Override
            public void onResponse(String result) {
                final HashMap<String, String[]> operatorBundles = new HashMap<>();
                // vcConfig is replaced before the country check below, which is why confirmOrder
                // compares its countryCode with the spinner again.
                vcConfig = AppUtils.parseQueryToMap(result);
                // Undoes what startRefresh did, hiding the button and re-enabling it for the next
                // refresh.
                refreshButton.setVisibility(View.GONE);
                refreshButton.setClickable(true);
                refreshButton.setEnabled(true);
                refreshButton.clearAnimation();
                // Drops the rest of the response when the user switched country while the request
                // was in flight, so stale operators are never shown.
                if (!RechargeForm.queryCountryByCode(activity, vcConfig.get("countryCode")).equals(countrySpinner.getSelectedItem().toString())) {
                    return;
                }
                List<String> operatorList = new ArrayList<>();

                /*填充运营商列表，并记录各运营商充值卡面值于operatorBundles*/
                for (int i = 1; ; i++) {
                    String operatorInfo = vcConfig.get("operator" + i);
                    if (operatorInfo == null) {
                        break;
                    }
                    String operator = operatorInfo.split("_")[0];
                    operatorBundles.put(operator, operatorInfo.split("_")[1].split(","));
                    operatorList.add(operator);
                }
                String[] operatorArray = new String[operatorList.size()];
                operatorList.toArray(operatorArray);
                ArrayAdapter adapter = new ArrayAdapter(activity, R.layout.spinner_country_recharge, operatorArray);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                operatorSpinner.setAdapter(adapter);
                // With no saved operator the dropdown is opened so the user must pick one;
                // otherwise the operator saved by saveSelection is preselected.
                if (AppUtils.getPreference(activity, "operator").equals("")) {
                    operatorSpinner.performClick();
                } else {
                    AppUtils.selectSpinnerItem(operatorSpinner, AppUtils.getPreference(activity, "operator"), false);
                }

                /*初始化selectedFaceValues，并清空vcGrid*/
                if (operatorBundles.size() == 0) {
                    selectedFaceValues = new HashMap<>();
                    vcGrid.setAdapter(new VcGridAdapter(VcRechargeFragment.this, new String[0], selectedFaceValues));
                    adjustGridHeight(vcGrid);
                }

                //面值列表更新
                operatorSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        selectedFaceValues = new HashMap<>();
                        vcGrid.setAdapter(new VcGridAdapter(VcRechargeFragment.this, operatorBundles.get(operatorSpinner.getSelectedItem().toString()), selectedFaceValues));
                        adjustGridHeight(vcGrid);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
                // Starts the 24-hour validity window that confirmOrder checks.
                orderTimeMillis = System.currentTimeMillis();
                refreshVcList();
            }
        });
    }

    /**记录选中的国家和运营商*/
    private void saveSelection() {
        // Called from createOrder, so the operator and country of the last order are the ones
        // preselected next time; commit() writes before returning.
        this.activity.getSharedPreferences("rechargeSP", Context.MODE_PRIVATE).edit().putString("operator", operatorSpinner.getSelectedItem().toString())
                .putString("country", countrySpinner.getSelectedItem().toString()).commit();
    }

    /*按内容重新计算gridview的高度，每行3项*/
    public static void adjustGridHeight(GridView gridView) {
        Adapter adapter = gridView.getAdapter();
        if (adapter == null)
            return;
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i+=3) {
            View listItem = adapter.getView(i, null, gridView);
            // measure(0, 0) passes UNSPECIFIED specs, so each item reports its natural height.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight() + (int)(3 * AppUtils.density);
        }
        ViewGroup.LayoutParams params = gridView.getLayoutParams();
        params.height = totalHeight;
        gridView.setLayoutParams(params);
    }

    /**调用服务器接口，把订单状态同步到本地数据库*/
    private void syncOrderStatus() {
        // findPendingOrderIds returns ids each followed by a comma, such as "12,15,"; an empty
        // string means there is nothing to sync.
        String orderIds = findPendingOrderIds();
        if (orderIds.length() > 0) {
            HashMap<String, String> paramMap = new HashMap<>();
            paramMap.put("t", "synStatus");
            // Removes the trailing comma, turning "12,15," into "12,15".
            paramMap.put("orderIds", orderIds.substring(0, orderIds.length() - 1));
            ServiceRequest request = new ServiceRequest(paramMap);
            request.path = "vc";
            request.send(activity, new ServiceCallback() {
                @Override
                public void onResponse(String result) {
                    HashMap<String, String> paramMap = AppUtils.parseQueryToMap(result);
                    // Entries arrive as id1, vcNumber1, cardType1, orderId1, id2, … and stop at
                    // the first missing idN; each fills in its card row and marks its order status
                    // 4, the same value markOrderStatus uses for success.
                    for (int i = 1; ; i++) {
                        if (paramMap.get("id" + i) == null)
                            break;
                        // The database is opened and closed per entry, and a failing entry is only
                        // logged, so the remaining entries are still written.
                        SQLiteDatabase db = null;
                        try {
                            db = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
                            db.execSQL("update ordervc set vcNumber=?,cardType=? where id=?", new Object[]{paramMap.get("vcNumber" + i), paramMap.get("cardType" + i), paramMap.get("id" + i)});
                            db.execSQL("update orders set status=4 where orderId=?", new Object[]{paramMap.get("orderId" + i)});
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (db != null)
                                db.close();
                        }
                    }
                    // The callback can arrive before refreshVcList has created an adapter, hence
                    // the null check.
                    if (listAdapter != null) {
                        listAdapter.loadOrders();
                        listAdapter.notifyDataSetChanged();
                    }
                }
            });
        }
    }

    /**确认下单信息*/
    private void confirmOrder(final String way) {
        final String payment = paymentView.getText().toString();
        // Compares the shown text, so only an exact "0" is rejected here.
        if (payment.equals("0")) {
            AppUtils.showMessageDialog(activity, "", "还未输入购买充值卡的数量");
            return;
        }
        // 1000 × 60 × 60 × 24 = 86,400,000 ms; an older config means the rate may have changed, so
        // it is fetched again and the user has to confirm once more.
        if (System.currentTimeMillis() - orderTimeMillis > 1000 * 60 * 60 * 24) {
            refreshButton.performClick();
            AppUtils.showMessageDialog(activity, "", "应付金额已超期，已重新获取");
            return;
        }
        String countryCode = vcConfig.get("countryCode"); //检查配置的国家是否与国家选择的结果一致
        // Catches a config left over from another country after loadVcConfig replaced vcConfig
        // with a stale response.
        if (!RechargeForm.queryCountryByCode(activity, countryCode).equals(countrySpinner.getSelectedItem().toString())) {
            refreshButton.performClick();
            AppUtils.showMessageDialog(activity, "", "充值卡信息不对，已刷新");
            return;
        }
        // Limits are per payment way: for "wechat", a payment of 600 against wechatMaxMoney 500
        // shows the wechatLimit text; with no MaxMoney key there is no limit.
        if (vcConfig.get(way + "MaxMoney") != null) {
            if (Float.parseFloat(payment) > Float.parseFloat(vcConfig.get(way + "MaxMoney"))) { //处理限额
                AppUtils.showMessageDialog(activity, "", vcConfig.get(way + "Limit"));
                return;
            }
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("请确认订单信息").setMessage("运营商: " + operatorSpinner.getSelectedItem().toString()
                + "\n充值卡: " + describeSelectedCards()
                + "\n应付金额: " + payment + "¥")
                .setNegativeButton("取消", null);
        // Only the confirm button leads to createOrder; cancel just closes the dialog.
        builder.setPositiveButton("确认", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                createOrder(way);
            }
        });
        builder.show();
    }

    /*显示刷新动画并触发刷新*/
    private void startRefresh() {
        // The button is shown but disabled and spinning while loading; loadVcConfig's callback
        // hides it and re-enables it.
        refreshButton.setVisibility(View.VISIBLE);
        refreshButton.setClickable(false);
        refreshButton.setEnabled(false);
        RechargeForm.startSpin(refreshButton);
        refreshButton.performClick();
    }

    /**客户端生成订单*/
    private void createOrder(String way) {
        // Saved before the request, so the selection is remembered even if ordering or payment
        // fails.
        saveSelection();
        WXPayEntryActivity.isBatch = false;
        AppUtils.progressDialog = ProgressDialog.show(activity, "", "正在生成订单中...", true, false);
        HashMap<String, String> paramMap = new HashMap<>();
        paramMap.put("t", "createOrder");
        paramMap.put("countryCode", RechargeForm.queryCode(activity, countrySpinner.getSelectedItem().toString()));
        paramMap.put("operator", operatorSpinner.getSelectedItem().toString());
        paramMap.put("payment", paymentView.getText().toString());
        paramMap.put("credit", this.credit);
        paramMap.put("rate", this.vcConfig.get("rate"));
        paramMap.put("way", way);
        paramMap.put("client", "android");
        // index numbers only non-zero entries contiguously: {"100":"2","50":"0","20":"1"} yields
        // faceValue1 and faceValue2 as "100_2" and "20_1", in HashMap iteration order.
        for (int index = 1, i = 0; i < selectedFaceValues.size(); i++) {
            String faceValue = new ArrayList<String>(selectedFaceValues.keySet()).get(i);
            if (selectedFaceValues.get(faceValue) != null && !selectedFaceValues.get(faceValue).equals("0")) { //选中的
                paramMap.put("faceValue" + index++, faceValue + "_" + selectedFaceValues.get(faceValue));
            }
        }
        startPayment(paramMap);
    }

    /*描述选中的充值卡组合，如50张500卡拉伯盾 */
    private String describeSelectedCards() {
        String faceNames = RechargeForm.queryCreditName(activity, countrySpinner.getSelectedItem().toString());
        String selectedCards = "";
        for (int i = 0; i < selectedFaceValues.size(); i++) {
            String faceValue = new ArrayList<String>(selectedFaceValues.keySet()).get(i);
            if (selectedFaceValues.get(faceValue) != null && !selectedFaceValues.get(faceValue).equals("0")) { //选中的
                // Each selected value adds a piece such as "2张100<name>,"; the last comma is cut
                // off when returning.
                selectedCards += selectedFaceValues.get(faceValue) + "张" + faceValue + faceNames + ",";
            }
        }
        return selectedCards.substring(0, selectedCards.length() - 1);
    }

    /**找到需要同步状态的订单id*/
    private String findPendingOrderIds() {
        // An error or no matching rows leaves the result as the empty string, which
        // syncOrderStatus treats as nothing to do.
        String orderIds = "";
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
            // distinct is needed because one order has a row per card; the cut-off is 60 × 60 × 24
            // × 90 = 7,776,000 seconds (90 days), compared with createTime in seconds.
            cursor = db.rawQuery("select distinct t1.orderId from ordervc t1,orders t2 where t1.orderId=t2.orderId" +
                            " and t1.vcNumber is null and t2.createTime>" + (System.currentTimeMillis() / 1000 - 60 * 60 * 24 * 90), null);
            while (cursor.moveToNext()) {
                orderIds += cursor.getString(0) + ",";
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
        }
        return orderIds;
    }

    /**显示充值卡列表*/
    void showVcList(HashMap<String, String> paramMap) {
        // Card numbers are stored before the card screen opens; isUpdated "1" is passed to that
        // screen with the order id and operator.
        ListVCActivity.saveVcNumbers(activity, paramMap);
        Intent intent = new Intent(activity, ListVCActivity.class);
        intent.putExtra("orderId", paramMap.get("orderId"));
        intent.putExtra("operator", paramMap.get("operator"));
        intent.putExtra("isUpdated", "1");
        resetVcList();
        activity.startActivity(intent);
    }

    /**生成支付请求，接收交易信息*/
    void startPayment(final HashMap<String, String> paramMap) {
        // Reused for any request map; only a "createOrder" request inserts the order locally, so
        // other request types do not insert it again.
        ServiceRequest request = new ServiceRequest(paramMap);
        request.path = "vc";
        request.send(activity, new ServiceCallback() {
            @Override
            public void onResponse(String result) {
                final HashMap<String, String> responseMap = AppUtils.parseQueryToMap(result);
                final String orderInfo;
                // No orderInfo means the order needs no payment step: it is saved, marked status 4
                // and its result shown right away.
                if (responseMap.get("orderInfo") == null) { //无orderInfo时直接显示购买结果
                    if (paramMap.get("t").equals("createOrder"))
                        saveOrderToDb(responseMap);
                    markOrderStatus(true, responseMap.get("orderId"));
                    refreshVcList();
                    showPurchaseResult(result);
                    return;
                }
                // orderInfo is hex-encoded and decrypted with the orderId as key; the bytes become
                // the Alipay order string or a WeChat query string.
                orderInfo = new String(DesCipher.decryptHex(responseMap.get("orderInfo"), responseMap.get("orderId")));

                if (paramMap.get("t").equals("createOrder")) {
                    saveOrderToDb(responseMap);
                    refreshVcList();
                }
                if (responseMap.get("way").equals("alipay")) {
                    // payV2 blocks until the user finishes, so it runs on a worker thread and
                    // posts the result to paymentHandler as what = 1 with the orderId in the data
                    // bundle.
                    Runnable payRunnable = new Runnable() {
                        @Override
                        public void run() {
                            PayTask alipay = new PayTask(activity);
                            Map<String, String> result = alipay.payV2(orderInfo, true);
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = result;
                            Bundle bundle = new Bundle();
                            bundle.putString("orderId", responseMap.get("orderId"));
                            msg.setData(bundle);
                            paymentHandler.sendMessage(msg);
                        }
                    };

                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                }
                if (responseMap.get("way").equals("wechat")) {
                    // The order id is kept in a static so WXPayEntryActivity can match the WeChat
                    // payment callback to this order.
                    WXPayEntryActivity.reqId = responseMap.get("orderId");
                    HashMap<String, String> wechatParams = AppUtils.parseQueryToMap(orderInfo);
                    IWXAPI wxapi = WXAPIFactory.createWXAPI(activity, null);
                    wxapi.registerApp(wechatParams.get("appid"));
                    PayReq req = new PayReq();
                    req.appId = wechatParams.get("appid");
                    req.partnerId = wechatParams.get("partnerid");
                    req.prepayId = wechatParams.get("prepayid");
                    req.packageValue = wechatParams.get("package");
                    req.nonceStr = wechatParams.get("noncestr");
                    req.timeStamp = wechatParams.get("timestamp");
                    req.sign = wechatParams.get("sign");
                    wxapi.sendReq(req);
                }
            }
        });
    }

    /**持久化订单与充值卡关系*/
    void saveOrderToDb(HashMap<String, String> paramMap) {
        SQLiteDatabase db = null;
        try {
            db = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
            // Values are positional and must follow the orders table column order; a missing
            // status is stored as 1 until markOrderStatus sets 3 or 4.
            db.execSQL("insert into orders VALUES (?,?,?,?,?,?,?,?,?,?)",
                    new Object[]{paramMap.get("orderId"), paramMap.get("countryCode"), paramMap.get("operator"),
                            paramMap.get("credit"), paramMap.get("rate"), paramMap.get("payment"), paramMap.get("createTime"),
                            paramMap.get("status") == null ? 1 : paramMap.get("status"), paramMap.get("way"),
                            paramMap.get("invoiceVersion")});
            // Every stored order for the same country and operator gets the newest invoiceVersion,
            // not just the order that was inserted.
            db.execSQL("update orders set invoiceVersion=? where countryCode=? and operator=?",
                    new Object[]{paramMap.get("invoiceVersion"), paramMap.get("countryCode"), paramMap.get("operator")});
            for (int i = 1; ; i++) {
                if (paramMap.get("faceValue" + i) == null)
                    break;
                // Each card row starts with a NULL vcNumber, which is what findPendingOrderIds
                // looks for until the sync fills it in.
                db.execSQL("insert into ordervc VALUES (?,?,?,NULL,?,NULL)",
                        new Object[]{paramMap.get("id" + i), paramMap.get("orderId"),
                                paramMap.get("faceValue" + i), 0});
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
    }

    /**订单状态更新*/
    private void updateOrderStatus(String status, String orderId) {
        SQLiteDatabase db = null;
        try {
            db = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
            // The status is concatenated into the SQL; markOrderStatus only ever passes "3" or
            // "4".
            db.execSQL("update orders set status=" + status + " where orderId=?", new Object[]{orderId});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
    }

    /*同步页面上选择的充值卡信息，更新金额值*/
    void updateTotalAmount() {
        // credit sums face value × quantity with DecimalMath strings: {"100":"2","20":"1"} gives
        // 220.
        String credit = "0";
        HashMap.Entry<String, String> entry;
        for (Iterator<?> it = selectedFaceValues.entrySet().iterator(); it.hasNext();) {
            entry = (HashMap.Entry<String, String>)it.next();
            credit = DecimalMath.add(credit, DecimalMath.multiply(entry.getKey(), entry.getValue()));
        }
        this.credit = credit;
        // When currency1 is CNY, payment = credit ÷ rate (220 with rate "2" gives 110); otherwise
        // payment = credit × rate.
        String payment = vcConfig.get("currency1").equals("CNY") ? DecimalMath.divide(credit, vcConfig.get("rate")) : DecimalMath.multiply(credit, vcConfig.get("rate"));
        paymentView.setText(payment);
    }

    /**
     * Kept in a field so the syncOrderStatus callback can reload the list that is currently shown.
     */
    private OrderListAdapter listAdapter;
    public void refreshVcList() {
        listAdapter = new OrderListAdapter(this);
        vcListView.setAdapter(listAdapter);
    }

    public void resetVcList() {
        listAdapter = new OrderListAdapter(this);
        vcListView.setAdapter(listAdapter);
    }

    /**记录支付状态*/
    public void markOrderStatus(boolean isSuccess, String orderId) {
        // Status 4 marks success and 3 marks failure or no payment.
        updateOrderStatus(isSuccess ? "4" : "3", orderId);
    }

    @SuppressLint("HandlerLeak")
    private Handler paymentHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String orderId;
            if (msg.what == 1) {
                Map<String, String> orderInfo = (Map<String, String>)msg.obj;
                orderId = msg.getData().getString("orderId");
                PayResult payResult = new PayResult(orderInfo);
                payResult.parse();
                String resultStatus = payResult.getResultStatus();
                // 判断resultStatus 为9000则代表支付成功
                if (TextUtils.equals(resultStatus, "9000")) {
                    markOrderStatus(true, orderId);
                    waitAndQueryResult(orderId);
                } else {
                    AppUtils.showMessageDialog(activity, "", "未支付");
                    markOrderStatus(false, orderId);
                }
            }
            // Runs for every message, so the list shows the new order status.
            resetVcList();
        }
    };

    /**支付成功后等待6秒再查询充值卡*/
    public void waitAndQueryResult(final String orderId) {
        final ProgressDialog dialog = new ProgressDialog(activity);
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setTitle("支付成功");
        dialog.setMax(6);
        dialog.setMessage("6秒后自动查看充值卡");
        dialog.show();
        final Thread queryThread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < 6; ) {
                    try {
                        Thread.sleep(1000);
                        dialog.incrementProgressBy(1);
                        dialog.incrementSecondaryProgressBy(1);
                        i++;
                    } catch (Exception e) {
                    }
                }
                // After the wait, the dialog is closed on the UI thread and getVCs is sent with
                // isCheckBonus "1", so the response may contain the bonus fields that
                // showPurchaseResult checks.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        AppUtils.progressDialog = ProgressDialog.show(activity, "", "正在查询结果中...", true, false);
                        HashMap<String, String> paramMap = new HashMap<>();
                        paramMap.put("t", "getVCs");
                        paramMap.put("orderId", orderId);
                        paramMap.put("isCheckBonus", "1");
                        ServiceRequest request = new ServiceRequest(paramMap);
                        request.path = "vc";
                        request.send(activity, new ServiceCallback() {
                            @Override
                            public void onResponse(String result) {
                                showPurchaseResult(result);
                            }
                        });
                    }
                });
            }
        });
        queryThread.start();
    }

    /*显示充值卡查询结果*/
    void showPurchaseResult(String result) {
        // The list is refreshed first so it shows the order even if the user leaves the bonus
        // dialog.
        refreshVcList();
        final HashMap<String, String> responseMap = AppUtils.parseQueryToMap(result);
        // No bonus, or a bonus of "0", goes straight to the card list; otherwise card numbers are
        // saved now and only the share offer is shown.
        if (responseMap.get("bonusFaceValue") == null || responseMap.get("bonusFaceValue").equals("0")) {
            showVcList(responseMap);
            return;
        }
        ListVCActivity.saveVcNumbers(activity, responseMap);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("购买成功").setMessage(responseMap.get("message")).setNegativeButton("下次再说", null);
        builder.setPositiveButton("分享", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Remembered before sharing so the rebate request can be made once the share
                // callback returns.
                bonusShareInfo = new BonusRequester(responseMap.get("orderId"), responseMap.get("bonusFaceValue"));
                WXWebpageObject wxWebpageObject = new WXWebpageObject();
                wxWebpageObject.webpageUrl = responseMap.get("url");
                WXMediaMessage msg = new WXMediaMessage(wxWebpageObject);
                msg.title = responseMap.get("title");
                Bitmap iconBitmap = BitmapFactory.decodeResource(activity.getResources(),R.drawable.icon);
                msg.thumbData = OrderQueryTask.bitmapToPngBytes(iconBitmap, true);
                SendMessageToWX.Req req = new SendMessageToWX.Req();
                // The orderId is used as the transaction so the share response can be traced back
                // to this order.
                req.transaction = responseMap.get("orderId");
                req.message = msg;
                req.scene = SendMessageToWX.Req.WXSceneTimeline;
                IWXAPI api = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID");
                api.sendReq(req);
            }
        });
        builder.show();
    }
}
