/*
 * Fetches the exchange rate and per-country limits on a worker thread, then applies them on the UI
 * thread to the RechargeForm whose views were captured in the constructor. Values also kept
 * locally (minimum, maximum, phone length) are written to the country table before the matching
 * form fields change. A reply that arrives after the Activity starts finishing, or after the user
 * picks another country, is dropped. A rejected reply shows a toast and resets the rate button
 * through RechargeForm.
 */
package app.recharge.request;

import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import app.country.RechargeForm;
import app.helpers.AppUtils;

import java.util.HashMap;

public class RateRefreshThread extends Thread {
    private String targetCurrency;
    private String countryCode;
    private RechargeForm form;
    private TextView rateText;
    private Button actionButton;
    private Activity activity;

    public RateRefreshThread(RechargeForm form, String countryCode) {
        this.form = form;
        this.activity = form.getActivity();
        this.targetCurrency = form.getCurrencyCode();
        this.countryCode = countryCode;
        this.rateText = form.getAmountView();
        this.actionButton = form.getRateButton();
    }

    @SuppressWarnings("deprecation")
    public static String getDeviceId(Context context)
    {
        String id = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        return AppUtils.md5HexOfString(id + Build.SERIAL).toUpperCase();
    }

    /**
     * The rate label must contain a colon, and the text before it names the value in the toast.
     * Example: "Rate: 0.14" gives "Rate". With no colon, indexOf returns -1 and substring throws.
     */
    private void showRateError() {
        String msg = rateText.getText().toString();
        int index = msg.indexOf(":");
        msg = msg.substring(0, index);
        msg = "获取" + msg + "值异常，请重新刷新，官方微信support-desk";
        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
        RechargeForm.setRateButtonState(rateText, actionButton);
    }

    /**
     * Errors are printed and ignored, so the caller still sets the in-memory maxMoney on the form.
     */
    private static void updateMaxMoneyInDb(Activity activity, String countryCode, String money) {
        SQLiteDatabase db = null;
        try {
            db = activity.openOrCreateDatabase("recharge.db", SQLiteDatabase.OPEN_READWRITE, null);
            String sql = "update country set maxMoney=? where code=?";
            db.execSQL(sql, new Object[] {money, countryCode});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
    }

    private static void updateMinMoneyInDb(Activity activity, String countryCode, String money) {
        SQLiteDatabase db = null;
        try {
            db = activity.openOrCreateDatabase("recharge.db", SQLiteDatabase.OPEN_READWRITE, null);
            String sql = "update country set minMoney=? where code=?";
            db.execSQL(sql, new Object[] {money, countryCode});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
    }

    public static void updatePhoneLength(Activity activity, String countryCode, String length) {
        SQLiteDatabase db = null;
        try {
            db = activity.openOrCreateDatabase("recharge.db", SQLiteDatabase.OPEN_READWRITE, null);
            String sql = "update country set phoneLength=? where code=?";
            db.execSQL(sql, new Object[] {length, countryCode});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }
    }

    public void run() {
        // The network call runs on this worker thread; only the handling below is posted to the UI
        // thread, which Android requires for touching views.
        String serverUrl = AppUtils.queryCountryUrl(activity, countryCode);
        final String response = AppUtils.postEncryptedRequest(serverUrl, "getRate",
                AppUtils.buildQueryFromPairs("currency1", "CNY",
                "currency2", targetCurrency,
                "countryCode", countryCode));
        // Skips the UI work once the Activity is finishing, since its views are being torn down.
        if (activity.isFinishing())
            return;
        activity.runOnUiThread(new Runnable() {
            public void run() {
                // The rate button animation stops whether the reply is accepted or rejected.
                form.rateButton.clearAnimation();
                String jsonStr = AppUtils.handleResponse(null, response, activity);
                if (jsonStr == null) {
                    showRateError();
                } else {
                    HashMap<String,String> map = AppUtils.parseQueryToMap(jsonStr);

                    String countryCodeFromResponse = map.get("countryCode");
                    String country = RechargeForm.queryCountryByCode(activity, countryCodeFromResponse);
                    String spinnerSelection = form.countrySpinner.getSelectedItem().toString();
                    // A slow reply for an earlier spinner choice is discarded here, so it cannot
                    // overwrite the values of the country now selected.
                    if (!country.equals(spinnerSelection))
                        return;

                    if (map.get("minMoney") != null) {
                        updateMinMoneyInDb(activity, countryCode, map.get("minMoney"));
                        form.minMoney = Integer.parseInt(map.get("minMoney"));
                    }
                    if (map.get("maxMoney") != null) {
                        updateMaxMoneyInDb(activity, countryCode, map.get("maxMoney"));
                        form.maxMoney = Integer.parseInt(map.get("maxMoney"));
                    }
                    RechargeForm.noMinPhones = map.get("systemNumbers");

                    if (RechargeForm.cashButton != null) {
                        String deviceInfo = map.get("deviceIds");
                        String deviceId = getDeviceId(activity);
                        String deviceIdInDb = AppUtils.md5HexOfString(deviceId + countryCode).toUpperCase();
                        // The device list is comma-separated with commas at both ends, so wrapping
                        // the hash in commas matches whole entries only. Example: ",AB,CD,"
                        // matches ",CD," but not ",C,". This hash also mixes in the country code,
                        // so a device is listed per country.
                        if (deviceInfo.contains("," + deviceIdInDb + ","))
                            RechargeForm.cashButton.setVisibility(View.VISIBLE);
                        else
                            RechargeForm.cashButton.setVisibility(View.GONE);
                    }

                    form.setRate(map.get("rate"));
                    form.timestamp = System.currentTimeMillis();
                    form.setBaseCurrency(map.get("currency1"));
                    form.setTargetCurrency(map.get("currency2"));
                    form.setCountryMap(map.get("prefixes"));
                    form.operators = map.get("operators");
                    String phoneLengthStr = map.get("phoneLength");
                    if (phoneLengthStr != null) {
                        // When present, the phone length is saved and shown as the input hint; a
                        // length of 9 gives "9位手机号码".
                        updatePhoneLength(activity, map.get("countryCode"), phoneLengthStr);
                        form.phoneLength =Integer.parseInt(phoneLengthStr);
                        form.phoneInput.setHint(form.phoneLength + "位手机号码");
                    }
                    form.setPrefixLength(Integer.parseInt(map.get("prefixLength")));
                    form.setWechatUnit(map.get("wechatLimit"));
                    // A missing WeChat or Alipay maximum becomes 0.
                    form.setWechatLimit(map.get("wechatMaxMoney") == null ? 0
                            : Integer.parseInt(map.get("wechatMaxMoney")));
                    form.setAlipayUnit( map.get("alipayLimit"));
                    form.setAlipayLimit(map.get("alipayMaxMoney") == null ? 0
                            : Integer.parseInt(map.get("alipayMaxMoney")));
                    // Runs last so the amount text is built from the rate, currencies and limits
                    // set above.
                    form.updateAmountText();
                }
            }
        });
    }
}
