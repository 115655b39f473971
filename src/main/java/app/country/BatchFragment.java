/*
 * Lets the user assemble a list of phone and amount rows and submit them as one batch recharge
 * order. Rows enter the shared batchItems list in one of three ways: by the add button, by a
 * background BatchFileImporter, or from the local recharge.db request table when batchId is set
 * before onActivityCreated runs. The same list instance is held by RechargeForm, which totals it,
 * and by BatchListAdapter, which draws it, so changes are followed by updateAmountText, refresh,
 * or both. Each pay button sets form.payMethod and calls confirmAndSubmit, which runs
 * validateBatch and then submitOrder, and submitOrder sends an addBatch request through
 * PaymentTask.
 */
package app.country;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import app.helpers.AppUtils;
import app.helpers.BaseFragment;
import app.recharge.request.RateRefreshThread;
import app.recharge.request.RechargeFragment;

import com.syrinia.rechargeapplication.MainActivity;
import com.syrinia.rechargeapplication.R;
import com.syrinia.rechargeapplication.recharge.ContactActivity;
import com.syrinia.rechargeapplication.wxapi.WXPayEntryActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class BatchFragment extends BaseFragment {
    public RechargeForm form;
    public BatchListAdapter adapter;
    /**
     * Each row maps "phone" and "money", and may also hold "remark" and "errors". This list is
     * created once in onActivityCreated and shared by reference with the form and the adapter, so
     * it must be mutated in place and never replaced.
     */
    public ArrayList<HashMap<String, String>> batchItems;

    private ProgressDialog progressDialog;
    /**
     * Holds the cash-payment password only after the dialog accepts at least six characters. It is
     * null on every other path, and submitOrder adds credentials only when it is non-null.
     */
    private String password;

    /**
     * Package-visible so it can be set before the fragment is attached. When it is non-null,
     * onActivityCreated appends that batch's saved rows.
     */
    String batchId;

    /**
     * Sets the static isBatch flag and stores the progress dialog in AppUtils so code outside this
     * class can see that a batch payment is running. It then flattens the rows into numbered
     * parameters, and any exception is only printed.
     */
    private void submitOrder() {
        WXPayEntryActivity.isBatch = true;
        AppUtils.progressDialog = ProgressDialog.show(activity, "", "正在生成订单中...", true, false);
        try {
            AsyncTask<String, Integer, String> task = new PaymentTask(this);
            HashMap<String, String> params = new HashMap<>();
            params.put("currency", form.currencyCode);
            params.put("country", RechargeForm.queryCode(activity, form.countrySpinner.getSelectedItem().toString()));
            params.put("rate", form.rate);
            params.put("way", form.payMethod);
            params.put("client", "android");
            params.put("count", batchItems.size() + "");

            if (password != null) {
                // The password is sent as an upper-case MD5 hex digest together with the device
                // id.
                params.put("devicePWD", AppUtils.md5HexOfString(password).toUpperCase());
                params.put("deviceId", RateRefreshThread.getDeviceId(activity));
            }
            // Row numbers start at 1. For example, rows (A, 10) and (B, 20) produce phone_1=A,
            // money_1=10, phone_2=B, money_2=20, count=2 and amount=30. parseInt does not throw
            // here because validateBatch has already checked every money value.
            int index = 1, amount = 0;
            for (HashMap<String, String> item : batchItems) {
                params.put("phone_" + index, item.get("phone"));
                params.put("money_" + index, item.get("money"));
                amount += Integer.parseInt(item.get("money"));
                index++;
            }
            params.put("amount", amount + "");
            task.execute(new String[] { params.get("country"), "addBatch", AppUtils.buildQuery(params) });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs the import on a plain thread so the UI thread is not blocked. The importer receives the
     * shared list and the progress dialog, so it can fill the list and update the dialog.
     */
    private void sendBatchInBackground() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                BatchFileImporter importer = new BatchFileImporter(BatchFragment.this,
                        batchItems, progressDialog);
                importer.upload();
            }
        }).start();
    }

    /**
     * Returns "" when no row has errors. Otherwise it returns a message listing the 1-based row
     * numbers. For example, errors on rows 2 and 5 build "2,5,", the trailing comma is dropped,
     * and the result is wrapped in the message text.
     */
    private String buildErrorSummary() {
        int index = 1;
        String allErrors = "";

        for (HashMap<String, String> item : batchItems) {
            if (item.get("errors") != null && !item.get("errors").equals("")) {
                allErrors += index + ",";
            }
            index++;
        }
        if (allErrors.length() > 1) {
            allErrors = "第" + allErrors.substring(0, allErrors.length() - 1) + "行有错误";
        }

        return allErrors;
    }

    /**
     * A new horizontal progress dialog is built on every call. When rows already exist, the user
     * must confirm before they are cleared. Cancelling leaves the list untouched and starts no
     * import.
     */
    private void importBatchFile() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setTitle("");
        progressDialog.setMessage("下载批量txt文件中");

        if (batchItems.size() > 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("操作确认").setMessage("重新获取会清除列表里的数据")
                .setCancelable(false).setNegativeButton("取消", null);
            builder.setPositiveButton("继续", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The list is cleared and the total recomputed before the import starts, so
                    // imported rows replace the old ones instead of being added to them.
                    batchItems.clear();
                    form.updateAmountText();
                    progressDialog.show();
                    sendBatchInBackground();
                }
            });
            builder.show();

        } else {
            progressDialog.show();
            sendBatchInBackground();
        }
    }

    /**
     * Does nothing when validation fails. The phone input and the selected country are saved to
     * preferences before payment starts.
     */
    private void confirmAndSubmit() {
        if (!validateBatch()) {
            return;
        }

        AppUtils.putPreference(activity, "phone", form.phoneInput.getText().toString());
        AppUtils.putPreference(activity, "country", form.countrySpinner.getSelectedItem().toString());

        // Only cash payment asks for a password. The other methods clear any earlier password so
        // it is not sent with them.
        if (form.payMethod.equals("cash")) {
            final EditText passwordInput = new EditText(activity);
            passwordInput.setFocusable(true);
            passwordInput.setSingleLine();
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT |
                    InputType.TYPE_TEXT_VARIATION_PASSWORD);
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setTitle("请输入密码:").setView(passwordInput).setNegativeButton("取消", null);
            builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    password = passwordInput.getText().toString();
                    // A short password is reset to null, so no rejected value stays in the field.
                    if (password.length() < 6) {
                        AppUtils.showMessageDialog(activity, "", "密码至少是6位");
                        password = null;
                    } else {
                        submitOrder();
                    }
                }
            });
            builder.show();
        } else {
            password = null;
            submitOrder();
        }
    }

    /**
     * Appends the rows, and does not clear the list first. A query or open error is only printed,
     * and the rows read before the error remain. Both the cursor and the database are closed in
     * every case.
     */
    private void loadBatchFromDb(String batchId) {
        String sql;
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
            sql = "select phone,money,remark from request where batchId=?";
            cursor = db.rawQuery(sql, new String[] { batchId });

            while (cursor.moveToNext()) {
                HashMap<String, String> item = new HashMap<>();
                item.put("phone", cursor.getString(0));
                item.put("money", cursor.getString(1));
                item.put("remark", cursor.getString(2));
                batchItems.add(item);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * The checks run in order, and the first failure shows a message and returns false. The order
     * is row count, rate presence, rate age, per-row validation, and then balance.
     */
    private boolean validateBatch() {
        // The row count must be between 2 and 100 inclusive, so a single row is refused.
        if (batchItems.size() < 2 || batchItems.size() > 100) {
            AppUtils.showMessageDialog(activity, "", "一次批量充值数在2和100之间");
            return false;
        }

        // The "*.**" placeholder means no rate is loaded yet. Clicking rateButton starts a fetch,
        // and the first two characters of the amount text name the currency in the message.
        if (form.amountView.getText().toString().contains("*.**")) {
            form.rateButton.performClick();
            AppUtils.showMessageDialog(activity, "", "还未获得" + form.amountView.getText().toString().substring(0, 2) + "值，请稍候");
            return false;
        }

        String amountText = form.amountView.getText().toString();
        // The currency code is the text before the first colon. For example, "XX:12.34" gives
        // "XX".
        String currencyCode = amountText.substring(0, amountText.indexOf(":"));
        // 24*3600*1000 is 86,400,000 ms, which fits in an int. A rate older than one day is reset
        // to the placeholder and fetched again.
        if (System.currentTimeMillis() - form.timestamp > 24*3600*1000) {
            form.amountView.setText(currencyCode + ":*.**");
            form.rateButton.performClick();
            AppUtils.showMessageDialog(activity, "", currencyCode + "已超期，已重新获取");
            return false;
        }

        boolean hasError = false;
        for (HashMap<String, String> item : batchItems) {
            // Old errors are cleared first because validatePhoneAndMoney writes "errors" only when
            // it finds a problem. Without this, a row that has since been fixed would still be
            // counted by buildErrorSummary.
            item.put("errors", null);
            String errors = BatchListAdapter.validatePhoneAndMoney(activity, item, form);
            if (errors.length() > 0) {
                hasError = true;
            }
        }
        // The list is redrawn only when something failed, so the new error text shows under each
        // bad row.
        if (hasError) {
            adapter.refresh();
        }

        String allErrors = buildErrorSummary();
        if (allErrors.length() > 0) {
            AppUtils.showMessageDialog(activity, "", allErrors);
            return false;
        }

        // The balance check comes last, so it runs only after every row is valid.
        if (!form.checkBalance()) {
            return false;
        }

        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_batch, container, false);
        AppUtils.setLayoutToStatusBarHeight(getContext(), view.findViewById(R.id.top));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list, the form and the adapter must be created in this order, because both the form
        // and the adapter take the same list.
        batchItems = new ArrayList<>();
        form = new RechargeForm(activity, true, getView(), false, batchItems);
        adapter = new BatchListAdapter(this, batchItems);

        form.getButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Importing requires a non-empty file name in fileNameInput.
                if (0 != form.fileNameInput.getText().toString().compareTo("")) {
                    importBatchFile();
                } else {
                    AppUtils.showMessageDialog(activity, "", "请输入上传的文件名");
                }
            }
        });

        form.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HashMap<String, String> item = new HashMap<>();
                item.put("phone", form.phoneInput.getText().toString());
                item.put("money", form.moneyInput.getText().toString());
                if (form.remarkInput.getText().toString().length() > 0) {
                    item.put("remark", form.remarkInput.getText().toString());
                }

                String errors = BatchListAdapter.validatePhoneAndMoney(activity, item, form);
                if (errors.length() > 0) {
                    AppUtils.showMessageDialog(activity, "", errors);

                } else {
                    // New rows are inserted at the top, so every existing row's displayed number
                    // goes up by one.
                    batchItems.add(0, item);
                    form.updateAmountText();
                    form.phoneInput.setText("");
                    form.phoneInput.setError(null);
                    form.moneyInput.setText("");
                    form.moneyInput.setError(null);
                    form.remarkInput.setText("");
                    adapter.refresh();
                }
            }
        });
        form.alipayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                form.payMethod = "alipay";
                confirmAndSubmit();
            }
        });
        form.wechatButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                form.payMethod = "wechat";
                confirmAndSubmit();
            }
        });
        // cashButton is static on RechargeForm, not a field of this form instance.
        RechargeForm.cashButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                form.payMethod = "cash";
                confirmAndSubmit();
            }
        });

        ImageView backButton = getView().findViewById(R.id.back);
        // The back target is chosen once, when the view is created. Batch records added later do
        // not change which screen it opens.
        backButton.setOnClickListener(MainActivity.hasBatchRecords(activity) ?
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity)activity).showBatchTab(new BatchHistoryFragment());
                }
            } : new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((MainActivity)activity).showPhoneBillTab(new RechargeFragment());
                }
            }
        );

        // Load the batch items saved in the database
        if (batchId != null) {
            // The saved rows are loaded before updateAmountText below, so the total includes them.
            loadBatchFromDb(batchId);
            adapter.refresh();
        }

        ImageView help = getView().findViewById(R.id.help);
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.showMessageDialog(activity, "批量帮助", "点加号按钮一行行添加或者在电脑上打开www.batch.example/upload,上传批量txt文件,每行格式为:\n手机号码,金额,备注\n备注不上传到服务器,可以省略.");
            }
        });

        form.updateAmountText();

        form.contactIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, ContactActivity.class);
                intent.putExtra("isBatch", "1");
                // For rows "A" and "B" this builds ",A,B,". With no rows it stays ",".
                String phones = ",";
                if (batchItems.size() > 0) {
                    for (HashMap<String, String> item : batchItems) {
                        phones += item.get("phone") + ",";
                    }
                    phones.substring(0, phones.length() - 1);
                }
                intent.putExtra("phones", phones);
                intent.putExtra("countryCode", RechargeForm.queryCode(activity, form.countrySpinner.getSelectedItem().toString()));
                activity.startActivity(intent);
            }
        });
    }
}
