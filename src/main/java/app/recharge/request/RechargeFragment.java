/*
 * Runs the single-number recharge screen: it builds the input form, lists past requests, and turns
 * a pay-button tap into an order through a chain of checks against the local "recharge.db" request
 * table. A tap runs validateInput, then the hidden-number, confirmed, status-5 and
 * 30-day-unfinished checks in that order. The outcome leads to showCarrierDialog,
 * showConfirmDialog or a background status sync. The dialogs end in submitOrder, which saves the
 * inputs and hands a query string to RechargePaymentTask. The rechargeForm fields payMethod,
 * operatorName and the currency selection are shared state that each step reads and writes. Each
 * database helper opens and closes its own connection and swallows exceptions, so a failed query
 * reads as no match.
 */
package app.recharge.request;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import app.contact.DialShortcutAdapter;
import app.country.BatchFragment;
import app.country.BatchHistoryFragment;
import app.country.RechargeForm;
import app.helpers.AppUtils;
import app.helpers.BaseFragment;

import com.syrinia.rechargeapplication.MainActivity;
import com.syrinia.rechargeapplication.R;
import com.syrinia.rechargeapplication.recharge.ContactActivity;
import com.syrinia.rechargeapplication.wxapi.WXPayEntryActivity;

public class RechargeFragment extends BaseFragment implements PayHost {

    /**
     * Created in onActivityCreated. Holds the inputs, rates and operator data that every check and
     * dialog below reads, plus payMethod and operatorName, which the click handlers set before
     * submitOrder reads them.
     */
    public RechargeForm rechargeForm;

    private RequestAdapter requestAdapter;

    /**
     * Set to true only just before the user-triggered sync in onRechargeClick. The automatic sync
     * started in onActivityCreated leaves it unchanged, and nothing here resets it.
     */
    public boolean syncing = false;

    private ListView requestList;

    public ListView getListView() {
        return requestList;
    }

    /**
     * Reloads rows into the adapter before notifying, so the list reflects the database each time
     * the fragment resumes.
     */
    @Override
    public void refreshView() {
        requestAdapter.loadRequests();
        requestAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the activity field inherited from BaseFragment, so helpers built with this fragment
     * can reach the host activity.
     */
    public Activity getHostActivity() {
        return activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // All setup shares one try block, so an exception at any step only prints its trace and
        // leaves every later listener, the adapter and the sync thread unset.
        try {

            super.onActivityCreated(savedInstanceState);
            // Uses getView(), so the layout inflated in onCreateView must already exist; it runs
            // after super.onActivityCreated.
            rechargeForm = new RechargeForm(activity, false, getView(),false, null);

            requestList = getView().findViewById(R.id.listView_requests);

            // The contact picker receives the selected country's code, resolved from the spinner's
            // display text, and the string "0" for isBatch.
            rechargeForm.contactIcon.setOnClickListener(v -> {
                    Intent intent = new Intent(activity, ContactActivity.class);
                    intent.putExtra("isBatch", "0");
                    intent.putExtra("countryCode", rechargeForm.queryCode(activity, rechargeForm.countrySpinner.getSelectedItem().toString()));
                    activity.startActivity(intent);

            });

            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());

            // Both pay buttons only set payMethod and then share the same onRechargeClick flow;
            // the value later becomes the order's "way" field.
            rechargeForm.wechatButton.setOnClickListener(v -> {
                rechargeForm.payMethod = "wechat";
                onRechargeClick();
            });

            rechargeForm.alipayButton.setOnClickListener(v->{
                rechargeForm.payMethod = "alipay";
                onRechargeClick();
            });
            // The adapter is created and bound before the sync thread starts, so refreshView has
            // an adapter to reload.
            requestAdapter = new RequestAdapter(this, null);
            getListView().setAdapter(requestAdapter);
            // 自动同步进行中的订单状态
            new RequestStatusSyncThread(this).start();
            // The batch button is looked up in the activity, not the fragment view. The selected
            // country name is written to the "country" preference before the tab switch, and
            // MainActivity.hasBatchRecords decides whether the history or the new-batch screen
            // opens.
            activity.findViewById(R.id.batch).setOnClickListener(x -> {
                AppUtils.putPreference(activity, "country", rechargeForm.countrySpinner.getSelectedItem().toString());
                if (MainActivity.hasBatchRecords(activity)) {
                    ((MainActivity) activity).showBatchTab(new BatchHistoryFragment());
                } else {
                    ((MainActivity) activity).showBatchPhoneTab(new BatchFragment());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Inflated with attachToRoot false, since the fragment manager attaches the view itself;
        // the top area is then sized to the status bar height.
        View view = inflater.inflate(R.layout.fragment_recharge, container, false);
        AppUtils.setLayoutToStatusBarHeight(getContext(), view.findViewById(R.id.top));
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on every resume, so the list shows the current table contents whenever the
        // screen returns.
        refreshView();
    }

    /**
     * isMinMoney replaces the typed amount with rechargeForm.minMoney. For example, with minMoney
     * 10 and 50 typed, the order is sent with money=10.
     */
    private void submitOrder(boolean isMinMoney) {
        // Clears the shared static batch flag before a single-number order is placed.
        WXPayEntryActivity.isBatch = false;
        saveInputs();

        // The progress dialog goes into the shared static AppUtils.progressDialog and is not
        // dismissed in this method.
        AppUtils.progressDialog = ProgressDialog.show(activity, "", "正在生成订单中...", true, false);
        // The task receives the country code, the kind "request" and a query string built from
        // field pairs; any exception thrown while building them is only printed.
        try {

           // The operatorName pair is appended after signParams returns, so it is not among the
           // fields passed to signParams. It is added only when operatorName is non-null.
           new RechargePaymentTask(this).execute(rechargeForm.queryCode(activity,rechargeForm.countrySpinner.getSelectedItem().toString()), "request", AppUtils.buildQueryFromPairs(
                    "phone", rechargeForm.phoneInput.getText().toString(),
                    "money", (isMinMoney ? rechargeForm.minMoney + "" : rechargeForm.moneyInput.getText().toString()),
                    "currency", rechargeForm.queryCurrencyCode(rechargeForm.currencySpinner.getSelectedItem().toString()),
                    "country",rechargeForm.queryCode(activity,rechargeForm.countrySpinner.getSelectedItem().toString()),
                    "rate", rechargeForm.rate,
                    "way", rechargeForm.payMethod,
                    "client", "android") + (rechargeForm.operatorName==null ? "" : ("operatorName=" + rechargeForm.operatorName + "&")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The first matching check decides the path. A number already confirmed goes straight to
     * operator choice, and an unconfirmed status-5 record gets the arrival check. A recent
     * unfinished request triggers a sync, and anything else gets the verification prompt.
     */
    private void onRechargeClick() {
        // Validation runs first, so every later query and substring can rely on a phone of the
        // country's exact length.
        if (!validateInput()) return;
        if (isHiddenNumber(activity, rechargeForm.phoneInput.getText().toString())) {
            // Hidden numbers are refused before any order dialog opens.
            AppUtils.showMessageDialog(activity, "", "此号码已经在联系列表里隐藏，要想重新给它充值需要先解除隐藏");
            return;
        }
        if (hasConfirmedRecord()) {
            showCarrierDialog(false);
        } else if (hasPendingRequest(activity, rechargeForm.phoneInput.getText().toString(), rechargeForm.queryCode(getContext(), rechargeForm.countrySpinner.getSelectedItem().toString()))) {
            showConfirmDialog();
        } else if (hasRecentUnfinishedRequest()) {
            //如果30日内有未完成的交易，先同步订单状态，根据订单状态，确定下一步
            AppUtils.progressDialog = ProgressDialog.show(activity, "", "同步订单状态中...", true, false);
            // The dialog and flag are set before start(), so the new thread sees syncing as true
            // from its first instruction.
            syncing = true;
            new RequestStatusSyncThread(this).start();
        } else{
            showConfirmDialog();
        }
    }
    /**
     * True if any row for this phone has isConfirmed=1, in any country. The phone is read from the
     * form at call time.
     */
    private boolean hasConfirmedRecord(){
        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
            cursor = sqLiteDatabase.rawQuery("select isConfirmed from request where isConfirmed=1 and phone=?", new String[]{rechargeForm.phoneInput.getText().toString()});
            if (cursor.moveToNext()) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
            }
        }
        return false;
    }

    /**
     * Marks every row with this phone as confirmed, whatever its country or status, so later taps
     * pass hasConfirmedRecord and skip the arrival prompt.
     */
    private void markConfirmed(){
        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
            sqLiteDatabase.execSQL("update request set isConfirmed=1 where phone=?", new Object[]{rechargeForm.phoneInput.getText().toString()});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
            }
        }
    }

    /**
     * True when a non-batch row for this phone and country code has status 5, which
     * showConfirmDialog presents as a successful last recharge awaiting an arrival check.
     * isConfirmed is not consulted, so onRechargeClick checks hasConfirmedRecord first.
     */
    public static boolean hasPendingRequest(Context context, String phone, String countryCode) {
        boolean ret = false;
        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = context.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
            cursor = sqLiteDatabase.rawQuery("select status from request where status=5 and batchId is null and phone=? and country=?", new String[]{phone, countryCode});
            if (cursor.moveToNext()) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
            }
        }
        return ret;
    }

    /**
     * Unlike the other queries, this matches the country by its display name through a join on the
     * country table, because the spinner holds names.
     */
    private boolean hasSuccessfulRecharge(String country, String phone) {
        boolean ret = false;
        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
            cursor = sqLiteDatabase.rawQuery("select t1.status from request t1,country t2 where t1.country=t2.code and t1.status >4 and t1.phone=? and t2.country=? order by t1.createTime desc", new String[]{phone, country});
            // Only the newest row with status above 4 counts, and its status must be exactly "5".
            // For example, an older 5 with a newer 9 gives false, while a newer 5 over an older 9
            // gives true.
            if (cursor.moveToNext() && cursor.getString(0).equals("5")) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
            }
        }
        return ret;
    }

    private boolean hasRecentUnfinishedRequest() {
        boolean ret = false;
        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
            // Looks back 2592000 seconds (30 days) from now, compared with createTime in seconds,
            // for a non-batch request of this phone and country whose status is neither 5 nor 9.
            cursor = sqLiteDatabase.rawQuery("select status from request where status not in (5,9) and batchId is null and phone=? and country=? and createTime>" + ((System.currentTimeMillis() / 1000) - 2592000L),
                    new String[]{rechargeForm.phoneInput.getText().toString(), rechargeForm.queryCode(getContext(), rechargeForm.countrySpinner.getSelectedItem().toString())});
            if (cursor.moveToNext()) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
            }
        }
        return ret;
    }

    /**
     * Checks stop at the first failure, which sets an error or shows a message and returns false;
     * errors on both inputs are cleared only when everything passes.
     */
    private boolean validateInput() {
        if (rechargeForm.moneyInput.getText().toString().equals("")){
            rechargeForm.moneyInput.setError("充值金额不能为空");
            rechargeForm.moneyInput.requestFocus();
            return false;
        }
        // amountView text is expected as "label:value". The label before the colon is reused in
        // messages, and a "*.**" value means the rate is not yet known, so the rate button is
        // clicked to fetch it.
        String amountString = rechargeForm.amountView.getText().toString();
        String label = amountString.substring(0, amountString.indexOf(":"));
        if (amountString.contains("*.**")) {
            rechargeForm.rateButton.performClick();
            AppUtils.showMessageDialog(activity, "", "还未获得" + label + "值，请稍候");
            return false;
        }
        // 3600_000 * 24 is 86,400,000 ms, one day, well within int range. A rate older than that
        // is reset to the placeholder and fetched again.
        if (System.currentTimeMillis() - rechargeForm.timestamp > 3600_000 * 24) {
            rechargeForm.amountView.setText(label + ":*.**");
            rechargeForm.rateButton.performClick();
            AppUtils.showMessageDialog(activity, "", label + "已超期，已重新获取");
            return false;
        }

        // The length must match exactly. For example, with a configured length of 9, both 8 and 10
        // characters fail and put a "9-digit" error on the field.
        int phoneLength = rechargeForm.queryPhoneLength(activity, rechargeForm.countrySpinner.getSelectedItem().toString());
        if (rechargeForm.phoneInput.getText().length() != phoneLength) {
            rechargeForm.phoneInput.setFocusable(true);
            rechargeForm.phoneInput.setFocusableInTouchMode(true);
            rechargeForm.phoneInput.requestFocus();
            rechargeForm.phoneInput.setError(phoneLength + "位电话号码");
            rechargeForm.phoneInput.requestFocus();
            return false;
        }
        // Balance and amount checks are delegated to the form and run only after the phone passes.
        if (!rechargeForm.checkBalance()) return false;
        if (!rechargeForm.validateAmount(true)) return false;
        // 没问题时需要清空error
        rechargeForm.phoneInput.setError(null);
        rechargeForm.moneyInput.setError(null);
        return true;
    }

    private void saveInputs() {
        // commit writes synchronously, so the values are stored before the order task is created.
        activity.getSharedPreferences("rechargeSP", Context.MODE_PRIVATE).edit()
                .putString("phone", rechargeForm.phoneInput.getText().toString())
                .putString("currency", rechargeForm.currencySpinner.getSelectedItem().toString())
                .putString("country", rechargeForm.countrySpinner.getSelectedItem().toString())
                .commit();

    }

    /**
     * The first branch applies when no operator codes are set, there has been no success for this
     * number, and its prefix of getPrefixLength() digits is not listed as "|prefix|" in the
     * country map. The user must then pick an operator, and the order is forced to the minimum
     * amount. substring relies on the phone being at least that long, which validateInput
     * enforces.
     */
    private void showCarrierDialog(boolean isMinMoney) {
        if (rechargeForm.operators == null && !hasSuccessfulRecharge(rechargeForm.countrySpinner.getSelectedItem().toString(), rechargeForm.phoneInput.getText().toString()) && rechargeForm.getPrefixLength() != 0 && !rechargeForm.getCountryMap().contains("|" + rechargeForm.phoneInput.getText().toString().substring(0, rechargeForm.getPrefixLength()) + "|")) {
            // Opens the country spinner so the user can change the country, and resets the
            // currency to the country's own before the operator list appears.
            rechargeForm.countrySpinner.performClick();
            if (!rechargeForm.currencySpinner.getSelectedItem().toString().equals(rechargeForm.currencyName)) {
                AppUtils.selectSpinnerItem(rechargeForm.currencySpinner, rechargeForm.currencyName, false);
            }
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle(rechargeForm.countrySpinner.getSelectedItem().toString() + "没有配置" + rechargeForm.phoneInput.getText().toString().substring(0, rechargeForm.getPrefixLength()) + "开头号段,请选择正确的国家和运营商");
            // Operators here are the keys of the country map parsed as a query string, not
            // rechargeForm.operators, which is null in this branch.
            final String[] operators =AppUtils.parseQueryToMap(rechargeForm.getCountryMap()).keySet().toArray(new String[0]);

            builder.setSingleChoiceItems(operators, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    rechargeForm.operatorName = operators[which];
                    dialog.dismiss();
                    if (!rechargeForm.currencySpinner.getSelectedItem().toString().equals(rechargeForm.currencyName)) {
                        AppUtils.selectSpinnerItem(rechargeForm.currencySpinner, rechargeForm.currencyName, false);
                    }
                    // Forces the minimum amount whatever the caller passed as isMinMoney.
                    submitOrder(true);
                }
            });
            builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Clearing operatorName on cancel keeps a stale operator out of the next
                    // submitOrder.
                    rechargeForm.operatorName = null;
                    dialog.dismiss();
                }
            });

            builder.show();
        }else if (rechargeForm.operators == null || hasSuccessfulRecharge(rechargeForm.countrySpinner.getSelectedItem().toString(), rechargeForm.phoneInput.getText().toString())) {
            //没有配置拨号码，或已充值成功过时，直接下单
            submitOrder(isMinMoney);
        } else {
            // Reached when operator codes exist and the number has no successful recharge yet, so
            // the user picks an operator.
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("请选择运营商");
            // operators is a comma-separated list. The chosen entry is sent as operatorName.
            final String[] operators = rechargeForm.operators.split(",");
            builder.setSingleChoiceItems(operators, -1, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    rechargeForm.operatorName = operators[which];
                    dialog.dismiss();
                    // After a pick, an unknown prefix still forces a minimum order in the
                    // country's own currency, while a known prefix or a prefix length of 0 keeps
                    // the caller's choice. For example, with prefix length 3 and phone
                    // "0912345678", "|091|" must appear in the map.
                    if (rechargeForm.getPrefixLength() != 0 && !rechargeForm.getCountryMap().contains("|" + rechargeForm.phoneInput.getText().toString().substring(0, rechargeForm.getPrefixLength()) + "|")) {
                        if (!rechargeForm.currencySpinner.getSelectedItem().toString().equals(rechargeForm.currencyName)) {
                            AppUtils.selectSpinnerItem(rechargeForm.currencySpinner, rechargeForm.currencyName, false);
                        }
                        submitOrder(true);
                    } else {
                        submitOrder(isMinMoney);
                    }
                }
            });

            builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    rechargeForm.operatorName = null;
                    dialog.dismiss();
                }
            });
            // The neutral button, which sends no operatorName, is offered only when the prefix is
            // known or no prefix length is set.
            if (rechargeForm.getPrefixLength() == 0 || rechargeForm.getCountryMap().contains("|" + rechargeForm.phoneInput.getText().toString().substring(0, rechargeForm.getPrefixLength()) + "|")) {
                builder.setNeutralButton("未转网,自动选", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        rechargeForm.operatorName = null;
                        dialog.dismiss();
                        submitOrder(isMinMoney);
                    }
                });
            }
            builder.show();
        }
    }

    /**
     * Returns the first matching row's remark with a leading space so it can follow the phone
     * directly in dialog text; a null or empty remark gives "".
     */
    public static String getRemark(Context context, String phone) {
        String ret = "";
        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = context.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
            cursor = sqLiteDatabase.rawQuery("select remark from request where phone=?", new String[]{phone});
            if (cursor.moveToNext()) {
                if (cursor.getString(0) != null && !cursor.getString(0).equals("")) ret=" " + cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
            }
        }
        return ret;
    }

    /**
     * Sums one comparison per character of the input, each 1 when the stored phone differs at that
     * position, and keeps sums of 1 or 2. For example, input "12345678" matches "12345679" or
     * "12345699" but not "12349999". A shorter stored phone counts its missing positions as
     * differences. Only status-5 rows in the same country count, and the first row returned wins.
     */
    public static String findMatchingPhone(Context context, String phone, String country) {
        String similarPhone = null;
        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = context.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
            List<String> args = new ArrayList<>();
            args.add(country);
            String query = "SELECT phone FROM request WHERE status=5 and country=? AND (";
            // 统计与输入号码逐位不同的位数，只差1到2位的视为相似号码
            for (int i = 1; i <= phone.length(); i++) {
                query += "(SUBSTR(phone, " + i + ", 1) != SUBSTR(?, " + i + ", 1))+";
                args.add(phone);
            }
            // Drops the trailing "+" before closing the sum.
            query = query.substring(0, query.length() - 1) + ") IN (1, 2)";
            cursor = sqLiteDatabase.rawQuery(query, args.toArray(new String[0]));
            if (cursor.moveToNext()) {
                similarPhone = cursor.getString(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
            }
        }
        return similarPhone;
    }

    /**
     * True if any row for this phone, in any country, has isHide=1.
     */
    public static boolean isHiddenNumber(Context context, String phone) {
        boolean ret = false;
        Cursor cursor = null;
        SQLiteDatabase sqLiteDatabase = null;
        try {
            sqLiteDatabase = context.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
            cursor = sqLiteDatabase.rawQuery("select isHide from request where isHide=1 and phone=?", new String[]{phone});
            if (cursor.moveToNext()) {
                ret = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (sqLiteDatabase != null) {
                sqLiteDatabase.close();
            }
        }
        return ret;
    }

    /**
     * With a status-5 record, asks whether the last recharge arrived. Otherwise it asks the user
     * to verify the number with a minimum-amount order, with a stronger warning when a similar
     * successful number exists.
     */
    private void showConfirmDialog() {
        if (hasPendingRequest(activity, rechargeForm.phoneInput.getText().toString(), rechargeForm.queryCode(getContext(), rechargeForm.countrySpinner.getSelectedItem().toString()))) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("上次充值成功，请核对是否到账").setMessage(rechargeForm.phoneInput.getText().toString() + getRemark(activity, rechargeForm.phoneInput.getText().toString()));
            // The balance-check USSD is looked up by country code and the operator matched from
            // the number; when none exists, no neutral button is added.
            String neutralUssd = rechargeForm.queryBalanceUssd(activity, rechargeForm.queryCode(activity, rechargeForm.countrySpinner.getSelectedItem().toString()), rechargeForm.matchOperator(rechargeForm.phoneInput.getText().toString()));
            if (neutralUssd != null) {
                builder.setNeutralButton("查本机话费", (dialog, which) -> DialShortcutAdapter.dialOrCopy(activity, neutralUssd));
            }
            builder.setNegativeButton("未到账", (dialog, which) -> {
                AppUtils.showMessageDialog(activity, "请加官方微信号example-support反馈", "");
            });
            builder.setPositiveButton("到账", (dialog, which) -> {
                // Confirming marks all rows for the phone, then moves on to operator choice at the
                // normal amount.
                markConfirmed();
                showCarrierDialog(false);
            });
            builder.show();
        } else {
            String similarPhone = findMatchingPhone(activity, rechargeForm.phoneInput.getText().toString(), rechargeForm.queryCode(getContext(), rechargeForm.countrySpinner.getSelectedItem().toString()));
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // Verifying resets the currency to the country's own and calls
            // showCarrierDialog(true), so the order uses minMoney.
            builder.setPositiveButton("验证", (dialog, which)->{
                if (!rechargeForm.currencySpinner.getSelectedItem().toString().equals(rechargeForm.currencyName)) {
                    AppUtils.selectSpinnerItem(rechargeForm.currencySpinner, rechargeForm.currencyName, false);
                }
                showCarrierDialog(true);
            });
            String neutralUssd = rechargeForm.queryNumberUssd(activity, rechargeForm.queryCode(activity, rechargeForm.countrySpinner.getSelectedItem().toString()), rechargeForm.matchOperator(rechargeForm.phoneInput.getText().toString()));
            if (neutralUssd != null) {
                builder.setNeutralButton("查本机号码", (dialog, which) -> DialShortcutAdapter.dialOrCopy(activity, neutralUssd));
            }
            if (similarPhone == null) {
                builder.setTitle("第一次充值最小面值" + rechargeForm.minMoney + rechargeForm.currencyName + "来验证号码正确吗？")
                        .setMessage("充值号码：" + rechargeForm.phoneInput.getText().toString() + getRemark(activity, rechargeForm.phoneInput.getText().toString())+ "\n\n不要轻信手写号码" + "\n此APP没有撤销话费权限" + "\n成功充给错误的号码无法退款！！！");
                // Only when no similar number exists may the user skip verification and order the
                // typed amount.
                builder.setNegativeButton("不验证", (dialog, which) -> showCarrierDialog(false));
            } else {
                builder.setTitle("新输入号码与已充值成功的" + similarPhone + "极为相似!")
                        .setMessage("新输入号码：" + rechargeForm.phoneInput.getText().toString() + getRemark(activity, rechargeForm.phoneInput.getText().toString()) + "\n" + "需充值最小面值" + rechargeForm.minMoney + rechargeForm.currencyName + "来验证号码正确" + "\n" + "\n" +"此APP没有撤销话费权限" + "\n" +"成功充给错误的号码无法退款！！！");
                // With a similar number, the negative button just closes the dialog, leaving
                // verification as the only way forward.
                builder.setNegativeButton("号码输入错误", null);
            }
            builder.show();
        }
    }

}
