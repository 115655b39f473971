/*
 * Lists the locally stored top-placement orders for one service and lets the user pay again or
 * query the result for recent ones. The constructor reads every topPayment row for the activity's
 * serviceId once, newest first, into string maps. getView draws each row and picks its label or
 * button from the stored status and the order's age. The buttons call back into the owning
 * TopActivity: the pay flow runs the Alipay PayTask on a background thread and posts the result to
 * the activity's handler, and the query flow uses queryTopResult. The activity refreshes the list
 * by installing a new adapter, so this one never reloads.
 */
package com.syrinia.rechargeapplication.map.top;

import android.app.ProgressDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.syrinia.rechargeapplication.R;
import com.syrinia.rechargeapplication.map.ServiceCallback;
import com.syrinia.rechargeapplication.map.ServiceRequest;

import app.helpers.AppUtils;
import app.helpers.DesCipher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class OrderListAdapter extends BaseAdapter {

	private TopActivity activity;
	private LayoutInflater inflater;
	/**
	 * One map per order row, keyed by column name and ordered by createTime descending; filled
	 * only by loadOrders.
	 */
	private ArrayList<HashMap<String, String>> items;

	/**
	 * Caches a row's subviews and is stored as the row's tag, so recycled rows skip the
	 * findViewById lookups.
	 */
	private class ViewHolder {
		TextView priceText, expiryText, timeText, statusText;
		Button actionButton;
	}

	public OrderListAdapter(TopActivity ta) {
		this.activity = ta;
		this.inflater = LayoutInflater.from(ta);
		// Loads only once; callers show fresh data by creating a new adapter.
		loadOrders(ta.serviceId);
	}

	/**
	 * Reuses the row button as a pay button for orderId; returns the same button, which callers
	 * ignore.
	 */
	private Button bindPayButton(final Button button, final String orderId) {
		button.setText("支 付");
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The dialog is kept in the shared AppUtils field so the response handler, or
				// applyTopResult, can dismiss it.
				AppUtils.progressDialog = ProgressDialog.show(getActivity(OrderListAdapter.this), "", "正在支付中...", true, false);
				HashMap<String, String> params = new HashMap<String, String>();
				params.put("t", "payTop");
				params.put("orderId", orderId);
				ServiceRequest request = new ServiceRequest(params);
				request.send(getActivity(OrderListAdapter.this), new ServiceCallback() {
					public void onResponse(String response) {
						AppUtils.progressDialog.dismiss();
						HashMap<String, String> info = AppUtils.parseQueryToMap(response);
						// Stores the server's orderId on the activity, because the handler's
						// setOrderStatus updates the row named by that field.
						getActivity(OrderListAdapter.this).orderId = info.get("orderId");
						// A statusId in the response means the server already has a result, which
						// applyTopResult writes to the database before refreshing the list.
						// Otherwise the response carries an encrypted orderInfo for a new payment
						// attempt.
						if (info.get("statusId") != null) {
							getActivity(OrderListAdapter.this).applyTopResult(response);
						} else {
							// Decrypts the hex orderInfo, using this row's orderId as the key.
							String payInfo = new String(DesCipher.decryptHex(info.get("orderInfo"), orderId));
							Runnable payRunnable = new Runnable() {
								// payV2 blocks, so it runs off the UI thread; the result map goes
								// to the activity's handler as message what=1, the only code it
								// acts on.
								public void run() {
									PayTask alipay = new PayTask(getActivity(OrderListAdapter.this));
									Map<String, String> result = alipay.payV2(payInfo, true);
									Message msg = new Message();
									msg.what = 1;
									msg.obj = result;
									getActivity(OrderListAdapter.this).handler.sendMessage(msg);
								}
							};
							Thread payThread = new Thread(payRunnable);
							payThread.start();
						}
					}
				});
			}
		});
		return button;
	}

	private Button bindQueryButton(final Button button, final String orderId) {
		button.setText("查 询");
		button.setVisibility(View.VISIBLE);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// queryTopResult asks the server for this order's result and applies it through
				// applyTopResult.
				getActivity(OrderListAdapter.this).queryTopResult(orderId);
			}
		});
		return button;
	}

	static TopActivity getActivity(OrderListAdapter adapter) {
		return adapter.activity;
	}

	/**
	 * Reads columns by index: 6 and 7 are local 'YYYY-MM-DD HH:MM:SS' strings made by SQLite, and
	 * 8 is raw epoch seconds, which getView uses for the age check.
	 */
	private void loadOrders(String serviceId) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
			cursor = db.rawQuery(
					"select orderId,serviceId,price,months,amount,status,datetime(createTime,'unixepoch','localtime'),datetime(topEndTime,'unixepoch','localtime'),createTime from topPayment where serviceId=? order by createTime desc",
					new String[] { String.valueOf(serviceId) });
			items = new ArrayList<HashMap<String, String>>();
			while (cursor.moveToNext()) {
				HashMap<String, String> item = new HashMap<String, String>();
				item.put("orderId", cursor.getString(0));
				item.put("serviceId", cursor.getString(1));
				item.put("price", cursor.getString(2));
				item.put("months", cursor.getString(3));
				item.put("amount", cursor.getString(4));
				item.put("status", cursor.getString(5));
				item.put("createTime", cursor.getString(6));
				item.put("topEndTime", cursor.getString(7));
				item.put("createTimeLong", cursor.getString(8));
				items.add(item);
			}
		} catch (Exception e) {
			// Errors are only logged, and items keeps the rows read before the failure.
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}
	}

	public int getCount() {
		return items.size();
	}

	/**
	 * getItem and getItemId return fixed placeholders; rows are drawn only from getCount and
	 * getView.
	 */
	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View rowView;
		if (convertView == null) {
			holder = new ViewHolder();
			rowView = inflater.inflate(R.layout.list_top, null);
			holder.priceText = rowView.findViewById(R.id.line1);
			holder.expiryText = rowView.findViewById(R.id.line2);
			holder.timeText = rowView.findViewById(R.id.line3);
			holder.statusText = rowView.findViewById(R.id.status);
			holder.actionButton = rowView.findViewById(R.id.button);
			rowView.setTag(holder);
		} else {
			rowView = convertView;
			holder = (ViewHolder) convertView.getTag();
		}
		HashMap<String, String> item = items.get(position);
		holder.priceText.setText(
				item.get("price") + "¥ × " + item.get("months") + " = " + item.get("amount") + "¥    ");
		Drawable drawable = activity.getResources().getDrawable(R.drawable.zf);
		// setCompoundDrawables needs explicit bounds; 17×13 dp is scaled by density, e.g. density
		// 2 gives 34×26 px.
		drawable.setBounds(0, 0, (int) (17 * AppUtils.density), (int) (13 * AppUtils.density));
		holder.priceText.setCompoundDrawables(null, null, drawable, null);
		// Visibility is reset on every bind because a recycled row still carries the previous
		// order's state.
		holder.expiryText.setVisibility(View.GONE);
		// substring(0, 10) keeps the YYYY-MM-DD part; an end date of 1970-01-01 is treated as
		// unset and hidden.
		if (item.get("topEndTime") != null && !item.get("topEndTime").substring(0, 10).equals("1970-01-01")) {
			holder.expiryText.setText("到期日:" + item.get("topEndTime").substring(0, 10));
			holder.expiryText.setVisibility(View.VISIBLE);
		}
		holder.timeText.setText(item.get("createTime"));
		// Cutoff in epoch seconds, 86400 × 3 = 259200 seconds before now; orders created earlier
		// get only a label.
		final long threeDaysAgo = (System.currentTimeMillis() / 1000) - 86400 * 3;
		final long createTimeLong = Long.parseLong(item.get("createTimeLong"));
		holder.actionButton.setPadding(0, 0, 0, 0);
		holder.actionButton.setVisibility(View.GONE);
		holder.statusText.setVisibility(View.GONE);
		// Recent orders with status 1–3 get a pay button, 4 (set by the handler after a successful
		// payment) gets a query button, and 5 always shows a label; other values show nothing.
		switch (Integer.parseInt(item.get("status"))) {
		case 1:
			if (createTimeLong < threeDaysAgo) {
				holder.statusText.setText("未支付");
				holder.statusText.setVisibility(View.VISIBLE);
			} else {
				bindPayButton(holder.actionButton, item.get("orderId"));
			}
			break;
		case 2:
			if (createTimeLong < threeDaysAgo) {
				holder.statusText.setText("支付未果");
				holder.statusText.setVisibility(View.VISIBLE);
			} else {
				bindPayButton(holder.actionButton, item.get("orderId"));
			}
			break;
		case 3:
			if (createTimeLong < threeDaysAgo) {
				holder.statusText.setText("支付失败");
				holder.statusText.setVisibility(View.VISIBLE);
			} else {
				bindPayButton(holder.actionButton, item.get("orderId"));
			}
			break;
		case 4:
			if (createTimeLong < threeDaysAgo) {
				holder.statusText.setText("支付成功");
				holder.statusText.setVisibility(View.VISIBLE);
			} else {
				bindQueryButton(holder.actionButton, item.get("orderId"));
			}
			break;
		case 5:
			holder.statusText.setText("完成");
			holder.statusText.setVisibility(View.VISIBLE);
			break;
		}
		// The listener makes the row itself consume taps, which do nothing.
		rowView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
			}
		});
		return rowView;
	}
}
