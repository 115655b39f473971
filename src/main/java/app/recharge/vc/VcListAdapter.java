/*
 * Lists the vouchers of one order from the local recharge.db database and lets the user act on
 * each. The constructor loads the rows, and getView binds each row map to a recycled view holder.
 * Tapping a number copies it to the clipboard. The balance and data buttons open the dialer with a
 * USSD code built by queryDialUri. Each action calls setOperated, which marks the voucher in the
 * database, reloads all rows and refreshes the list, so the shared rows list is replaced after
 * every tap.
 */
package app.recharge.vc;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.syrinia.rechargeapplication.R;
import com.syrinia.rechargeapplication.vc.ListVCActivity;

import app.helpers.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class VcListAdapter extends BaseAdapter {
	/**
	 * Caches the four child views of one inflated row, stored as the view's tag, so a recycled
	 * view skips findViewById.
	 */
	private class ViewHolder {
		TextView numberText;
		TextView detailText;
		Button balanceButton;
		Button dataButton;
	}
	/**
	 * One map per voucher, keyed by the names set in reloadRows. Each reload replaces the list
	 * rather than clearing it, and getCount reads its size.
	 */
	ArrayList<HashMap<String, String>> rows;
	private LayoutInflater inflater;
	private ListVCActivity activity;
	private String orderId;

	public VcListAdapter(ListVCActivity activity, String orderId) {
		this.orderId = orderId;
		this.activity = activity;
		this.inflater = LayoutInflater.from(activity);
		this.reloadRows();
	}

	// Fills the voucher number into the operator's USSD template and returns it as a tel: URI
	private Uri queryDialUri(String vcNumber, String countryCode,
			String operatorName, String action) {
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = activity.openOrCreateDatabase("recharge.db",
					Context.MODE_PRIVATE, null);
			c = db.rawQuery(
					"select ussd from shortcut where countryCode=? and operatorName=? and action=?",
					new String[] { countryCode, operatorName, action });
			// Only the first matching template is used. With no match, or on any exception, the
			// method returns null.
			while (c.moveToNext()) {
				// Each # is percent-encoded because an unescaped # in a tel: URI would start a
				// fragment and cut off the rest of the code.
				return Uri.parse("tel:"
						+ c.getString(0).replaceAll("充值码", vcNumber)
								.replaceAll("#", Uri.encode("#")));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return null;
	}

	private void reloadRows() {

		rows = new ArrayList<HashMap<String, String>>();
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = activity.openOrCreateDatabase("recharge.db",
					Context.MODE_PRIVATE, null);
			// The inner join drops vouchers whose order or country row is missing. Sorting by
			// faceValue descending lists higher values first.
			c = db
					.rawQuery(
							"select t1.faceValue,t1.vcNumber,t3.creditName,t1.isOperated,t1.id,t1.cardType,t2.countryCode,t2.operator from orderVC t1,orders t2,country t3 where t1.orderId=t2.orderId and t2.countryCode=t3.code and t1.orderId=?"
									+ " order by t1.faceValue desc",
							new String[] { this.orderId });

			while (c.moveToNext()) {
				HashMap<String, String> row = new HashMap<String, String>();
				row.put("faceValue", c.getString(0));
				row.put("vcNumber", c.getString(1));
				row.put("creditName", c.getString(2));
				row.put("isOperated", c.getString(3));
				row.put("id", c.getString(4));
				row.put("cardType", c.getString(5));
				row.put("countryCode", c.getString(6));
				row.put("operator", c.getString(7));
				rows.add(row);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (c != null) {
				c.close();
			}
			if (db != null) {
				db.close();
			}
		}

	}

	private void setOperated(String id) {
		SQLiteDatabase db = null;
		try {
			db = activity.openOrCreateDatabase("recharge.db",
					Context.MODE_PRIVATE, null);
			// Errors are only printed, and the reload below still runs, so a failed update leaves
			// the row shown as before.
			db.execSQL("update ordervc set isOperated=1 where id=?",
					new Object[] { id });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		// Rows are reloaded before notifyDataSetChanged so the list redraws with the new
		// isOperated value.
		this.reloadRows();
		this.notifyDataSetChanged();
	}

	public int getCount() {
		return rows.size();
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final ViewHolder h;
		final HashMap<String, String> row;
		if (convertView == null) {
			h = new ViewHolder();
			convertView = inflater.inflate(R.layout.list_vc, null);
			h.numberText = convertView
					.findViewById(R.id.line1);
			h.detailText = convertView
					.findViewById(R.id.line2);
			h.balanceButton = convertView
					.findViewById(R.id.balance);
			h.dataButton = convertView
					.findViewById(R.id.data);
			convertView.setTag(h);
		} else {
			h = (ViewHolder) convertView.getTag();
		}
		row = rows.get(position);
		// A null vcNumber makes the row show a fixed notice in the detail color and hide both
		// buttons. The click listener is cleared because a recycled view may still carry an old
		// one.
		if (row.get("vcNumber") == null) {
			h.numberText.setText("缺货,紧急采购中");
			h.numberText.setTextColor(h.detailText.getCurrentTextColor());
			h.numberText.setOnClickListener(null);
			h.balanceButton.setVisibility(View.GONE);
			h.dataButton.setVisibility(View.GONE);
		} else {
			h.numberText.setText(row.get("vcNumber") + " 复制");
			// A voucher with isOperated "0" is drawn green. Once any action sets it to 1, it takes
			// the detail line's color.
			h.numberText.setTextColor(row.get("isOperated").equals("0") ? Color
					.rgb(0, 255, 0) : h.detailText
					.getCurrentTextColor());
			h.numberText.setOnClickListener(new OnClickListener() {

				public void onClick(View v) {
					ClipboardManager cm = (ClipboardManager) activity
							.getSystemService(Context.CLIPBOARD_SERVICE);
					cm.setPrimaryClip(ClipData.newPlainText("text", row
							.get("vcNumber")));
					AppUtils.showMessageDialog(activity, "",
							"充值卡已复制到剪切板");
					setOperated(row.get("id"));
				}
			});

			// The last digit of cardType enables the balance button, the one before it the data button
			String cardType = row.get("cardType");
			// cardType needs at least two characters. For example, "10" shows only the data
			// button, "01" only the balance button, and "11" both.
			if (cardType.substring(cardType.length() - 1, cardType.length())
					.equals("1")) {
				h.balanceButton.setVisibility(View.VISIBLE);
				h.balanceButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// The voucher is marked before dialing, so it counts as operated even if
						// the dial is cancelled or no template matches.
						setOperated(row.get("id"));
						Uri uri = queryDialUri(row
								.get("vcNumber"), row.get("countryCode"), row
								.get("operator"), "buyBalance");
						Intent it = new Intent(Intent.ACTION_DIAL, uri);
						activity.startActivity(it);
					}
				});
			} else {
				h.balanceButton.setVisibility(View.GONE);
			}
			if (cardType.substring(cardType.length() - 2,
					cardType.length() - 1).equals("1")) {
				h.dataButton.setVisibility(View.VISIBLE);
				h.dataButton.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						setOperated(row.get("id"));
						Uri uri = queryDialUri(row
								.get("vcNumber"), row.get("countryCode"), row
								.get("operator"), "buyData");
						Intent it = new Intent(Intent.ACTION_DIAL, uri);
						activity.startActivity(it);
					}
				});
			} else {
				h.dataButton.setVisibility(View.GONE);
			}
		}
		// This runs for both branches, so rows without a number still show their face value and
		// credit name.
		h.detailText.setText(row.get("faceValue") + row.get("creditName")
				+ "   ");
		return convertView;
	}

}
