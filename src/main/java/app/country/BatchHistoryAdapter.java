/*
 * Lists recharge batches from the local recharge.db request table, one row per batch, newest
 * first. The constructor runs three grouped queries straight away on the calling thread: per-batch
 * info joined with its currency, per-batch sums and counts, and per-batch counts of status 5
 * requests. getView joins the three by batchId for each row. A row shows succeeded/total counts,
 * the paid amount with any discount, the recharged money with its currency symbol, a pay-way icon,
 * and two buttons that rerun the batch or fetch its current statuses. The loaded data never
 * changes afterwards, so showing newer data takes a new adapter.
 */
package app.country;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import app.helpers.AppUtils;

import com.syrinia.rechargeapplication.MainActivity;
import com.syrinia.rechargeapplication.R;

import java.util.ArrayList;
import java.util.HashMap;

public class BatchHistoryAdapter extends BaseAdapter {
    private LayoutInflater inflater;
    private Activity activity;
    /**
     * The fragment whose listView shows this adapter; its activity is read once in the
     * constructor, so it must already be set.
     */
    private BatchHistoryFragment host;
    /**
     * One map per batch in row order, ordered by the batch's earliest createTime descending;
     * position in getView indexes this list.
     */
    ArrayList<HashMap<String, String>> batchInfos = new ArrayList<HashMap<String, String>>();
    /**
     * Sums and request count per batchId. Both queries group the same non-null batchIds, and the
     * info query only narrows them by its currency join, so every batch in batchInfos also has an
     * entry here.
     */
    HashMap<String, HashMap<String, String>> batchTotals = new HashMap<String, HashMap<String, String>>();
    /**
     * Holds only batches that have at least one status 5 request; getView reads a missing key as
     * 0.
     */
    HashMap<String, String> successCounts = new HashMap<String, String>();

    /**
     * All three loads finish before the constructor returns, so getCount and getView only read
     * memory.
     */
    public BatchHistoryAdapter(BatchHistoryFragment host) {
        this.host = host;
        this.activity = host.activity;
        inflater = LayoutInflater.from(this.activity);
        loadBatchInfos();
        loadBatchTotals();
        loadSuccessCounts();
    }

    private void loadBatchInfos() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
            // createTime holds Unix seconds; datetime(...,'unixepoch','localtime') turns the
            // batch's earliest one into local date text. A batch whose currency code has no
            // currency row drops out of this join and so gets no list row.
            cursor = db.rawQuery("select batchId,t1.rate,way,datetime(min(createTime),'unixepoch','localtime'),t2.symbol " +
                    "from request t1,currency t2 where t1.currency=t2.code and t1.batchId is not null group by batchId order by min(createTime) desc", null);
            while (cursor.moveToNext()) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("batchId", cursor.getString(0));
                map.put("rate", cursor.getString(1));
                map.put("way", cursor.getString(2));
                map.put("createTime", cursor.getString(3));
                map.put("symbol", cursor.getString(4));
                batchInfos.add(map);
            }
        } catch (Exception e) {
            // A failed query leaves whatever rows were already added, and the list shows just
            // those.
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }
    }

    private void loadBatchTotals() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
            cursor = db.rawQuery("select batchId,sum(money),sum(pay),sum(discount),count(*) from request " +
                    "where batchId is not null group by batchId order by createTime desc", null);
            while (cursor.moveToNext()) {
                HashMap<String, String> map = new HashMap<String, String>();
                map.put("batchId", cursor.getString(0));
                map.put("money", cursor.getString(1));
                map.put("pay", cursor.getString(2));
                map.put("discount", cursor.getString(3));
                map.put("total", cursor.getString(4));
                // Keyed by batchId so getView can look a batch up without scanning.
                batchTotals.put(cursor.getString(0), map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }
    }

    private void loadSuccessCounts() {
        SQLiteDatabase db = null;
        Cursor cursor = null;
        try {
            db = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
            String sql = "select batchId,count(*) from request " +
                    "where batchId is not null and status=5 group by batchId";
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext())
                successCounts.put(cursor.getString(0), cursor.getString(1));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) cursor.close();
            if (db != null) db.close();
        }
    }

    /**
     * Setting the adapter again makes the host's list redraw from this adapter's data.
     */
    public void refresh() {
        host.listView.setAdapter(this);
    }

    @Override
    public int getCount() {
        // Rows come only from batchInfos, so a batch missing from the currency join is never
        // shown.
        return batchInfos.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {
        // Final so the click listeners below capture this row's batchId, not a later one when the
        // view is reused.
        final String batchId;
        ViewHolder holder;

        // Views are recycled; a new one is inflated only when there is none to reuse, and its
        // child views are cached in the tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.batch_list, null);
            holder.percentText = convertView.findViewById(R.id.percent);
            holder.infoText = convertView.findViewById(R.id.info);
            holder.timeText = convertView.findViewById(R.id.time);
            holder.againButton = convertView.findViewById(R.id.again);
            holder.viewButton = convertView.findViewById(R.id.view);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        batchId = batchInfos.get(position).get("batchId");
        String number;
        // A batch with no status 5 request has no successCounts entry, so it shows as 0.
        if (successCounts.get(batchId) == null)
            number = "0";
        else
            number = successCounts.get(batchId);
        String total = batchTotals.get(batchId).get("total");
        String payway = batchInfos.get(position).get("way");
        String money = batchTotals.get(batchId).get("money");
        String symbol = batchInfos.get(position).get("symbol");
        String discountStr = batchTotals.get(batchId).get("discount");
        String discount = discountStr;
        // sum(discount) arrives as text; a positive value is shown as a deduction, e.g. "3.5"
        // becomes "-3.5¥", while "0" shows nothing.
        if (Float.parseFloat(discountStr) > 0) discount = "-" + discountStr + "¥";
        else discount = "";

        // Example: 3 of 10 succeeded, pay 100, discount 3.5 gives "3/10  100¥-3.5¥  ".
        holder.percentText.setText(number + "/" + total + "  " + batchTotals.get(batchId).get("pay") + "¥" + discount + "  ");
        holder.infoText.setText(money + symbol + "  ");
        Drawable payWayIcon = null;

        // The pay-way checks are separate exact string matches; any other value leaves payWayIcon
        // null.
        if (payway.equals("wechat"))
            payWayIcon = activity.getResources().getDrawable(R.drawable.wx);

        if (payway.equals("alipay"))
            payWayIcon = activity.getResources().getDrawable(R.drawable.zf);

        // For cash, infoText shows the counts and paid amount followed by 现金 in place of money and
        // symbol, and no icon.
        if (payway.equals("cash")) {
            payWayIcon = null;
            holder.infoText.setText(number + "/" + total + "  " +
                    batchTotals.get(batchId).get("pay") + "¥" + discount + " 现金");
        }

        // setCompoundDrawables draws with the drawable's own bounds, so they are set first: 17 by
        // 13 scaled by AppUtils.density.
        if (payWayIcon != null) {
            int w = (int) (17 * AppUtils.density);
            int h = (int) (13 * AppUtils.density);
            payWayIcon.setBounds(0, 0, w, h);
            holder.infoText.setCompoundDrawables(null, null, payWayIcon, null);
        } else {
            // Clearing is needed because a recycled view may still carry the previous row's icon.
            holder.infoText.setCompoundDrawables(null, null, null, null);
        }

        holder.timeText.setText(batchInfos.get(position).get("createTime"));
        // Listeners and padding are set on every call, since a recycled view still holds those of
        // its earlier row.
        holder.againButton.setPadding(0, 0, 0, 0);
        holder.viewButton.setPadding(0, 0, 0, 0);
        holder.againButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the batch screen preset with this batch's id, so the same batch can be
                // entered again.
                BatchFragment batchPhoneHost = new BatchFragment();
                batchPhoneHost.batchId = batchId;
                ((MainActivity) activity).showBatchPhoneTab(batchPhoneHost);
            }
        });

        holder.viewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The task's response handling receives this dialog through
                // AppUtils.progressDialog.
                AppUtils.progressDialog = ProgressDialog.show(activity, "", "正在获取该批量充值状态...", true, true);
                // No host and listOnly false: after the fetch the task refreshes a PayHost
                // activity or opens ViewBatchActivity, and never needs the fragment.
                new BatchStatusRefreshTask(host.activity, null, batchId, false).execute();
            }
        });
        return convertView;
    }

    private class ViewHolder {
        TextView percentText;
        TextView infoText;
        TextView timeText;
        Button againButton;
        Button viewButton;
    }
}
