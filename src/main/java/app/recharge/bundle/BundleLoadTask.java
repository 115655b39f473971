/*
 * Fetches a country's data bundles for BundleFragment and writes the result straight into the
 * fragment's fields and spinner. The constructor runs on the calling thread and clears the old
 * bundle state. `doInBackground` posts the request, and `onPostExecute` parses a query-string
 * response whose bundles use numbered keys.
 */
package app.recharge.bundle;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.syrinia.rechargeapplication.R;

import app.helpers.AppUtils;
import app.helpers.DecimalMath;

import app.country.RechargeForm;

import java.util.HashMap;

import app.recharge.request.RateRefreshThread;

/**
 * Keeps a direct reference to the fragment so `onPostExecute` can update its views. The static
 * field leak lint warning is suppressed for this reason.
 */
@SuppressLint("StaticFieldLeak")
public class BundleLoadTask extends AsyncTask<String, Integer, String> {
    private BundleFragment fragment;

    public BundleLoadTask(BundleFragment fragment) {
        this.fragment = fragment;
        // bundleMap is replaced and the spinner emptied as soon as the task is built, so bundles
        // of a previous country never mix with the new ones and no listed entry lacks its bundle.
        this.fragment.bundleMap = new HashMap<>();
        this.fragment.bundleSpinner.setAdapter(null);
    }

    @Override
    protected String doInBackground(String... params) {
        // Params 0 to 2 are the country code and two currencies, sent as countryCode, currency1
        // and currency2. The country code also selects the URL.
        String parameterString = AppUtils.buildQueryFromPairs("countryCode", params[0], "currency1", params[1], "currency2", params[2]);
        return AppUtils.postEncryptedRequest(AppUtils.queryCountryUrl(fragment.activity, params[0]), "getBundles", parameterString);
    }

    @Override
    protected void onPostExecute(String result) {
        // The refresh button is turned back on before the response is checked, so a failed load
        // can be retried.
        fragment.refreshButton.setClickable(true);
        fragment.refreshButton.setEnabled(true);
        fragment.refreshButton.clearAnimation();
        // `handleResponse` returns null when the response is not usable, and the fragment then
        // keeps its emptied state.
        result = AppUtils.handleResponse(AppUtils.progressDialog, result, fragment.activity);
        if (result == null) return;
        HashMap<String, String> bundleResultMap = AppUtils.parseQueryToMap(result);
        // Ignore responses for a country that is no longer selected.
        if (!RechargeForm.queryCountryByCode(fragment.activity, bundleResultMap.get("countryCode")).equals(fragment.countrySpinner.getSelectedItem().toString())) {
            return;
        }
        // The server's phone length replaces the local one, updates the hint, and is stored for
        // the country through RateRefreshThread.
        fragment.phoneLength = Integer.parseInt(bundleResultMap.get("phoneLength"));
        fragment.phoneInput.setHint(fragment.phoneLength + "位手机号码");
        RateRefreshThread.updatePhoneLength(fragment.activity, bundleResultMap.get("countryCode"), ""+fragment.phoneLength);
        fragment.currency = bundleResultMap.get("currency1");
        fragment.rate = bundleResultMap.get("rate");
        fragment.lastUpdateTime = System.currentTimeMillis();
        // After a successful load the refresh button is hidden. Only stale data in
        // `startRechargeFlow` or an empty list clicks or shows it again.
        fragment.refreshButton.setVisibility(View.GONE);
        ArrayAdapter<String> arrayAdapter = new ArrayAdapter<>(fragment.activity, R.layout.spinner_country_recharge);
        // Reads bundleId1, bundleId2 and so on, and stops at the first missing index. If bundleId3
        // is absent, only two bundles load, even when bundleId4 exists.
        for (int i = 1; bundleResultMap.get("bundleId" + i) != null; i++) {
            HashMap<String, String> tmpResultMap = new HashMap<>();
            tmpResultMap.put("bundleId", bundleResultMap.get("bundleId"+i));
            tmpResultMap.put("bundleName", bundleResultMap.get("bundleName"+i));
            tmpResultMap.put("credit", bundleResultMap.get("credit"+i));
            tmpResultMap.put("remark", bundleResultMap.get("remark"+i));
            tmpResultMap.put("operatorName", bundleResultMap.get("operatorName"+i));
            tmpResultMap.put("prefixes", bundleResultMap.get("prefixes"+i));
            // The label is the spinner text and the `bundleMap` key. The remark is appended with
            // no space, and is left out when it is null. Operator "A" with bundle "1GB" and no
            // remark gives "A 1GB".
            String bundleName = tmpResultMap.get("operatorName") + " " + tmpResultMap.get("bundleName") + (tmpResultMap.get("remark") == null ? "" : tmpResultMap.get("remark"));
            fragment.bundleMap.put(bundleName, tmpResultMap);
            arrayAdapter.add(bundleName);
        }
        arrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fragment.bundleSpinner.setAdapter(arrayAdapter);
        // Reselects the previously ordered bundle if it is in the new list.
        fragment.restoreSelectedBundle();
        fragment.bundleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                String credit = fragment.bundleMap.get(fragment.bundleSpinner.getSelectedItem().toString()).get("credit");
                // Shown on each selection: when currency1 is "CNY" the credit is divided by the
                // rate, otherwise it is multiplied by it.
                if (fragment.currency.equals("CNY")) {
                    fragment.amountView.setText("应付金额:" + DecimalMath.divide(credit, fragment.rate) + "¥");
                } else {
                    fragment.amountView.setText("应付金额:" + DecimalMath.multiply(credit, fragment.rate) + "¥");
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // With no bundleId1 the list is empty. The user is told, and the refresh button hidden
        // above is shown and enabled again.
        if (bundleResultMap.get("bundleId1") == null) {
            AppUtils.showMessageDialog(fragment.getContext(), "", "当前国家暂时没有可充值的流量包");
            fragment.refreshButton.setVisibility(View.VISIBLE);
            fragment.refreshButton.setClickable(true);
            fragment.refreshButton.setEnabled(true);
        }
    }
}
