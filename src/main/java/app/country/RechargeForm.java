/*
 * Binds one recharge form's views (country and currency spinners, phone and amount inputs, rate
 * button, amount label, shortcut links) and fills them from the local SQLite database recharge.db.
 * The constructor finds the views, fills the country list, restores the last saved country from
 * the "rechargeSP" preferences and only then attaches listeners. A country change drives the main
 * path: updateRechargeType may send the user to another tab; otherwise currency, rate, phone
 * length, limits and the shortcut views are reloaded for the new country. The fields rate,
 * currencyCode and baseCurrency are shared by formatMoney, formatAmount, updateAmountText,
 * validateAmount and checkBalance, so the amount label is only right once all three are set. Each
 * static query opens the database, reads the first matching row and closes cursor and database in
 * finally, returning null, 0 or false when there is no row or an exception.
 */
package app.country;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syrinia.rechargeapplication.MainActivity;
import com.syrinia.rechargeapplication.R;
import com.syrinia.rechargeapplication.recharge.ContactActivity;
import com.syrinia.rechargeapplication.vc.VcRechargeFragment;
import app.recharge.bundle.BundleFragment;
import app.recharge.request.RateRefreshThread;
import app.helpers.AppUtils;
import app.helpers.CrashAlarmTask;
import app.helpers.DecimalMath;
import app.contact.DownloadSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Public fields are read and written directly; the private fields the listener code needs are
 * reached through the package-private static accessors further down.
 */
public class RechargeForm {
    private Activity activity;
    ListView requestsList;
    ListView rechargeList;
    /**
     * Used only by forms without a currency spinner: updateAmountText sums the "money" entry of
     * each map. The constructor keeps the caller's list, not a copy, so later additions count.
     */
    private ArrayList<HashMap<String, String>> requestList;

    /**
     * Both bounds come from the selected country's row through loadLimits and are in the country's
     * currency; validateAmount converts copies of them when the user types in the other currency.
     */
    public int minMoney;
    public int maxMoney;
    /**
     * Set from queryPhoneLength, which gives 0 when the country has no row; it drives the phone
     * hint and limitPhoneLength.
     */
    public int phoneLength;
    public String operators;
    public Spinner countrySpinner;
    public Spinner currencySpinner;
    public EditText phoneInput;
    public EditText moneyInput;
    public EditText fileNameInput;
    public EditText remarkInput;
    /**
     * Query-string text parsed by matchOperator into operator names mapped to pipe-separated
     * number prefixes.
     */
    private String countryMap;
    public Button wechatButton;
    public Button alipayButton;
    /**
     * Static, so each new form overwrites it and all forms share the last one found.
     */
    public static Button cashButton;
    public Button rateButton;
    public Button getButton;
    public Button addButton;
    /**
     * Decimal text handed to DecimalMath. null means no rate yet: the amount label then shows the
     * "*.**" placeholder instead of a converted amount.
     */
    public String rate;
    public TextView amountView;
    /**
     * The country's currency code, from the country table in loadCurrency. formatMoney and
     * formatAmount compare it with baseCurrency to choose between dividing and multiplying.
     */
    public String currencyCode;
    public String baseCurrency;
    public String targetCurrency;
    /**
     * Display name of the country's currency and the first item of the currency spinner; a
     * selected item equal to it means the user types amounts in the country's currency.
     */
    public String currencyName;
    /**
     * Compared with "wechat" and "alipay" in checkBalance, so it must be set before that call.
     */
    public String payMethod;
    /**
     * A limit only applies when positive and its unit text is non-empty; the unit text is also the
     * message shown when the limit is exceeded.
     */
    public int wechatLimit;
    public String wechatUnit;
    public int alipayLimit;
    public String alipayUnit;
    public String extra;
    public String operatorName;
    private int prefixLength;
    public long timestamp;


    /**
     * Boxed, and unboxed by the ! and if tests below, so it must not be null.
     */
    private Boolean isFixedCountry;

    /**
     * Comma-separated phone numbers that skip the minimum-amount check. validateAmount searches
     * for ",phone,", so the list needs a comma at both ends for its first and last numbers to
     * match.
     */
    public static String noMinPhones = "";
    public ImageView contactIcon;
    private TextView bundleView;
    private TextView vcView;

    /**
     * With main null the views are looked up on the activity itself, otherwise inside main; a view
     * missing from the layout stays null, and the rest of the class checks only some of them for
     * null.
     */
    public RechargeForm(Activity activity, Boolean isFixedCountry, View main, boolean allCountries, ArrayList<HashMap<String, String>> requestList) {
        this.isFixedCountry = isFixedCountry;
        this.activity = activity;
        this.requestList = requestList;
        View contactView;
        if (main == null) {
            bundleView = activity.findViewById(R.id.bundle);
            vcView = activity.findViewById(R.id.vc);
            amountView = activity.findViewById(R.id.textView_amount);
            moneyInput = activity.findViewById(R.id.money);
            phoneInput = activity.findViewById(R.id.phone);
            fileNameInput = activity.findViewById(R.id.fileName);
            remarkInput = activity.findViewById(R.id.remark);
            currencySpinner = activity.findViewById(R.id.currency);
            countrySpinner = activity.findViewById(R.id.country);
            wechatButton = activity.findViewById(R.id.button_wechat);
            alipayButton = activity.findViewById(R.id.button_alipay);
            cashButton = activity.findViewById(R.id.button_cash);
            rateButton = activity.findViewById(R.id.button_getRate);
            addButton = activity.findViewById(R.id.button_add);
            getButton = activity.findViewById(R.id.button_get);
            requestsList = activity.findViewById(R.id.listView_requests);
            rechargeList = activity.findViewById(R.id.listView_recharge);
            contactView = activity.findViewById(R.id.contact);
        } else {
            bundleView = main.findViewById(R.id.bundle);
            vcView = main.findViewById(R.id.vc);

            amountView = main.findViewById(R.id.textView_amount);
            moneyInput = main.findViewById(R.id.money);
            phoneInput = main.findViewById(R.id.phone);
            fileNameInput = main.findViewById(R.id.fileName);
            remarkInput = main.findViewById(R.id.remark);
            currencySpinner = main.findViewById(R.id.currency);
            countrySpinner = main.findViewById(R.id.country);
            wechatButton = main.findViewById(R.id.button_wechat);
            alipayButton = main.findViewById(R.id.button_alipay);
            cashButton = main.findViewById(R.id.button_cash);
            rateButton = main.findViewById(R.id.button_getRate);
            addButton = main.findViewById(R.id.button_add);
            getButton = main.findViewById(R.id.button_get);
            requestsList = main.findViewById(R.id.listView_requests);
            rechargeList = main.findViewById(R.id.listView_recharge);
            contactView = main.findViewById(R.id.contact);
        }
        // Left null when the layout has no contact view, which the country listener checks before
        // updating the icon.
        contactIcon = contactView == null ? null : (ImageView) contactView;

        // The country list must be filled before initPrefs selects the saved country and reads the
        // phone length from the selected item; with an empty adapter getSelectedItem returns null.
        fillCountrySpinner(countrySpinner, activity, R.layout.spinner_country_recharge, allCountries);
        initPrefs();
        // Listeners are attached last, after the saved country and currency are in place.
        bindListeners();

    }

    /**
     * Shows the link only when the country row marks a bundle; a click stores rechargeType "2", so
     * updateRechargeType prefers bundles next time, and opens the bundle tab with the country
     * preselected. The activity must be a MainActivity or the click fails on the cast.
     */
    public static void showBundle(final Activity activity, TextView view, final String country) {
        if (isBundleAvailable(activity, country)) {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    BundleFragment bundleFragment = new BundleFragment();
                    AppUtils.putPreference(activity, "rechargeType", "2");
                    bundleFragment.preselectedCountry = country;
                    ((MainActivity) activity).showFlowTab(bundleFragment);
                }
            });
        } else {
            view.setVisibility(View.GONE);
        }

    }

    /**
     * Maps the country name to its code and shows the icon only when ContactActivity counts at
     * least one contact for that code.
     */
    public static void updateContactIcon(Activity activity, ImageView contactIcon, String country) {
        contactIcon.setVisibility(ContactActivity.countByCountry(activity, RechargeForm.queryCode(activity, country)) > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * With allCountries false the 中国 row is left out. Query errors are only logged, leaving the
     * spinner empty.
     */
    public static void fillCountrySpinner(Spinner spinner, Activity activity, int layoutId, boolean allCountries) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, layoutId);
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
            String sql = "select country from country ";
            // Only a fixed literal is appended here, never input.
            if (!allCountries) {
                sql += " where country!='" + "中国" + "'";
            }
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                adapter.add(cursor.getString(0));// 在适配器中增加数据
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
    }

    /**
     * No-op on forms without a rate button. The country code is resolved on the calling thread,
     * then the fetch runs on a new RateRefreshThread that receives this form.
     */
    private void fetchRate() {
        if (rateButton == null) {
            return;
        }
        String countryCode = queryCode(activity, countrySpinner.getSelectedItem().toString());
        new RateRefreshThread(this, countryCode).start();
    }

    /**
     * Reads only the first row: isExistBundle 1 gives true; any other value, no row or an
     * exception gives false.
     */
    public static boolean isBundleAvailable(Activity activity, String country) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
            cursor = db.rawQuery("select isExistBundle from country where country=?", new String[]{country});
            while (cursor.moveToNext()) {
                if (cursor.getInt(0) == 1) {
                    // Returning inside try still runs the finally block, so cursor and database
                    // are closed on every path.
                    return true;
                } else {
                    return false;
                }
            }
            return false;
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return false;
    }

    /**
     * Shows the link when isVC is non-zero; a click stores rechargeType "1" before opening the
     * recharge-card tab, which again needs a MainActivity.
     */
    public static void showVc(final Activity activity, TextView view, final String country) {
        if (queryVc(activity, country) != 0) {
            view.setVisibility(View.VISIBLE);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    VcRechargeFragment vcRechargeFragment = new VcRechargeFragment();
                    AppUtils.putPreference(activity, "rechargeType", "1");
                    vcRechargeFragment.preselectedCountry = country;
                    ((MainActivity) activity).showRechargeCardTab(vcRechargeFragment);
                }
            });
        } else {
            view.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the first row's allow0Prefix is non-zero; an unknown country or query error
     * gives false, so a leading 0 is then stripped by limitPhoneLength.
     */
    public static boolean allows0Prefix(Activity activity, String country) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
            String sql = "select allow0Prefix from country where country=?";
            cursor = db.rawQuery(sql, new String[]{country});
            while (cursor.moveToNext()) {
                return cursor.getInt(0) != 0;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return false;
    }

    /**
     * One full turn about the button's centre every 2000 ms, at constant speed and repeated
     * without end; setRateButtonState stops it with clearAnimation once the label no longer needs
     * a rate.
     */
    public static void startSpin(Button rateButton) {
        RotateAnimation rotateAnimation = new RotateAnimation(0.0f, 360.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setDuration(2000);  // 设置动画持续时间
        rotateAnimation.setRepeatCount(Animation.INFINITE);  // 设置重复次数
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setDetachWallpaper(true);

        rateButton.startAnimation(rotateAnimation);
    }

    public TextView getAmountView() {
        return amountView;
    }

    /**
     * The "*.**" placeholder in the label means a rate is missing, so the button is shown and
     * enabled to allow a retry. For example "应付金额:*.**" shows it, while any formatted amount hides
     * it and stops the spin.
     */
    public static void setRateButtonState(TextView amountView, Button rateButton) {
        String amountText = amountView.getText().toString();
        if (amountText.indexOf("*.**") != -1) {
            rateButton.setVisibility(View.VISIBLE);
            rateButton.setClickable(true);
            rateButton.setEnabled(true);
        } else {
            rateButton.clearAnimation();
            rateButton.setVisibility(View.GONE);
            rateButton.setClickable(false);
            rateButton.setEnabled(false);
        }
    }

    public void bindListeners() {
        if (rateButton != null) {
            rateButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled before the fetch so repeated taps cannot start more threads while
                    // it spins; setRateButtonState enables it again if the label still has the
                    // placeholder.
                    rateButton.setClickable(false);
                    rateButton.setEnabled(false);
                    startSpin(rateButton);
                    refreshRate(RechargeForm.this);
                }
            });
        }

        // Forms with a fixed country get no currency listener. Switching currency clears the
        // amount because the typed number belonged to the other currency.
        if (currencySpinner != null && !isFixedCountry) {
            currencySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
                    moneyInput.setText("");
                    moneyInput.setError(null);
                    updateAmountText();
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });
        }

        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int which,
                                       long id) {
                // A one-shot flag: the dropdown is opened once and the flag cleared so later
                // selections do not reopen it.
                if (DownloadSettings.enabled) {
                    countrySpinner.performClick();
                    DownloadSettings.enabled = false;
                }
                // updateRechargeType stores its result, so the second call below reads the type
                // the first stored and, traced through its branches, returns the same type. Type 1
                // on a MainActivity saves the country and jumps to the recharge-card tab; type 2
                // only saves it; type 0, or any activity that is not a MainActivity, reloads this
                // form.
                if (updateRechargeType(activity, countrySpinner.getSelectedItem().toString()) == 1 && activity instanceof MainActivity) {
                    AppUtils.putPreference(activity, "country", countrySpinner.getSelectedItem().toString());
                    VcRechargeFragment vcRechargeFragment = new VcRechargeFragment();
                    vcRechargeFragment.preselectedCountry = countrySpinner.getSelectedItem().toString();
                    ((MainActivity) activity).showRechargeCardTab(vcRechargeFragment);
                } else if (updateRechargeType(activity, countrySpinner.getSelectedItem().toString()) == 2 && activity instanceof MainActivity) {
                    AppUtils.putPreference(activity, "country", countrySpinner.getSelectedItem().toString());
                } else {
                    // The previous country's rate must not convert the new country's amounts, so
                    // the label falls back to the placeholder until a new rate arrives.
                    rate = null;

                    if (moneyInput != null) {
                        moneyInput.setText("");
                        moneyInput.setError(null);
                        moneyInput.setFocusable(true);
                    }
                    SharedPreferences sharedPreferences = activity.getSharedPreferences("rechargeSP", Context.MODE_PRIVATE);
                    String country = sharedPreferences.getString("country", "");
                    phoneInput.setText("");
                    phoneInput.setError(null);

                    // Resets currencyCode, currencyName and the currency list for the new country
                    // before any amount is formatted again.
                    loadCurrency(countrySpinner.getSelectedItem().toString());

                    if (rateButton != null) {
                        // Hidden while the new rate is fetched; setRateButtonState brings it back
                        // if the label later shows the placeholder.
                        rateButton.setVisibility(View.INVISIBLE);
                    }
                    refreshRate(RechargeForm.this);

                    // Refreshed before the hint and before any further phone edits, since
                    // limitPhoneLength reads it from the field.
                    phoneLength = queryPhoneLength(activity, countrySpinner.getSelectedItem().toString());

                    // The phone hint is the same either way; only a fixed-country form also shows
                    // currencyName as the amount hint and moves focus to the file name field.
                    if (getFixedCountry(RechargeForm.this)) {
                        phoneInput.setHint(phoneLength + "位手机号码");
                        if (moneyInput != null) {
                            moneyInput.setHint(currencyName);
                        }
                    } else {
                        phoneInput.setHint(phoneLength + "位手机号码");
                    }
                    if (fileNameInput != null) {
                        if (getFixedCountry(RechargeForm.this)) {
                            fileNameInput.setFocusable(true);
                            fileNameInput.requestFocus();
                        }
                    }

                    // Reloaded so validateAmount checks the new country's bounds.
                    loadLimits();

                    if (contactIcon != null) {
                        updateContactIcon(activity, contactIcon, countrySpinner.getSelectedItem().toString());
                    }
                    if (getBundleView(RechargeForm.this) != null) {
                        showBundle(activity, getBundleView(RechargeForm.this), countrySpinner.getSelectedItem().toString());
                    }
                    if (getVcView(RechargeForm.this) != null) {
                        showVc(activity, getVcView(RechargeForm.this), countrySpinner.getSelectedItem().toString());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        // Edits made inside afterTextChanged, through setText or the Editable, call this watcher
        // again, so each branch returns right after editing and the nested call checks the new
        // text.
        if (moneyInput != null) {
            moneyInput.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (editable.toString().equals("")) {
                        updateAmountText();
                        return;
                    }
                    // More than 7 characters keeps the last 7; pasting "123456789" leaves
                    // "3456789".
                    if (moneyInput.getText().length() > 7) {
                        moneyInput.setText(moneyInput.getText().toString().substring(moneyInput.getText().length() - 7, moneyInput.getText().length()));
                    }

                    String s = moneyInput.getText().toString();
                    int length = editable.toString().length();
                    // A leading zero is removed one character per pass with an error; "0050"
                    // becomes "050" and the nested call makes it "50".
                    if (s.startsWith("0")) {
                        editable.delete(0, 1);
                        moneyInput.setError("不能以0开头");
                        return;
                    }
                    // In the country's currency only the maximum is checked while typing; a failed
                    // check has already rewritten the text to the maximum. In the other currency
                    // the input is held to 6 digits, so "1234567" becomes "123456".
                    if (getFixedCountry(RechargeForm.this) || currencySpinner.getSelectedItem().toString().equals(currencyName)) {
                        if (!validateAmount(false)) {
                            return;
                        }
                    } else {
                        if (length == 7) {
                            editable.delete(6, 7);
                            return;
                        }
                    }
                    // The label is refreshed only for input that passed the checks above.
                    updateAmountText();
                }
            });
        }

        phoneInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Passes the current phoneLength and country on each change, so a country switch
                // takes effect at once.
                limitPhoneLength(activity, phoneInput, editable, phoneLength, countrySpinner.getSelectedItem().toString());
            }
        });

    }

    /**
     * Package-private accessors for the private fields; refreshRate only forwards to fetchRate.
     */
    static Activity activityOf(RechargeForm rechargeForm) {
        return rechargeForm.activity;
    }

    static TextView getBundleView(RechargeForm rechargeForm) {
        return rechargeForm.bundleView;
    }

    static Boolean getFixedCountry(RechargeForm rechargeForm) {
        return rechargeForm.isFixedCountry;
    }

    static TextView getVcView(RechargeForm rechargeForm) {
        return rechargeForm.vcView;
    }

    static void refreshRate(RechargeForm rechargeForm) {
        rechargeForm.fetchRate();
    }

    /**
     * Keeps the phone field within phoneLength digits. Text two or more characters too long keeps
     * its last phoneLength characters and the cursor moves to the end, so with phoneLength 9 a
     * 12-digit paste keeps the final 9. Input exactly one character too long loses that last
     * character and gets an error naming the required length, and the leading-zero check is
     * skipped on that pass. A phoneLength of 0 empties any input.
     */
    public static void limitPhoneLength(Activity activity, EditText phoneInput, Editable editable, int phoneLength, String country) {
        if (editable.toString().equals("")) {
            return;
        }
        int length = editable.toString().length();
        if (phoneInput.getText().length() > phoneLength + 1) {
            phoneInput.setText(phoneInput.getText().toString().substring(phoneInput.getText().length() - phoneLength, phoneInput.getText().length()));
            phoneInput.setSelection(phoneInput.getText().length());
        }
        if (length == phoneLength + 1) {
            editable.delete(phoneLength, phoneLength + 1);
            phoneInput.setError("手机号码是" + phoneLength + "位");
        } else if (phoneInput.getText().toString().startsWith("0")) {
            // The database is read each time a leading zero appears, so the rule follows the
            // country row without caching.
            if (!allows0Prefix(activity, country)) {
                editable.delete(0, 1);
                phoneInput.setError("不需要输入第一位的0");
            }
        }
    }

    /**
     * Returns isVC of the first row, or 0 when there is no row or the query fails, which callers
     * treat as no recharge-card option.
     */
    public static int queryVc(Activity activity, String country) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
            cursor = db.rawQuery("select isVC from country where country=?", new String[]{country});
            while (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return 0;
    }

    /**
     * Returns null for an unknown country; callers such as fetchRate and reportMissing pass that
     * null on.
     */
    public static String queryCode(Context context, String country) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
            cursor = db.rawQuery("select code from country where country=?", new String[]{country});
            while (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return null;
    }

    /**
     * Reverse of queryCode: the first country name whose code matches, or null.
     */
    public static String queryCountryByCode(Activity activity, String code) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
            cursor = db.rawQuery("select country from country where code=?", new String[]{code});
            while (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return null;
    }

    /**
     * First creditName for the country, or null when there is no row or on error.
     */
    public static String queryCreditName(Context context, String country) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
            cursor = db.rawQuery("select creditName from country where country=?", new String[]{country});
            while (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return null;
    }

    /**
     * Reads the display name from the currency table, not the country table; loadCurrency feeds it
     * the country's currency code.
     */
    private static String queryCurrencyByCode(Activity activity, String code) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
            cursor = db.rawQuery("select currency from currency where code=?", new String[]{code});
            while (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return null;
    }

    /**
     * The symbol is appended after the converted amount in the recharge label.
     */
    private static String querySymbol(Activity activity, String code) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
            cursor = db.rawQuery("select symbol from currency where code=?", new String[]{code});
            while (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return null;
    }

    /**
     * Stored "" or "0" gives 1 when isVC is 1, else 0; "1" gives 1 for any non-zero isVC, else 0;
     * any other value gives 2 when a bundle exists, else 1 when isVC is 1, else 0. The result
     * replaces the stored preference, so stored "2" for a country with no bundle and isVC 1
     * returns and stores "1".
     */
    public static int updateRechargeType(Activity activity, String country) {
        int selectedType;
        String rechargeType = AppUtils.getPreference(activity, "rechargeType");
        int vc = queryVc(activity, country);
        boolean hasBundle = isBundleAvailable(activity, country);

        if (rechargeType.equals("")) {
            selectedType = 0;
            if (vc == 1) {
                selectedType = 1;
            }
        } else if (rechargeType.equals("0")) {
            selectedType = 0;
            if (vc == 1) {
                selectedType = 1;
            }
        } else if (rechargeType.equals("1")) {
            selectedType = 0;
            if (vc != 0) {
                selectedType = 1;
            }
        } else {
            selectedType = 0;
            if (hasBundle) {
                selectedType = 2;
            } else if (vc == 1) {
                selectedType = 1;
            }
        }
        AppUtils.putPreference(activity, "rechargeType", "" + selectedType);
        return selectedType;
    }

    /**
     * Returns the currency code column of the country row, which loadCurrency keeps as
     * currencyCode.
     */
    public static String queryCurrencyOfCountry(Context context, String country) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = context.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
            cursor = db.rawQuery("select currency from country where country=?", new String[]{country});
            while (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return null;
    }

    /**
     * Builds the label in one of three modes. Without a currency spinner it sums the list.
     * Otherwise, when the selected currency is not the country's, the typed amount is converted
     * into the country's currency by formatAmount; when it is, the payable amount is converted by
     * formatMoney and shown with "¥".
     */
    public void updateAmountText() {
        String suffix = "¥";
        String displayText;

        if (currencySpinner == null) {
            int totalCNY = 0;
            for (HashMap<String, String> item : requestList) {
                String moneyStr = item.get("money");
                int money = 0;
                try {
                    // Entries that are not whole numbers count as 0, so "100", "abc" and "50"
                    // total 150.
                    money = Integer.parseInt(moneyStr);
                } catch (Exception ignored) {
                }
                totalCNY += money;
            }
            displayText = "应付:";
            // An empty list shows the bare prefix, and a missing rate shows the placeholder
            // instead of a total.
            if (requestList.size() != 0) {
                if (rate == null) {
                    displayText = "应付:*.**";
                } else {
                    displayText = "应付:" + formatMoney(totalCNY, 2) + suffix;
                }
            }
        } else {
            String selected = currencySpinner.getSelectedItem().toString();
            String code = queryCurrencyCode(currencySpinner.getSelectedItem().toString());
            // A currency name not linked to the selected country leaves the label as it was.
            if (code == null) {
                return;
            }
            if (!code.equals(currencyCode)) {
                displayText = "充值话费:";
                if (!moneyInput.getText().toString().equals("")) {
                    if (rate != null) {
                        int inputAmount = Integer.parseInt(moneyInput.getText().toString());
                        String amount = formatAmount(inputAmount, 2);
                        String symbol = querySymbol(activity, currencyCode);
                        displayText = "充值话费:" + amount + symbol;
                    } else {
                        displayText = "充值话费:*.**";
                    }
                }
            } else {
                displayText = "应付金额:";
                if (!moneyInput.getText().toString().equals("")) {
                    if (rate == null) {
                        displayText = "应付金额:*.**";
                    } else {
                        displayText = "应付金额:" + formatMoney(Integer.parseInt(moneyInput.getText().toString()), 2) + suffix;
                    }
                }
            }
        }
        // setRateButtonState reads the text just written, so the button shows exactly when the
        // placeholder was written.
        amountView.setText(displayText);
        if (rateButton != null) {
            setRateButtonState(amountView, rateButton);
        }
    }

    /**
     * Mirror of formatMoney: rate is the amount of currencyCode for one baseCurrency, so this
     * multiplies by rate when currencyCode differs from baseCurrency, otherwise divides. With rate
     * "20" in that case, formatAmount(500, 0) gives 10000. The two must stay inverse or the shown
     * amounts and the checked limits disagree.
     */
    private String formatAmount(int inputAmount, int decimals) {
        String decimalMath;
        if (!currencyCode.equals(baseCurrency)) {
            decimalMath = DecimalMath.multiply("" + inputAmount, rate);
        } else {
            decimalMath = DecimalMath.divide("" + inputAmount, rate);
        }
        return DecimalMath.floorToScale(decimalMath, decimals);
    }

    /**
     * Returns false and warns when the amount goes over the chosen payment method's limit. With no
     * positive limit, or an empty unit text, no check is made and true is returned.
     */
    public boolean checkBalance() {
        String limitText = "";
        int limit = 0;
        if (payMethod.equals("wechat")) {
            if (wechatLimit > 0) {
                limit = wechatLimit;
                limitText = wechatUnit;
            }
        }
        if (payMethod.equals("alipay")) {
            if (alipayLimit > 0) {
                limit = alipayLimit;
                limitText = alipayUnit;
            }
        }
        if (limitText.equals("")) {
            return true;
        }
        int check = 0;
        // The limit is compared as-is when the spinner shows a currency other than the country's.
        // Otherwise formatAmount converts it at 0 decimals, so limit 500 with rate "20" and
        // baseCurrency CNY gives 10000.
        if (currencySpinner != null && !currencySpinner.getSelectedItem().toString().equals(currencyName)) {
            check = limit;
        } else {
            check = Integer.parseInt(formatAmount(limit, 0));
        }
        int money = 0;
        // A fixed-country form sums the money of every batch item on tab "1", which must hold a
        // BatchFragment in a MainActivity; otherwise the single amount field is read, and it must
        // hold a whole number.
        if (isFixedCountry) {
            BatchFragment batchFragment = (BatchFragment) ((MainActivity) activity).getTabFragment("1");
            for (HashMap<String, String> item : batchFragment.batchItems) {
                money += Integer.parseInt(item.get("money"));
            }
        } else {
            money = Integer.parseInt(moneyInput.getText().toString());
        }
        // Over the limit the unit text is shown as a dialog, and on a single-entry form the amount
        // is cut back to the limit before false is returned.
        if (money > check) {
            AppUtils.showMessageDialog(activity, "", limitText);
            if (moneyInput != null && !isFixedCountry) {
                moneyInput.setText(check + "");
            }
            return false;
        }
        return true;
    }

    /**
     * Builds a query string naming the unmatched phone and hands it, together with the selected
     * country's code, to CrashAlarmTask.execute.
     */
    public void reportMissing(String phoneInfo) {
        String url = AppUtils.buildQueryFromPairs(
                "alarm", "号段系统不支持",
                "reason", "phoneInfo=" + phoneInfo,
                "solution", "确认是否少配置了这个号段的手机号码");
        CrashAlarmTask crashAlarmTask = new CrashAlarmTask(activity);
        crashAlarmTask.execute(queryCode(activity, countrySpinner.getSelectedItem().toString()), url);
    }

    public void setAlipayUnit(String alipayUnit) {
        this.alipayUnit = alipayUnit;
    }

    public void setAlipayLimit(int alipayLimit) {
        this.alipayLimit = alipayLimit;
    }

    /**
     * currencyCode and currencyName are set even on forms without a currency spinner, because the
     * formatting methods need them. The list holds the country's currency first and "人民币" second,
     * and a saved "currency" preference, when present, reselects one of them.
     */
    public void loadCurrency(String country) {
        currencyCode = queryCurrencyOfCountry(activity, country);
        currencyName = queryCurrencyByCode(activity, currencyCode);
        if (currencySpinner == null) {
            return;
        }
        ArrayAdapter<String> adapter = new ArrayAdapter<>(activity, R.layout.spinner_currency, new String[]{currencyName, "人民币"});
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        currencySpinner.setAdapter(adapter);
        SharedPreferences sharedPreferences = activity.getSharedPreferences("rechargeSP", Context.MODE_PRIVATE);
        String localCurrency = sharedPreferences.getString("currency", "");
        if (localCurrency.length() != 0) {
            AppUtils.selectSpinnerItem(currencySpinner, localCurrency, false);
        }
    }

    public void setBaseCurrency(String baseCurrency) {
        this.baseCurrency = baseCurrency;
    }

    public void setTargetCurrency(String targetCurrency) {
        this.targetCurrency = targetCurrency;
    }

    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * Uses if rather than a loop, so only the first row counts; with no row the previous country's
     * bounds stay in place.
     */
    public void loadLimits() {
        if (moneyInput == null) {
            return;
        }
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
            String sql = "select minMoney,maxMoney from country where country=?";
            cursor = db.rawQuery(sql, new String[]{countrySpinner.getSelectedItem().toString()});
            if (cursor.moveToNext()) {
                minMoney = cursor.getInt(0);
                maxMoney = cursor.getInt(1);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    public void setPrefixLength(int prefixLength) {
        this.prefixLength = prefixLength;
    }

    public void setCountryMap(String countryMap) {
        this.countryMap = countryMap;
    }

    /**
     * Only stores the value; the label changes on the next updateAmountText.
     */
    public void setRate(String rate) {
        this.rate = rate;
    }

    public void setWechatUnit(String wechatUnit) {
        this.wechatUnit = wechatUnit;
    }

    public void setWechatLimit(int wechatLimit) {
        this.wechatLimit = wechatLimit;
    }

    private void initPrefs() { // 初始化值
        SharedPreferences sharedPreferences = activity.getSharedPreferences("rechargeSP", Context.MODE_PRIVATE);
        if (sharedPreferences == null) {
            return;
        }
        // 恢复到上次退出前的状态
        phoneInput.setFocusable(true);
        // Falls back to "刚果金" when no country was saved. loadCurrency uses the saved name, while
        // the phone length comes from whatever item the spinner ends up selecting.
        String country = sharedPreferences.getString("country", "刚果金");
        AppUtils.selectSpinnerItem(countrySpinner, country, false);
        loadCurrency(country);
        phoneLength = queryPhoneLength(activity, countrySpinner.getSelectedItem().toString());
        String lengthTip = phoneLength + "位手机号码";
        phoneInput.setHint(lengthTip);
    }

    /**
     * checkMin false checks only the maximum, as the money watcher does while typing; true also
     * enforces the minimum. An empty field gets focus and fails.
     */
    public boolean validateAmount(boolean checkMin) {
        // Local copies, so converting them below does not change the fields loadLimits filled.
        int maxMoney = RechargeForm.this.maxMoney;
        int minMoney = RechargeForm.this.minMoney;
        if (moneyInput.getText().toString().equals("")) {
            moneyInput.requestFocus();
            return false;
        }
        // When the spinner shows a currency other than the country's, the limits are converted by
        // formatMoney at 0 decimals so they compare in the typed currency. For example, maxMoney
        // 1000 with rate "20" and baseCurrency CNY becomes 50. This needs rate to be set.
        if (!getFixedCountry(RechargeForm.this) && !currencySpinner.getSelectedItem().toString().equals(currencyName)) {
            maxMoney = Integer.parseInt(formatMoney(maxMoney, 0));
            minMoney = Integer.parseInt(formatMoney(minMoney, 0));
        }
        // The two branches differ only in the currency name shown in the error. Going over the
        // maximum rewrites the field to the maximum, cursor at the end, which runs the money
        // watcher again with a value that passes.
        if (!getFixedCountry(RechargeForm.this) && !currencySpinner.getSelectedItem().toString().equals(currencyName)) {
            if (Integer.parseInt(moneyInput.getText().toString()) > maxMoney) {
                moneyInput.setError("最大充值金额不超过" + maxMoney + currencySpinner.getSelectedItem().toString());
                moneyInput.setText("" + maxMoney);
                moneyInput.setSelection(moneyInput.length());
                return false;
            }
            if (checkMin) {
                if (Integer.parseInt(moneyInput.getText().toString()) < minMoney) {
                    // The phone text is wrapped in commas before the search, so with noMinPhones
                    // ",812345678," only that exact number is exempt.
                    if (noMinPhones.contains("," + phoneInput.getText().toString() + ",")) {
                        return true;
                    }
                    moneyInput.setError("充值金额不能小于" + minMoney + currencySpinner.getSelectedItem().toString());
                    moneyInput.setText("" + minMoney);
                    moneyInput.setSelection(moneyInput.length());
                    return false;
                }
            }
        } else {
            if (Integer.parseInt(moneyInput.getText().toString()) > maxMoney) {
                moneyInput.setError("最大充值金额不超过" + maxMoney + currencyName);
                moneyInput.setText("" + maxMoney);
                moneyInput.setSelection(moneyInput.length());
                return false;
            }
            if (checkMin) {
                if (Integer.parseInt(moneyInput.getText().toString()) < minMoney) {
                    if (noMinPhones.contains("," + phoneInput.getText().toString() + ",")) {
                        return true;
                    }
                    moneyInput.setError("充值金额不能小于" + minMoney + currencyName);
                    moneyInput.setText("" + minMoney);
                    moneyInput.setSelection(moneyInput.length());
                    return false;
                }
            }
        }
        return true;
    }

    public Activity getActivity() {
        return activity;
    }

    public Button getRateButton() {
        return rateButton;
    }

    /**
     * "人民币" maps straight to CNY; any other name must be the currency of the selected country,
     * since the query joins both tables on it. Otherwise the result is null.
     */
    public String queryCurrencyCode(String currency) {
        if (currency.equals("人民币")) {
            return "CNY";
        }
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
            String sql = "select t1.code from currency t1,country t2 where t1.code=t2.currency and t1.currency=? and t2.country=?";
            cursor = db.rawQuery(sql, new String[]{currency, countrySpinner.getSelectedItem().toString()});
            while (cursor.moveToNext()) {
                return cursor.getString(0);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return null;
    }


    public String getCurrencyCode() {
        return currencyCode;
    }

    /**
     * Returns the first operator found with a prefix the phone starts with, or null. HashMap
     * iteration order is not defined, so when two operators share a matching prefix either may be
     * returned.
     */
    public String matchOperator(String solidPhone) {
        HashMap<String, String> hashMap = AppUtils.parseQueryToMap(countryMap);
        Iterator<String> iterator = hashMap.keySet().iterator();
        while (iterator.hasNext()) {
            String operator = iterator.next();
            String operatorInfo = hashMap.get(operator);
            // The pipe is escaped because split takes a regular expression.
            String[] list = operatorInfo.split("\\|");
            for (String s : list) {
                // An empty segment, such as the one from a leading "|", would match every number,
                // so it is skipped.
                if (s.equals("")) {
                    continue;
                }
                if (solidPhone.startsWith(s)) {
                    return operator;
                }
            }
        }
        return null;
    }

    /**
     * Converts a local-currency amount into the payment currency, and formatAmount is its inverse.
     * rate is the amount of currencyCode for one baseCurrency (as the bundle screen reads it), so
     * when currencyCode differs from baseCurrency the amount is divided by rate, otherwise
     * multiplied, then cut to the given decimals by DecimalMath.floorToScale. With rate "20" and
     * baseCurrency CNY, formatMoney(1000, 0) gives 50. rate must be non-null.
     */
    public String formatMoney(int inputAmount, int decimals) {
        String decimalMath;
        if (!currencyCode.equals(baseCurrency)) {
            decimalMath = DecimalMath.divide("" + inputAmount, rate);
        } else {
            decimalMath = DecimalMath.multiply("" + inputAmount, rate);
        }
        return DecimalMath.floorToScale(decimalMath, decimals);
    }

    public int getPrefixLength() {
        return prefixLength;
    }

    public String getCountryMap() {
        return countryMap;
    }

    /**
     * 0 when the country has no row or on error; the hint then reads 0 and limitPhoneLength
     * empties any input.
     */
    public static int queryPhoneLength(Activity activity, String country) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        try {
            db = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
            cursor = db.rawQuery("select phoneLength from country where country=?", new String[]{country});
            while (cursor.moveToNext()) {
                return cursor.getInt(0);
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return 0;
    }

    /**
     * Takes the first ussd in the shortcut table whose action is either balance label for the
     * given country code and operator; the break ends the loop, the finally block still closes
     * everything, and null means none found.
     */
    public static String queryBalanceUssd(Activity activity, String countryCode, String operatorName) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        String result = null;
        try {
            db = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
            String sql = "select ussd from shortcut where (action='查询余额' or action='查余额') and countryCode=? and operatorName=?";
            cursor = db.rawQuery(sql, new String[]{countryCode, operatorName});
            while (cursor.moveToNext()) {
                result = cursor.getString(0);
                break;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return result;
    }

    /**
     * Same lookup as queryBalanceUssd, but for the two number-lookup action labels.
     */
    public static String queryNumberUssd(Activity activity, String countryCode, String operatorName) {
        Cursor cursor = null;
        SQLiteDatabase db = null;
        String result = null;
        try {
            db = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
            String sql = "select ussd from shortcut where (action='查询号码' or action='查号码') and countryCode=? and operatorName=?";
            cursor = db.rawQuery(sql, new String[]{countryCode, operatorName});
            while (cursor.moveToNext()) {
                result = cursor.getString(0);
                break;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
        return result;
    }
}
