/*
 * Shows dial shortcuts for the country picked in a spinner and keeps a local shortcut table in
 * step with a server. Each selection builds a fresh adapter over the shared rows list and first
 * shows what the database already holds. It then fetches the country's shortcuts, either through
 * ServiceRequest or on a worker thread, depending on queryVc. saveShortcuts writes the response
 * into the shortcut table and then reloads the list on the UI thread.
 */
package app.contact;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.syrinia.rechargeapplication.R;
import com.syrinia.rechargeapplication.map.ServiceCallback;
import com.syrinia.rechargeapplication.map.ServiceRequest;

import app.country.RechargeForm;
import app.helpers.AppUtils;
import app.helpers.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class DialFragment extends BaseFragment {
    /**
     * Replaced on every spinner selection; saveShortcuts refreshes whichever adapter is current at
     * that moment.
     */
    public DialShortcutAdapter adapter;
    public RechargeForm countrySelector;
    ListView dialList;
    /**
     * One list shared by RechargeForm and each adapter; the adapter clears and refills it on
     * refresh.
     */
    ArrayList<HashMap<String, String>> rows;

    private void saveShortcuts(HashMap<String, String> map) {
        SQLiteDatabase db = null;
        try {
            db = activity.openOrCreateDatabase("recharge.db", Activity.MODE_PRIVATE, null);

            int i = 0;
            // Indexed keys are read from 0 upward, and the loop stops at the first missing
            // countryCode_i; for example, keys for 0 and 1 give two inserts. An empty map changes
            // nothing.
            while (map.get("countryCode_" + i) != null) {
                if (i == 0) {
                    // Old rows for the country are deleted once, just before the first insert, so
                    // a response without entries keeps the cached shortcuts.
                    db.execSQL("delete from shortcut where countryCode=?", new Object[]{map.get("countryCode_0")});
                }
                db.execSQL("insert into shortcut VALUES (?,?,?,?)", new Object[]{map.get("countryCode_" + i), map.get("operatorName_" + i), map.get("action_" + i), map.get("ussd_" + i)});
                i++;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null)
                db.close();
        }

        // This method can be reached from the worker thread started in onItemSelected, so the list
        // refresh is posted to the UI thread.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                adapter.refresh();
            }
        });
    }

    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        rows = new ArrayList<>();
        countrySelector = new RechargeForm(activity, Boolean.FALSE, getView(), false, rows);

        countrySelector.countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                adapter = new DialShortcutAdapter(DialFragment.this, rows);

                // dialList must be set before refresh, because refresh calls setAdapter on it.
                dialList = getView().findViewById(R.id.listView_dials);
                adapter.refresh();

                final String countryCode = RechargeForm.queryCode(activity, countrySelector.countrySpinner.getSelectedItem().toString());

                // A nonzero value from queryVc sends the request through ServiceRequest to path
                // vc; zero posts an encrypted request from a background thread instead.
                if (RechargeForm.queryVc(activity, countrySelector.countrySpinner.getSelectedItem().toString()) != 0) {
                    HashMap params = new HashMap();
                    params.put("t", "shortcut");
                    params.put("countryCode", countryCode);
                    ServiceRequest request = new ServiceRequest(params);
                    request.path = "vc";
                    request.send(activity, new ServiceCallback() {
                        @Override
                        public void onResponse(String content) {
                            HashMap map = AppUtils.parseQueryToMap(content);
                            saveShortcuts(map);
                        }
                    });
                } else {
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            String paramJson = AppUtils.buildQueryFromPairs("countryCode", countryCode);

                            String jsonText = AppUtils.queryCountryUrl(activity, countryCode);
                            jsonText = AppUtils.handleResponse(null, AppUtils.postEncryptedRequest(jsonText, "shortcut", paramJson), activity);
                            // A null or empty reply leaves the stored shortcuts untouched.
                            if (jsonText != null && !jsonText.equals("")) {
                                HashMap map = AppUtils.parseQueryToMap(jsonText);
                                saveShortcuts(map);
                            }
                        }
                    }).start();
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_dial, container, false);
        AppUtils.setLayoutToStatusBarHeight(getContext(), view.findViewById(R.id.top));
        return view;
    }

}
