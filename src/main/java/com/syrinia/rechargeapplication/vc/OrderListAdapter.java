/*
 * Lists the locally stored orders that have a matching country row, newest first, with the
 * country's credit name beside the amount. loadOrders fills the orders list from recharge.db when
 * the adapter is built. getView turns each map into three text lines plus a button whose role
 * depends on the order's status and age. Finished orders open their card list and may offer an
 * invoice, recent unfinished ones restart payment through the owning fragment, and older
 * unfinished ones show only a status label.
 */
package com.syrinia.rechargeapplication.vc;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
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
import com.syrinia.rechargeapplication.invoice.InvoiceActivity;
import com.syrinia.rechargeapplication.wxapi.WXPayEntryActivity;

import app.helpers.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class OrderListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private VcRechargeFragment fragment;
	ArrayList<HashMap<String,String>> orders;
	private class OrderViewHolder {
		TextView firstLine;
		TextView secondLine;
		TextView thirdLine;
		Button payButton;
		Button invoiceButton;
		TextView statusText;
	}
	
	public OrderListAdapter(VcRechargeFragment fragment) {
		this.fragment = fragment;
		inflater = LayoutInflater.from(fragment.activity);
		loadOrders();
	}
	
	/**
	 * Builds a fresh list on each call. Column 6 is createTime formatted as a local date-time for
	 * display, while column 9 keeps the raw epoch seconds under createTimeLong for the age check
	 * in getView. On a database error the rows read so far are kept and the error is printed.
	 */
	void loadOrders() {
		orders = new ArrayList<HashMap<String,String>>();
		Cursor c = null;
		SQLiteDatabase db = null;
		try {
			db = fragment.activity.openOrCreateDatabase("recharge.db", SQLiteDatabase.OPEN_READWRITE, null);
			c = db.rawQuery("select t1.orderId,t1.countryCode,t1.operator,t1.credit,t1.way,t1.status,datetime(t1.createTime,'unixepoch','localtime'),t1.payment,t2.creditName,t1.createTime from orders t1,country t2 where t1.countryCode=t2.code "
					+" "+ " order by t1.createTime desc", null);
			while (c.moveToNext()) {
				HashMap<String,String> map = new HashMap<String,String>();
				map.put("orderId", c.getString(0));
				map.put("countryCode", c.getString(1));
				map.put("operator", c.getString(2));
				map.put("credit", c.getString(3));
				map.put("way",  c.getString(4));
				map.put("status", c.getString(5));
				map.put("createTime", c.getString(6));
				map.put("payment", c.getString(7));
				map.put("creditName", c.getString(8));
				map.put("createTimeLong", c.getString(9));
				orders.add(map);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			if (c!=null) {
				c.close();
			}
			if (db!=null) {
				db.close();
			}
		}
	}
	
	@Override
	public int getCount() {
		return orders.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * Rows are recycled: a new view gets an OrderViewHolder stored as its tag, and a reused view
	 * hands back the same holder, so every widget state below has to be set on each call.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		OrderViewHolder holder;
		View v;
		if (convertView == null) {
			holder = new OrderViewHolder();
			v = inflater.inflate(R.layout.list_order, null);
			holder.firstLine = v.findViewById(R.id.line1);
			holder.secondLine = v.findViewById(R.id.line2);
			holder.thirdLine = v.findViewById(R.id.line3);
			holder.payButton = v.findViewById(R.id.button1);
			holder.invoiceButton = v.findViewById(R.id.invoice);
			holder.statusText = v.findViewById(R.id.status);
			v.setTag(holder);
		} else {
			holder = (OrderViewHolder)convertView.getTag();
			v = convertView;
		}
		final HashMap<String,String> order = orders.get(position);
		holder.firstLine.setText(
				order.get("operator")
				+" "
				+order.get("credit")
				+order.get("creditName")
				+"   ");
		// Only alipay and wechat orders get a payment icon; any other way gets no icon and an
		// extra suffix after the amount.
		Drawable img = null;
		if ("alipay".equals(order.get("way"))) {
    		Resources res = fragment.activity.getResources();
    		img = res.getDrawable( R.drawable.zf );
		}else if ("wechat".equals(order.get("way"))){
    		Resources res = fragment.activity.getResources();
    		img = res.getDrawable( R.drawable.wx );
		}
    	
    	if (img != null) {
    		// The icon is 17 by 13 units multiplied by AppUtils.density. The other branch clears
    		// the compound drawable so that a recycled row does not keep a previous icon.
    		img.setBounds( 0, 0, (int)(17*AppUtils.density), (int)(13*AppUtils.density) );
    		holder.secondLine.setText(order.get("payment")+"¥   ");
    		holder.secondLine.setCompoundDrawables( null, null, img, null );
    	}else {
    		holder.secondLine.setCompoundDrawables( null, null, null, null );
    		holder.secondLine.setText(order.get("payment")+"¥   赠");
    	}
    	
		holder.thirdLine.setText( order.get("createTime") );
		
		holder.invoiceButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final Intent intent = new Intent(fragment.activity, InvoiceActivity.class);
				intent.putExtra("orderId", order.get("orderId"));
				fragment.activity.startActivity(intent);
			}
		});
		// Visibility is reset to its defaults here because a recycled row may still carry the
		// settings made for a different order.
		holder.invoiceButton.setVisibility(View.GONE);
		holder.statusText.setVisibility(View.GONE);
		holder.payButton.setVisibility(View.VISIBLE);
		// Status 4 turns the button into a link to ListVCActivity for this order; the invoice
		// button is shown only when the way is not bonus.
		if (order.get("status").equals("4")) {
			holder.payButton.setText("充值卡");
			holder.payButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					final Intent intent = new Intent(fragment.activity, ListVCActivity.class);
					intent.putExtra("orderId", order.get("orderId"));
					intent.putExtra("operator", order.get("operator"));
					fragment.activity.startActivity(intent);
				}
			});
			if (!order.get("way").equals("bonus")) {
				holder.invoiceButton.setVisibility(View.VISIBLE);
			}
		}else {
			long currentTime = System.currentTimeMillis()/(1000);
			// 只有7天内的订单可以查看详细
			if (Long.parseLong(order.get("createTimeLong")) >= currentTime-604800) {
				holder.payButton.setText("详细");
				holder.payButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Before the pay request goes to the fragment, the batch flag on
						// WXPayEntryActivity is cleared and a non-cancelable progress dialog is
						// stored in AppUtils.progressDialog.
						WXPayEntryActivity.isBatch = false;
						AppUtils.progressDialog = ProgressDialog.show(fragment.activity, "", "正在处理中...", true, false);
						HashMap<String,String> param = new HashMap<String,String>();
						param.put("t","pay");
						param.put("orderId", order.get("orderId"));
						fragment.startPayment(param);
					}
				});
			}else {
				holder.statusText.setVisibility(View.VISIBLE);
				holder.payButton.setVisibility(View.GONE);
			}
		}
		return v;
	}
}
