/*
 * Holds the batch list view, builds a fresh BatchHistoryAdapter each time its activity is created,
 * and wires the back and add buttons to the recharge and new-batch tabs.
 */
package app.country;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import app.helpers.AppUtils;
import app.helpers.BaseFragment;
import app.recharge.request.RechargeFragment;

import com.syrinia.rechargeapplication.MainActivity;
import com.syrinia.rechargeapplication.R;

/**
 * Batch history tab: one row per batch (BatchHistoryAdapter). batchId is set after a cash batch, whose
 * statuses are then fetched at once.
 */
public class BatchHistoryFragment extends BaseFragment {
    /**
     * Set in onActivityCreated; BatchHistoryAdapter.refresh sets its adapter on it.
     */
    public ListView listView;
    /**
     * Set by whoever shows this fragment before it is created; only read in onActivityCreated.
     */
    public String batchId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_batch, container, false);
        AppUtils.setLayoutToStatusBarHeight(getContext(), view.findViewById(R.id.top));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Must be found before the adapter is built, since refresh sets the adapter on this field.
        listView = getView().findViewById(R.id.listView_batch);
        // Shows the batches as stored now; a batchId fetch below rebuilds the list once new
        // statuses arrive.
        new BatchHistoryAdapter(this).refresh();

        getView().findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) activity).showPhoneBillTab(new RechargeFragment());
            }
        });
        getView().findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) activity).showBatchPhoneTab(new BatchFragment());
            }
        });

        if (batchId != null) {
            // listOnly true makes the task reload this fragment's list instead of opening a batch
            // screen.
            AppUtils.progressDialog = ProgressDialog.show(activity, "", "正在获取该批量充值状态...", true, true);
            new BatchStatusRefreshTask(activity, this, batchId, true).execute();
        }
    }
}
