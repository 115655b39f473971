/*
 * Shows the recharge requests of one batch, identified by the batchId intent extra, in a list
 * backed by RequestAdapter. As a PayHost it exposes itself as an activity and lets other
 * components ask it to reload the list. The refresh button shows a progress dialog and starts a
 * BatchStatusRefreshTask for the batch. The invoice button opens InvoiceActivity only when the
 * batch yields operator summaries.
 */
package com.syrinia.rechargeapplication.batch;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syrinia.rechargeapplication.R;
import com.syrinia.rechargeapplication.invoice.InvoiceActivity;

import app.helpers.AppUtils;
import app.recharge.request.PayHost;
import app.recharge.request.RequestAdapter;
import app.country.BatchStatusRefreshTask;

public class ViewBatchActivity extends AppCompatActivity implements PayHost {
    private String batchId;
    private ListView listView;
    private ImageView backButton, refreshButton;
    private RequestAdapter adapter;
    private TextView invoiceButton;

    @Override
    public void refreshView() {
        adapter.loadRequests();
        adapter.notifyDataSetChanged();
    }

    @Override
    public Activity getActivity() {
        return this;
    }

    public ListView getListView() {
        return this.listView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_batch);
        AppUtils.setTransparentStatusBar(this);
        listView = findViewById(R.id.list_recharge);
        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        invoiceButton = findViewById(R.id.invoice);
        invoiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // When the batch has no operator summaries, a message is shown instead of opening
                // the invoice screen.
                if (InvoiceActivity.queryOperatorSummaries(ViewBatchActivity.this, batchId).size() == 0) {
                    AppUtils.showMessageDialog(ViewBatchActivity.this, "", "没有发票模板或者账单未成功");
                } else {
                    Intent intent = new Intent(ViewBatchActivity.this, InvoiceActivity.class);
                    intent.putExtra("batchId", batchId);
                    startActivity(intent);
                }
            }
        });
        refreshButton = findViewById(R.id.refresh);
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The dialog is stored in the static AppUtils.progressDialog field rather than a
                // local variable, and the user can cancel it.
                AppUtils.progressDialog = ProgressDialog.show(ViewBatchActivity.this, "", "正在刷新该批量充值状态...", true, true);
                new BatchStatusRefreshTask(ViewBatchActivity.this, null, batchId, false).execute();
            }
        });
        Intent intent = getIntent();
        // batchId is read after the click listeners are set up, which is fine because they read
        // the field only when clicked. The adapter receives it next and loads that batch's
        // requests.
        batchId = intent.getStringExtra("batchId");
        adapter = new RequestAdapter(this, batchId);
        getListView().setAdapter(adapter);
    }
}
