/*
 * Lets the user pick a country, load the data bundles offered there, and pay for one bundle to be
 * sent to a phone number. Choosing a country clicks the refresh button, which runs a
 * BundleLoadTask. That task fills the package-private fields `bundleMap`, `phoneLength`,
 * `currency`, `rate` and `lastUpdateTime`, and fills the bundle spinner. A pay button runs a chain
 * of checks on the number and the bundle data. Only after those checks does `createOrder` hand a
 * query string to a RechargePaymentTask. `onActivityCreated` wires every listener and builds the
 * request list adapter, and `refreshView` relies on that adapter being there.
 */
package app.recharge.bundle;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syrinia.rechargeapplication.MainActivity;
import com.syrinia.rechargeapplication.R;
import com.syrinia.rechargeapplication.recharge.ContactActivity;
import com.syrinia.rechargeapplication.vc.VcRechargeFragment;
import com.syrinia.rechargeapplication.wxapi.WXPayEntryActivity;

import app.helpers.AppUtils;
import app.helpers.BaseFragment;
import app.country.RechargeForm;
import app.contact.DialShortcutAdapter;
import app.recharge.request.PayHost;
import app.recharge.request.RechargeFragment;
import app.recharge.request.RechargePaymentTask;
import app.recharge.request.RequestAdapter;
import app.recharge.request.RequestStatusSyncThread;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Most fields are package-private because BundleLoadTask reads and writes them directly.
 */
public class BundleFragment extends BaseFragment implements PayHost {
    public EditText phoneInput;
    ListView bundleList;
    Button refreshButton;
    Spinner bundleSpinner;
    /**
     * Set to the load time in milliseconds by BundleLoadTask. `startRechargeFlow` loads the
     * bundles again once more than 86400000 ms (24 hours) have passed since then.
     */
    long lastUpdateTime;
    /**
     * Both come from the last bundle response. `rate` is kept as a string, goes into the amount
     * calculation and is sent unchanged with each order.
     */
    String currency;
    String rate;
    private Button wechatButton;
    private Button alipayButton;
    private ImageView contactIcon;
    private RequestAdapter bundleAdapter;
    TextView amountView;

    /**
     * Keyed by the spinner label built in BundleLoadTask (operator name, space, bundle name,
     * remark). Each value holds that bundle's fields. A second bundle with the same label
     * overwrites the first.
     */
    HashMap<String, HashMap<String, String>> bundleMap;
    public Spinner countrySpinner;
    /**
     * Required exact length of the phone number. It starts from local country data and is replaced
     * by the server value after each load.
     */
    int phoneLength;
    /**
     * Country selected first when the country spinner is filled.
     */
    public String preselectedCountry;

    public BundleFragment() {
    }

    /**
     * Prefix lists shorter than two characters accept every number.
     */
    private static boolean matchesPrefixes(String phone, String prefixString) {
        if (prefixString.length() < 2) return true;
        // Splits on a literal pipe and skips empty pieces. An empty piece would match every phone
        // through `startsWith`, so skipping it keeps a list such as "|138" from accepting
        // everything. Example: phone "13912345678" with "138|139" fails "138", matches "139" and
        // returns true.
        for (String p : prefixString.split("\\|")) {
            if (p.equals("")) continue;
            if (phone.startsWith(p)) return true;
        }
        return false;
    }

    /**
     * Disables and spins the refresh button until BundleLoadTask's `onPostExecute` turns it back
     * on. The task gets the country code, the fixed "CNY", and the selected country's currency as
     * params 0 to 2.
     */
    private void refreshBundles() {
        refreshButton.setVisibility(View.VISIBLE);
        refreshButton.setClickable(false);
        refreshButton.setEnabled(false);
        RechargeForm.startSpin(refreshButton);
        String countryCode = RechargeForm.queryCode(activity, this.countrySpinner.getSelectedItem().toString());
        String tmpCurrency = RechargeForm.queryCurrencyOfCountry(activity, this.countrySpinner.getSelectedItem().toString());
        new BundleLoadTask(this).execute(countryCode, "CNY", tmpCurrency);
    }

    /**
     * Show / hide the airtime callout TextView depending on VC value.
     */
    public static void bindAirtimeView(final Activity activity, TextView airtimeView, final String countrySpinnerValue) {
        // The callout is shown only when `queryVc` is not 1. Tapping it saves the country and
        // recharge type "0" as preferences before switching to the phone bill tab.
        if (RechargeForm.queryVc(activity, countrySpinnerValue) != 1) {
            airtimeView.setVisibility(View.VISIBLE);
            airtimeView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    RechargeFragment rechargeFragment = new RechargeFragment();
                    AppUtils.putPreference(activity, "country", countrySpinnerValue);
                    AppUtils.putPreference(activity, "rechargeType", "0");
                    ((MainActivity) activity).showPhoneBillTab(rechargeFragment);

                }
            });
        } else {
            airtimeView.setVisibility(View.GONE);
        }
    }

    /**
     * Saves the bundle id, country and phone as preferences so `restoreSelectedBundle` can
     * reselect them later. It stores the progress dialog in `AppUtils.progressDialog`, then sends
     * all bundle fields plus order data to the payment task.
     */
    private void createOrder(String way) {
        HashMap<String, String> selectedBundle = bundleMap.get(bundleSpinner.getSelectedItem().toString());
        AppUtils.putPreference(activity, "bundleId", selectedBundle.get("bundleId"));
        AppUtils.putPreference(activity, "country", this.countrySpinner.getSelectedItem().toString());
        AppUtils.putPreference(activity, "phone", phoneInput.getText().toString());
        // Clears the static batch flag on the payment entry activity before a single order starts.
        WXPayEntryActivity.isBatch = false;
        AppUtils.progressDialog = ProgressDialog.show(activity, "", "正在生成订单中...", true, false);
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.putAll(selectedBundle);
        paramsMap.put("way", way);
        paramsMap.put("currency", RechargeForm.queryCurrencyOfCountry(activity, this.countrySpinner.getSelectedItem().toString()));
        paramsMap.put("rate", rate);
        paramsMap.put("client", "android");
        String countryCode = RechargeForm.queryCode(activity, this.countrySpinner.getSelectedItem().toString());
        paramsMap.put("country", countryCode);
        // The amount sent is the bundle's credit, so a bundle with credit "500" goes out with
        // money "500".
        paramsMap.put("money", paramsMap.get("credit"));
        paramsMap.put("phone", phoneInput.getText().toString());
        new RechargePaymentTask(this).execute(countryCode, "request", AppUtils.buildQuery(paramsMap));
    }

    /**
     * Linear search over `bundleMap`. It returns the label of the first entry whose `bundleId`
     * matches, or null if none does. HashMap order decides which label wins when ids repeat.
     */
    private String findBundleNameById(String bundleId) {
        Set<Map.Entry<String, HashMap<String, String>>> entrySet = bundleMap.entrySet();
        for (Map.Entry<String, HashMap<String, String>> entry : entrySet) {
            HashMap<String, String> bundle = entry.getValue();
            if (bundle.get("bundleId").equals(bundleId)) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Checks run in this order: list loaded, data fresh, length exact, prefix match, number not
     * hidden. A number with a pending request is ordered at once. Any other number gets a
     * confirmation dialog first. Every failing check falls through to the single message dialog at
     * the end.
     */
    private void startRechargeFlow(final String way) {
        Activity activityToAlert;
        String messageToAlert;
        // Null until a load succeeds, and again while a new BundleLoadTask has emptied the
        // spinner.
        if (bundleSpinner.getSelectedItem() == null) {
            messageToAlert = "请刷新获得流量包列表";
            activityToAlert = activity;
        } else if (System.currentTimeMillis() - lastUpdateTime > 86400000L) {
            // Bundle data older than one day is fetched again first.
            refreshButton.performClick();
            messageToAlert = "流量信息已超期，已重新获取";
            activityToAlert = activity;
        } else if (phoneInput.getText().length() != phoneLength) {
            activityToAlert = activity;
            messageToAlert = "请输入" + phoneLength + "位手机号码";
        } else {
            final HashMap<String, String> bundle = bundleMap.get(bundleSpinner.getSelectedItem().toString());
            if (!matchesPrefixes(phoneInput.getText().toString(), bundle.get("prefixes"))) {
                messageToAlert = phoneInput.getText().toString() + "不是" + bundle.get("operatorName") + "号码";
                activityToAlert = activity;
            } else if (RechargeFragment.isHiddenNumber(activity, phoneInput.getText().toString())) {
                messageToAlert = "此号码已经在联系列表里隐藏，要想重新给它充值需要先解除隐藏";
                activityToAlert = activity;
            } else if (RechargeFragment.hasPendingRequest(activity, phoneInput.getText().toString(), RechargeForm.queryCode(getContext(), this.countrySpinner.getSelectedItem().toString()))) {
                createOrder(way);
                return;
            } else {
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
                // A non-null result is a similar, previously recharged number, and it is shown in
                // the title as a warning. Null gives the generic warning instead.
                String phoneNumber = RechargeFragment.findMatchingPhone(activity, phoneInput.getText().toString(), RechargeForm.queryCode(getContext(), this.countrySpinner.getSelectedItem().toString()));
                if (phoneNumber == null) {
                    alertDialog.setTitle("成功充给错误的号码无法退款！！！")
                            .setMessage(phoneInput.getText().toString() + RechargeFragment.getRemark(activity, phoneInput.getText().toString()) + "\n" + bundleSpinner.getSelectedItem().toString() + "\n\n不要轻信手写号码\n此APP没有撤销流量权限");
                } else {
                    alertDialog.setTitle("新输入号码与已充值成功的"
                            + phoneNumber
                            + "极为相似!")
                            .setMessage("新输入号码："
                                    + phoneInput.getText().toString() + RechargeFragment.getRemark(activity, phoneInput.getText().toString()) + "\n" + bundleSpinner.getSelectedItem().toString() + "\n\n此APP没有撤销流量权限\n成功充给错误的号码无法退款！！！");

                }
                // A null listener means Cancel only dismisses the dialog.
                alertDialog.setNegativeButton("取消", null);
                alertDialog
                        .setPositiveButton("号码正确",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        createOrder(way);

                                    }
                                });
                // The neutral button is added only when a USSD code exists for this country and
                // operator. It lets the user dial or copy the code to look up their own number.
                final String localNumber = RechargeForm.queryNumberUssd(activity, RechargeForm.queryCode(activity, this.countrySpinner.getSelectedItem().toString()), bundle.get("operatorName"));
                if (localNumber != null) {
                    alertDialog
                            .setNeutralButton("查本机号码",
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            DialShortcutAdapter.dialOrCopy(activity, localNumber);
                                        }
                                    });
                }
                alertDialog.show();
                // Returns so the message dialog below is not shown on top of the confirmation.
                return;
            }
        }
        // Reached only from the failed checks above. Each of them sets both the activity and the
        // message.
        AppUtils.showMessageDialog(activityToAlert, "", messageToAlert);
    }

    @Override
    public void refreshView() {
        // Reloads the request list from its source and redraws it. `onResume` calls it, which
        // works because `onActivityCreated` has already built the adapter.
        bundleAdapter.loadRequests();
        bundleAdapter.notifyDataSetChanged();
    }

    public Activity getHostActivity() {
        return activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are looked up here rather than in `onCreateView`, using `getView()`, which is set
        // by the time this callback runs.
        countrySpinner = getView().findViewById(R.id.country);
        phoneInput = getView().findViewById(R.id.phone);
        bundleSpinner = getView().findViewById(R.id.bundles);
        amountView = getView().findViewById(R.id.textView_amount);
        refreshButton = getView().findViewById(R.id.refresh);
        alipayButton = getView().findViewById(R.id.button_alipay);
        wechatButton = getView().findViewById(R.id.button_wechat);
        bundleList = getView().findViewById(R.id.listView_bundles);
        contactIcon = getView().findViewById(R.id.contact);
        contactIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ContactActivity.class);
                intent.putExtra("isBatch", "0");
                intent.putExtra("countryCode", RechargeForm.queryCode(activity, countrySpinner.getSelectedItem().toString()));
                activity.startActivity(intent);
            }
        });
        // The spinner is filled and the preselected country chosen before the selection listener
        // is attached.
        RechargeForm.fillCountrySpinner(this.countrySpinner, activity, R.layout.spinner_country_recharge, false);
        VcRechargeFragment.setCountrySelection(activity, preselectedCountry, countrySpinner);
        this.countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // For a country without bundles, this saves the country, clears the saved phone,
                // and switches to the phone bill or recharge card tab depending on
                // `updateRechargeType`. It returns without loading anything.
                if (!RechargeForm.isBundleAvailable(activity, countrySpinner.getSelectedItem().toString())) {
                    AppUtils.putPreference(activity, "country", countrySpinner.getSelectedItem().toString());
                    AppUtils.putPreference(activity, "phone", "");
                    if (RechargeForm.updateRechargeType(activity, countrySpinner.getSelectedItem().toString()) != 1) {
                        ((MainActivity) activity).showPhoneBillTab(new RechargeFragment());
                    } else {
                        ((MainActivity) activity).showRechargeCardTab(new VcRechargeFragment());
                    }

                    return;
                }
                // Clicking refresh runs `refreshBundles` for the new country. The icon, airtime
                // and voucher views are then updated for it, and the old number is cleared.
                refreshButton.performClick();
                RechargeForm.updateContactIcon(activity, contactIcon, countrySpinner.getSelectedItem().toString());
                bindAirtimeView(activity, getView().findViewById(R.id.airtime), countrySpinner.getSelectedItem().toString());
                RechargeForm.showVc(activity, getView().findViewById(R.id.vc), countrySpinner.getSelectedItem().toString());
                phoneInput.setText("");
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        refreshButton = getView().findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refreshBundles();
            }
        });
        // Both pay buttons share one flow and differ only in the way string passed to the order.
        wechatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRechargeFlow("wechat");
            }
        });
        alipayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startRechargeFlow("alipay");
            }
        });
        // Starts a RequestStatusSyncThread with this fragment as its host.
        new RequestStatusSyncThread(this).start();
        // Taken from local country data until a bundle response replaces it.
        phoneLength = RechargeForm.queryPhoneLength(activity, countrySpinner.getSelectedItem().toString());
        phoneInput.setHint(phoneLength + "位手机号码");
        phoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // After limiting the length, the list is filtered only when a bundle is selected
                // and the number is complete. Filtering is also skipped if the selected bundle
                // already matches the number.
                RechargeForm.limitPhoneLength(activity, phoneInput, s, phoneLength, countrySpinner.getSelectedItem().toString());
                if (bundleSpinner.getSelectedItem() == null) return;
                if (s.toString().length() == phoneLength) {
                    String phone = phoneInput.getText().toString();
                    HashMap<String, String> bundle = bundleMap.get(bundleSpinner.getSelectedItem().toString());
                    String prefixString = bundle.get("prefixes");
                    if (matchesPrefixes(phone, prefixString)) return;
                    // Offer only the bundles whose operator prefixes match the entered number.
                    ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(activity, R.layout.spinner_country_recharge);
                    Set<String> bundleNames = bundleMap.keySet();
                    for (String bundleName : bundleNames) {
                        bundle = bundleMap.get(bundleName);
                        if (matchesPrefixes(phoneInput.getText().toString(), bundle.get("prefixes"))) {
                            arrayAdapter.add(bundleName);
                        }
                    }
                    // If no bundle fits, the user is told and the current spinner list stays as it
                    // was.
                    if (arrayAdapter.getCount() == 0) {
                        AppUtils.showMessageDialog(activity, "", "这个号码没有对应的流量套餐");
                        return;
                    }
                    arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    bundleSpinner.setAdapter(arrayAdapter);
                    // Tries to reselect the bundle id saved by the last order within the new list.
                    restoreSelectedBundle();
                }
            }
        });
        // Built last, after the views and listeners. `refreshView` uses it from `onResume`, which
        // runs after this callback.
        bundleAdapter = new RequestAdapter(this, null);
        bundleList.setAdapter(bundleAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_bundle, container, false);
        // Pads the top layout to the status bar height.
        LinearLayout topLayout = fragmentView.findViewById(R.id.top);
        AppUtils.setLayoutToStatusBarHeight(this.getContext(), topLayout);
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshView();
    }

    void restoreSelectedBundle() {
        String selectedBundleId = AppUtils.getPreference(activity, "bundleId");
        // An empty preference means no bundle has been saved. A saved id that no longer appears in
        // `bundleMap` leaves the selection unchanged.
        if (!selectedBundleId.equals("")) {
            String bundleName = findBundleNameById(selectedBundleId);
            if (bundleName != null) {
                AppUtils.selectSpinnerItem(this.bundleSpinner, bundleName, false);
            }
        }
    }
}
