/*
 * A ListView adapter that draws the batch rows shared with BatchFragment. It also holds the static
 * phone-and-money validator that the fragment, the add button and the edit dialog all use. Each
 * row shows its 1-based number, "phone,money", an optional remark and any stored errors. The
 * modify and delete buttons change the shared list in place, then call form.updateAmountText and
 * refresh so the total and the list stay in step.
 */
package app.country;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.syrinia.rechargeapplication.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Pattern;

public class BatchListAdapter extends BaseAdapter {
    private BatchFragment fragment;
    private Activity activity;
    private ArrayList<HashMap<String, String>> items;
    private LayoutInflater inflater;
    /**
     * Caches one row's child views in the row's tag, so each recycled row is looked up only once.
     */
    private class ViewHolder {
        TextView positionText;
        TextView phoneMoneyText;
        TextView remarkText;
        TextView errorsText;
        Button modifyButton;
        Button deleteButton;
    }

    /**
     * Returns "" for a valid row. Otherwise it returns the messages joined by commas and also
     * stores them under "errors" in the item. When no rate is loaded, it starts a fetch and
     * returns a message without touching the item. The item must hold non-null phone and money,
     * because Pattern.matches throws on null input.
     */
    public static String validatePhoneAndMoney(Activity activity,
                                               HashMap<String, String> item, RechargeForm form) {
        if (form.rate == null) {
            form.rateButton.performClick();
            return "未能获得" + form.amountView.getText().toString().substring(0, 2) + "值，请稍候";
        }

        String errors = "";
        if (RechargeForm.allows0Prefix(activity, form.countrySpinner.getSelectedItem().toString())) {
            // The pattern is built from phoneLength. For example, 11 gives "^[0-9][0-9]{10}$",
            // which is exactly 11 digits. The else branch also forbids a leading zero.
            if (!Pattern.matches("^[0-9][0-9]{" + (form.phoneLength - 1) + "}$", item.get("phone"))) {
                errors += "号码是" + form.phoneLength + "位数字,";
            }
        } else if (!Pattern.matches("^[1-9][0-9]{" + (form.phoneLength - 1) + "}$", item.get("phone"))) {
            errors += "号码是不以0开头的" + form.phoneLength + "位数字,";
        }
        // Only digit strings with no leading zero pass, so "", "0", "05" and negatives are
        // rejected before parseInt. One of ten or more digits, which may lie beyond int range, is
        // out of range for every phone without being parsed.
        if (!Pattern.matches("^[1-9][0-9]{0,}$", item.get("money"))) {
            errors += "充值金额是正整数,";
        } else {
            // Because && binds tighter than ||, a phone found as ",phone," in noMinPhones skips
            // both the minimum and the maximum check. It still fails the length test.
            if (item.get("money").length() > 9 || (Integer.parseInt(item.get("money")) > form.maxMoney
                || Integer.parseInt(item.get("money")) < form.minMoney) && !RechargeForm.noMinPhones.contains("," + item.get("phone") + ",")) {
                errors += "金额在" + form.minMoney + "到" + form.maxMoney + form.currencyName + "之间,";
            }
        }
        // The operator-prefix check runs only when all of these hold: there is no operator list, a
        // country map is loaded, the prefix length is above 0, and the phone is longer than that
        // length. A phone with no matching operator is also passed to reportMissing.
        if (form.operators == null && form.getCountryMap() != null && form.getPrefixLength() > 0
            && item.get("phone").length() > form.getPrefixLength() && form.matchOperator(item.get("phone")) == null) {
            errors += "号段不支持,";
            form.reportMissing(item.get("phone"));
        }
        // Every message ends with a comma, so a non-empty result has at least two characters. The
        // last comma is trimmed before the text is stored.
        if (errors.length() > 1) {
            errors = errors.substring(0, errors.length() - 1);
            item.put("errors", errors);
        }
        return errors;
    }

    /**
     * Keeps the caller's list by reference. Rows added, edited or removed elsewhere show on the
     * next refresh.
     */
    public BatchListAdapter(BatchFragment fragment, ArrayList<HashMap<String, String>> batchItems) {
        this.fragment = fragment;
        this.activity = fragment.activity;
        items = batchItems;
        inflater = LayoutInflater.from(this.activity);
    }

    /**
     * Setting the adapter on the form's list view again makes the list redraw every row from the
     * current items.
     */
    public void refresh() {
        fragment.form.rechargeList.setAdapter(this);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled view keeps its old contents. For that reason every field below is set in both
        // branches, or hidden.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.recharge_list, null);
            holder.positionText = convertView.findViewById(R.id.position);
            holder.phoneMoneyText = convertView.findViewById(R.id.phone_money);
            holder.remarkText = convertView.findViewById(R.id.remark);
            holder.errorsText = convertView.findViewById(R.id.errors);
            holder.modifyButton = convertView.findViewById(R.id.modify);
            holder.deleteButton = convertView.findViewById(R.id.delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        holder.positionText.setText(position + 1 + "");
        holder.phoneMoneyText.setText(items.get(position).get("phone")
                + ((items.get(position).get("money")==null) ? "" : ("," + items.get(position).get("money"))));
        if (items.get(position).get("remark") == null || items.get(position).get("remark").equals("")) {
            holder.remarkText.setVisibility(View.GONE);
            holder.remarkText.setText("");
        } else {
            holder.remarkText.setVisibility(View.VISIBLE);
            holder.remarkText.setText(items.get(position).get("remark"));
        }
        if (items.get(position).get("errors") == null || items.get(position).get("errors").equals("")) {
            holder.errorsText.setVisibility(View.GONE);
        } else {
            holder.errorsText.setVisibility(View.VISIBLE);
            holder.errorsText.setText(items.get(position).get("errors"));
        }

        holder.modifyButton.setPadding(0,0,0,0);
        holder.deleteButton.setPadding(0,0,0,0);
        // The listeners are attached again on every bind, so they capture the position this view
        // is showing now, not the one it showed when it was first inflated.
        holder.modifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                View view = LayoutInflater.from(activity).inflate(R.layout.modify_recharge, null);
                final EditText phoneEditText = view.findViewById(R.id.phone);
                phoneEditText.setHint(fragment.form.phoneInput.getHint());
                // Phone input is limited to phoneLength characters and the remark to 20. Money has
                // no length limit here and is checked on confirm.
                phoneEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(fragment.form.phoneLength) });
                phoneEditText.setText(items.get(position).get("phone"));
                final EditText moneyEditText = view.findViewById(R.id.money);
                moneyEditText.setHint(fragment.form.moneyInput.getHint());
                moneyEditText.setText(items.get(position).get("money") == null ? "" : items.get(position).get("money"));
                final EditText remarkEditText = view.findViewById(R.id.remark);
                remarkEditText.setHint(fragment.form.remarkInput.getHint());
                remarkEditText.setText(items.get(position).get("remark") == null ? "" : items.get(position).get("remark"));
                remarkEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(20) });
                final TextView errorsView = view.findViewById(R.id.errors);
                errorsView.setText(items.get(position).get("errors") != null ? items.get(position).get("errors") : "");

                final AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle("修改第" + (position + 1) + "行信息").setView(view)
                    .setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    }).setPositiveButton("确定", null).setCancelable(true).create();
                dialog.show();
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener((new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Validation runs on a fresh map, so a failed edit leaves the row and its
                        // stored errors unchanged. The remark is not validated.
                        final HashMap<String, String> map = new HashMap<>();
                        map.put("phone", phoneEditText.getText().toString());
                        map.put("money", moneyEditText.getText().toString());
                        String error = validatePhoneAndMoney(activity, map, fragment.form);

                        if (error.length() > 0) {
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    errorsView.setText(error);
                                }
                            });

                        } else {
                            items.get(position).put("phone", phoneEditText.getText().toString());
                            items.get(position).put("money", moneyEditText.getText().toString());
                            if (remarkEditText.getText().toString().length() > 0) {
                                items.get(position).put("remark", remarkEditText.getText().toString());
                            } else {
                                // An empty remark removes the key, and the stale errors are
                                // removed, so the row draws clean.
                                items.get(position).remove("remark");
                            }
                            items.get(position).remove("errors");
                            fragment.form.updateAmountText();
                            refresh();
                            dialog.dismiss();
                        }
                    }
                }));
            }
        });
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setTitle("").setMessage("确定删除第" + (position + 1) + "行吗？")
                    .setCancelable(false).setNegativeButton("取消", null);
                builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Rows are removed by the position captured at bind time. The rows after
                        // it are renumbered on refresh.
                        items.remove(position);
                        fragment.form.updateAmountText();
                        refresh();
                    }
                });
                builder.show();
            }
        });

        return convertView;
    }
}
