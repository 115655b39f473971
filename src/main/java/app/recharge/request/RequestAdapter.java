/*
 * Shows locally stored recharge requests as list rows and gives each row the action its status
 * allows. The constructor calls loadRequests, which joins the request, currency and country tables
 * into a list of string maps; getView formats those maps into recycled rows and picks a status
 * label or one or two buttons. Each button either stores a progress dialog in
 * AppUtils.progressDialog and starts a background task with the shared host, opens the invoice
 * screen, or refills the host's form. A non-null batchId limits the list to one batch and turns
 * pay buttons into labels.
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
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.syrinia.rechargeapplication.R;
import app.country.RechargeForm;
import app.helpers.AppUtils;
import app.recharge.bundle.BundleFragment;
import com.syrinia.rechargeapplication.invoice.InvoiceActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class RequestAdapter extends BaseAdapter {
    /**
     * Null means the main history list; otherwise only this batch's rows are listed, unpaid rows
     * show labels instead of pay buttons, and the value is passed to the invoice screen.
     */
    private String batchId;

    private Activity activity;
    private PayHost host;
    /**
     * Row maps keyed by names such as reqId, status and line1 to line3; loadRequests replaces the
     * whole list, and click handlers read it again by position.
     */
    private ArrayList<HashMap<String, String>> requests = new ArrayList<HashMap<String, String>>();
    private LayoutInflater inflater;

    public int getCount() {
        return this.requests.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        RequestAdapter.ViewHolder holder;

        // Rows are recycled, so findViewById runs once per inflated row and later binds reuse the
        // holder stored in the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.request_list, null);
            holder.line1View = convertView.findViewById(R.id.line1);
            holder.line2View = convertView.findViewById(R.id.line2);
            holder.line3View = convertView.findViewById(R.id.line3);
            holder.statusView = convertView.findViewById(R.id.status);
            holder.primaryButton = convertView.findViewById(R.id.button1);
            holder.secondaryButton = convertView.findViewById(R.id.button2);
            convertView.setTag(holder);
        } else {
            holder = (RequestAdapter.ViewHolder) convertView.getTag();
        }

        HashMap<String, String> item = this.requests.get(position);
        holder.line1View.setText(item.get("line1") + "    ");

        // setCompoundDrawables needs explicit bounds. 17x13 dp scaled by density is 34x26 px at
        // density 2.0. Cash rows get no icon.
        Drawable drawable = "alipay".equals(item.get("way")) ? this.activity.getResources().getDrawable(R.drawable.zf) : "wechat".equals(item.get("way")) ? this.activity.getResources().getDrawable(R.drawable.wx) : null;
        if (drawable != null)
            drawable.setBounds(0, 0, (int) (17 * AppUtils.density), (int) (13 * AppUtils.density));

        // Bundle rows get the data prefix unless their text already contains a colon; rows without
        // bundleId get the call-credit prefix.
        String prefix = item.get("bundleId") != null ? item.get("line2").contains(":") ? "" : "流量: " : "话费: ";
        holder.line2View.setText(prefix + item.get("line2") + "   ");
        holder.line2View.setCompoundDrawables(null, null, drawable, null);
        holder.line3View.setText(item.get("line3"));
        holder.statusView.setText(item.get("status"));

        // Both buttons and the label are hidden on every bind because a recycled row may still
        // show the previous item's controls.
        holder.primaryButton.setPadding(0, 0, 0, 0);
        holder.primaryButton.setVisibility(View.GONE);
        holder.secondaryButton.setPadding(0, 0, 0, 0);
        holder.secondaryButton.setVisibility(View.GONE);
        holder.statusView.setVisibility(View.GONE);

        // Cases that show a button return early, so the final setVisibility is skipped and the
        // label stays hidden; cases that break show only the label.
        int status = Integer.parseInt(item.get("status"));
        switch (status) {
            case 1:
                // Statuses 1 to 3 are unpaid states: the main list gets a pay button, a batch list
                // gets only a text label.
                if (this.batchId == null) {
                    bindPayButton(holder.primaryButton, position);
                    return convertView;
                }
                holder.statusView.setText("未支付");
                break;
            case 2:
                if (this.batchId == null) {
                    bindPayButton(holder.primaryButton, position);
                    return convertView;
                }
                holder.statusView.setText("支付未果");
                break;
            case 3:
                if (this.batchId == null) {
                    bindPayButton(holder.primaryButton, position);
                    return convertView;
                }
                holder.statusView.setText("支付失败");
                break;
            // Statuses 4 and 7 offer retry only; 8 offers retry and refund, 11 refund only.
            case 4:
            case 7:
                bindRetryButton(holder.primaryButton, position);
                return convertView;
            case 5:
                // invoiceVersion "0" or none means text only. Any other value gets an invoice
                // button, plus a recharge-again button when the host is a RechargeFragment or
                // BundleFragment.
                if (item.get("invoiceVersion") == null || item.get("invoiceVersion").equals("0")) {
                    holder.statusView.setText("充值成功");
                } else {
                    bindInvoiceButton(holder.secondaryButton, position);
                    // Recharge-again appears only for hosts with a form to refill; any other host
                    // shows just the invoice button.
                    if (this.host instanceof RechargeFragment) {
                        bindRechargeAgainButton(holder.primaryButton, position);
                        return convertView;
                    }
                    if (this.host instanceof BundleFragment) {
                        bindRechargeAgainButton(holder.primaryButton, position);
                        return convertView;
                    }
                    return convertView;
                }
                break;
            case 6:
                bindQueryButton(holder.primaryButton, position);
                return convertView;
            case 8:
                bindRetryButton(holder.primaryButton, position);
                bindRefundButton(holder.secondaryButton, position);
                return convertView;
            case 9:
                holder.statusView.setText("退款成功");
                break;
            case 10:
                holder.statusView.setText("退款结果未知");
                break;
            case 11:
                bindRefundButton(holder.secondaryButton, position);
                return convertView;
            case 12:
                bindRedPacketButton(holder.primaryButton, position);
                return convertView;
            default:
                // Any other code is a queue entry: 40 shows the recharging label, otherwise the
                // first digit is dropped, so status 23 shows position 3 and 105 shows 05.
                if (status == 40) {
                    holder.statusView.setText("充值中");
                    break;
                }
                // the digits after the first one give the queue position
                String stringStatus = "" + status;
                holder.statusView.setText("排在第" + stringStatus.substring(1, stringStatus.length()) + "位");
                break;
        }
        holder.statusView.setVisibility(View.VISIBLE);

        return convertView;
    }

    private Button bindRechargeAgainButton(Button button, int i) {

        button.setText("再 充");
        button.setVisibility(View.VISIBLE);
        // The row map is captured at bind time, so the dialog uses this row's values.
        final HashMap<String, String> item = this.requests.get(i);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if ((RequestAdapter.this.host instanceof RechargeFragment)) {
                    final RechargeFragment fragment = (RechargeFragment) RequestAdapter.this.host;

                    // The selected country is compared by display name; on a mismatch the user is
                    // told to switch country and nothing is filled.
                    if (!fragment.rechargeForm.countrySpinner.getSelectedItem().toString().equals(item.get("countryName"))) {
                        AppUtils.showMessageDialog(RequestAdapter.this.activity, "", "请先点左上角切换国家到" + item.get("countryName"));
                        return;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(RequestAdapter.this.activity);
                    builder.setTitle(item.get("line1")).setMessage("确定选择此充值记录里的号码再充一次吗?").setNegativeButton("取消", null);
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            RechargeForm rechargeForm = fragment.rechargeForm;

                            // Money is cleared first and refilled only for non-bundle records, so
                            // a bundle record leaves the amount empty; focus ends on the money
                            // field either way.
                            rechargeForm.moneyInput.setText("");
                            rechargeForm.phoneInput.setText(item.get("phone"));
                            AppUtils.selectSpinnerItem(rechargeForm.currencySpinner, item.get("currencyName"), false);

                            if (item.get("bundleName") == null) {
                                rechargeForm.moneyInput.setText(item.get("money"));
                            }

                            rechargeForm.moneyInput.requestFocus();
                        }
                    });
                    builder.show();
                }

                if ((RequestAdapter.this.host instanceof BundleFragment)) {
                    final BundleFragment fragment = (BundleFragment) RequestAdapter.this.host;

                    if (!fragment.countrySpinner.getSelectedItem().toString().equals(item.get("countryName"))) {
                        AppUtils.showMessageDialog(RequestAdapter.this.activity, "", "请先点左上角切换国家到" + item.get("countryName"));
                        return;
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(RequestAdapter.this.activity);
                    builder.setTitle(item.get("line1")).setMessage("确定选择此充值记录里的号码再充一次吗?").setNegativeButton("取消", null);
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // The bundle choice travels through a stored preference rather than a
                            // field on the fragment; records without bundleId leave the stored
                            // value as it was.
                            if (item.get("bundleId") != null) {
                                AppUtils.putPreference(RequestAdapter.this.activity, "bundleId", item.get("bundleId"));
                            }
                            fragment.phoneInput.setText(item.get("phone"));
                        }
                    });
                    builder.show();
                }
            }
        });
        return button;
    }

    private Button bindRedPacketButton(Button button, int i) {

        button.setText("红 包");
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RequestAdapter.this.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        AppUtils.progressDialog = ProgressDialog.show(RequestAdapter.this.activity, "正在生成红包", "同步分享红包信息到服务器上,请稍候", true, false);
                        BonusTask bonusTask = new BonusTask(RequestAdapter.this.host);
                        // BonusTask takes {reqId, action, openId}, an order unlike the other
                        // tasks; the row is read by position at click time.
                        bonusTask.execute(new String[]{requests.get(i).get("reqId"), "bonus", RequestAdapter.this.requests.get(i).get("openId")});
                    }
                });
            }
        });
        return button;
    }

    private Button bindInvoiceButton(Button button, final int i) {

        button.setText("发 票");
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RequestAdapter.this.openInvoice(i);
            }
        });
        return button;
    }

    private Button bindPayButton(Button button, final int i) {

        String text;
        // A reqId still in RechargePaymentTask.pendingRequestIds turns the button into a refresh;
        // the same check is repeated on click to choose the dialog text.
        if (RechargePaymentTask.pendingRequestIds.contains(requests.get(i).get("reqId"))) {
            text = "刷 新";
        } else {
            text = "支 付";
        }
        button.setText(text);
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RequestAdapter.this.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        String title = "";
                        if (RechargePaymentTask.pendingRequestIds.contains(requests.get(i).get("reqId"))) {
                            title = "正在刷新...";
                        } else {
                            title = "正在申请支付...";
                        }

                        AppUtils.progressDialog = ProgressDialog.show(RequestAdapter.this.activity, "", title, true, false);
                        RechargePaymentTask paymentTask = new RechargePaymentTask(RequestAdapter.this.host);
                        String reqId = AppUtils.buildQueryFromPairs("reqId", RequestAdapter.this.requests.get(i).get("reqId"));
                        // RechargePaymentTask receives {country, action, encoded reqId}, with
                        // country first, unlike the query and refund tasks.
                        paymentTask.execute(new String[]{RequestAdapter.this.requests.get(i).get("country"), "pay", reqId});
                    }
                });
            }
        });
        return button;
    }

    private Button bindQueryButton(Button button, final int i) {

        button.setText("充值中");
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                RequestAdapter.this.activity.runOnUiThread(new Runnable() {
                    public void run() {
                        AppUtils.progressDialog = ProgressDialog.show(RequestAdapter.this.activity,
                                "正在查询处理结果",
                                "如果显示充值中，系统或者人工将会进行处理",
                                true,
                                false);

                        OrderQueryTask queryTask = new OrderQueryTask(RequestAdapter.this.host);
                        String reqId = AppUtils.buildQueryFromPairs("reqId", RequestAdapter.this.requests.get(i).get("reqId"));
                        // OrderQueryTask gets {action, encoded reqId, country}; startRetry reuses
                        // it with the recharge action instead of query.
                        queryTask.execute(new String[]{"query", reqId, RequestAdapter.this.requests.get(i).get("country")});
                    }
                });
            }
        });
        return button;
    }

    private Button bindRefundButton(Button button, int i) {

        button.setText("退 款");
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Row data is read at click time using the position captured when the row was
                // bound.
                HashMap<String, String> map = RequestAdapter.this.requests.get(i);

                startRefund(map.get("reqId"), map.get("country"));
            }
        });
        return button;
    }

    private Button bindRetryButton(Button button, int i) {

        button.setText("重 试");
        button.setVisibility(View.VISIBLE);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                HashMap<String, String> map = RequestAdapter.this.requests.get(i);

                startRetry(map.get("reqId"), map.get("country"));
            }
        });
        return button;
    }

    private void startRetry(String reqId, String country) {
        // Follows the same OrderQueryTask path as the query button, differing only in the action
        // string.
        AppUtils.progressDialog = ProgressDialog.show(this.activity, "", "正在重试中...", true, false);
        OrderQueryTask queryTask = new OrderQueryTask(this.host);
        String encodedReqId = AppUtils.buildQueryFromPairs("reqId", reqId);
        queryTask.execute(new String[]{"recharge", encodedReqId, country});
    }

    private void startRefund(String reqId, String country) {
        // The dialog is stored before execute because RefundTask.onPostExecute hands
        // AppUtils.progressDialog to handleResponse; the message warns that orders older than a
        // week are closed.
        AppUtils.progressDialog = ProgressDialog.show(this.activity, "正在退款中", "订单超过一周将关闭，请及时处理完成。", true, false);
        RefundTask refundTask = new RefundTask(this.host);
        String encodedReqId = AppUtils.buildQueryFromPairs("reqId", reqId);
        refundTask.execute(new String[]{"refund", encodedReqId, country});
    }

    private void openInvoice(int i) {
        Intent intent = new Intent(this.activity, InvoiceActivity.class);
        intent.putExtra("reqId", this.requests.get(i).get("reqId"));
        // batchId is null for the main list and is passed to the invoice screen as is.
        intent.putExtra("batchId", this.batchId);
        this.activity.startActivity(intent);
    }

    public RequestAdapter(PayHost host, String batchId) {
        this.batchId = batchId;
        this.host = host;
        this.activity = host.getActivity();
        this.inflater = LayoutInflater.from(this.activity);
        // Rows are loaded in the constructor on the calling thread, so the list is filled before
        // getCount is first called.
        loadRequests();
    }

    /**
     * Rebuilds requests from recharge.db, newest createTime first. An error while opening or
     * querying keeps the old list; an error partway through the cursor keeps the rows read so far;
     * either way it is only printed, and cursor and database are closed.
     */
    public void loadRequests() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);

            StringBuilder sb = new StringBuilder();
            if (this.batchId != null) {
                sb.append("select reqId,phone,money,symbol,commission,creditName,t1.rate,way,datetime(createTime,'unixepoch','localtime'),status,retryTimes,retryTime,reFundTimes,reFundTime,t1.country,createTime,openId,t1.invoiceVersion,t3.country,t2.currency,t1.discount,t1.remark,t1.bundleName,t1.operator,t1.bundleId from request t1,currency t2,country t3 where t1.currency=t2.code and t1.country=t3.code");
                sb.append(" and t1.batchId=?");
            } else {
                sb.append("select reqId,phone,money,symbol,commission,creditName,t1.rate,way,datetime(createTime,'unixepoch','localtime'),status,retryTimes,retryTime,reFundTimes,reFundTime,t1.country,createTime,openId,t1.invoiceVersion,t3.country,t2.currency,t1.discount,t1.remark,t1.bundleName,t1.operator,t1.bundleId from request t1,currency t2,country t3 where t1.currency=t2.code and t1.country=t3.code");
                sb.append(" and t1.batchId is null and isHide=0");
            }
            sb.append(" order by createTime desc");

            // batchId is bound as a query argument; the main-list query has no placeholder, so its
            // argument array is null.
            cursor = db.rawQuery(sb.toString(), this.batchId != null ? new String[]{this.batchId} : null);

            this.requests = new ArrayList<HashMap<String, String>>();

            while (cursor.moveToNext()) {
                HashMap<String, String> item = new HashMap<String, String>();
                item.put("reqId", cursor.getString(0));
                item.put("phone", cursor.getString(1));
                item.put("money", cursor.getString(2));

                // line1 is the phone, followed by the remark column when it is present.
                String line1 = cursor.getString(1) + (cursor.getString(21) == null ? "" : " " + cursor.getString(21));
                item.put("line1", line1);

                // Amount text is money plus symbol, then +commission and credit name when
                // commission is non-zero, then -discount and ¥ when discount is non-zero; money
                // 10, symbol $, commission 2 with credit name X and discount 1 give 10$+2X-1¥.
                String line2 = cursor.getString(2) + cursor.getString(3);

                if (cursor.getFloat(4) != 0) {
                    line2 += "+" + cursor.getString(4) + cursor.getString(5);
                }

                if (cursor.getFloat(20) != 0) {
                    line2 += "-" + cursor.getString(20) + "¥";
                }

                item.put("bundleName", cursor.getString(22));

                // A bundle name replaces the whole amount text built above.
                if (cursor.getString(22) != null) {
                    line2 = cursor.getString(22);
                }

                item.put("line2", line2);
                item.put("rate", cursor.getString(6));
                item.put("way", cursor.getString(7));
                item.put("line3", cursor.getString(8));
                item.put("status", cursor.getString(9));
                item.put("retryTimes", cursor.getString(10));
                item.put("retryTime", cursor.getString(11));
                item.put("refundTimes", cursor.getString(12));
                item.put("refundTime", cursor.getString(13));
                item.put("country", cursor.getString(14));
                // Column 15 is the raw createTime, while line3 holds the same time that SQLite
                // formatted as local date and time.
                item.put("createTimeLong", cursor.getString(15));
                item.put("openId", cursor.getString(16));
                item.put("invoiceVersion", cursor.getString(17));
                // countryName and currencyName come from the joined tables; recharge-again
                // compares and selects spinner items by these names.
                item.put("countryName", cursor.getString(18));
                item.put("currencyName", cursor.getString(19));
                item.put("operator", cursor.getString(23));
                item.put("bundleId", cursor.getString(24));

                this.requests.add(item);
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
     * primaryButton shows pay, retry, query, recharge-again or red packet; secondaryButton shows
     * invoice or refund.
     */
    private class ViewHolder {
        TextView line1View;
        TextView line2View;
        TextView line3View;
        TextView statusView;
        Button primaryButton;
        Button secondaryButton;
    }
}
