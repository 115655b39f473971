/*
 * Screen for buying top placement for the service passed in the serviceId extra. onCreate fetches
 * price, code and maxMonth from the server, fills the month spinner, shows the local order list
 * and syncs the status of unfinished orders from the last 30 days. The pay button creates an order
 * on the server, inserts it locally with status 1, decrypts its orderInfo and runs the Alipay
 * PayTask on a background thread. The handler receives that result and either marks the order 4
 * and queries the server after a six-second countdown, or marks it 3. The orderId field names the
 * order in flight, static accessors let anonymous classes and OrderListAdapter reach private
 * fields, and every change rebuilds the list with a new OrderListAdapter.
 */
package com.syrinia.rechargeapplication.map.top;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alipay.sdk.app.PayTask;
import com.syrinia.rechargeapplication.R;
import com.syrinia.rechargeapplication.map.ServiceCallback;
import com.syrinia.rechargeapplication.map.ServiceRequest;

import app.helpers.AppUtils;
import app.helpers.DecimalMath;
import app.helpers.DesCipher;
import app.helpers.PayResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class TopActivity extends AppCompatActivity {

	private ImageView backButton;
	private TextView priceView, totalView;
	private Spinner monthSpinner;
	private Button payButton;
	/**
	 * Starts at "1", which matches the first spinner entry when maxMonth ≥ 1; replaced on each
	 * selection.
	 */
	private String months = "1";
	/**
	 * Filled from the getServiceTopInfo response; code is sent back unchanged with createTopOrder.
	 */
	private String price, total, code;
	/**
	 * Package-private so OrderListAdapter can read serviceId and set orderId; orderId is the order
	 * last created or paid, used by updateOrderStatus and startCountdown.
	 */
	String serviceId, orderId;
	private ListView listView;

	@SuppressLint("HandlerLeak")
	Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			if (msg.what == 1) {
				// A what=1 message carries the payV2 result map: status "9000" marks the order 4
				// and starts the countdown query, and anything else marks it 3. The list is
				// rebuilt after any message.
				PayResult payResult = new PayResult((Map<String, String>) msg.obj);
				payResult.getResult();
				String resultStatus = payResult.getResultStatus();
				if (TextUtils.equals(resultStatus, "9000")) {
					setOrderStatus(TopActivity.this, "4");
					startCountdown();
				} else {
					AppUtils.showMessageDialog(TopActivity.this, "", "未支付");
					setOrderStatus(TopActivity.this, "3");
				}
			}
			listView.setAdapter(new OrderListAdapter(TopActivity.this));
		}
	};

	/**
	 * orderIds is comma-joined; the response uses numbered keys orderId1, statusId1, orderId2 and
	 * so on. The loop stops at the first missing orderIdN, so a reply with two orders makes two
	 * updates and ends at i = 3.
	 */
	private void syncTopStatus(String orderIds) {
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("t", "synTopStatus");
		params.put("orderIds", orderIds);
		ServiceRequest request = new ServiceRequest(params);
		request.send(this, new ServiceCallback() {
			public void onResponse(String response) {
				HashMap<String, String> info = AppUtils.parseQueryToMap(response);
				SQLiteDatabase db = null;
				try {
					db = TopActivity.this.openOrCreateDatabase("recharge.db", MODE_PRIVATE, null);
					int i = 1;
					while (info.get("orderId" + i) != null) {
						ArrayList<Object> args = new ArrayList<Object>();
						args.add(info.get("statusId" + i));
						args.add(info.get("topStartTime" + i));
						args.add(info.get("topEndTime" + i));
						String finishTime = "";
						// A finishTime other than "0" also overwrites createTime, the column the
						// list sorts by and ages against. It is added before orderId because the
						// placeholders are positional.
						if (!info.get("finishTime" + i).equals("0")) {
							finishTime = ",createTime=?";
							args.add(info.get("finishTime" + i));
						}
						args.add(info.get("orderId" + i));
						db.execSQL("update topPayment set status=?,topStartTime=?,topEndTime=?" + finishTime
								+ " where orderId=?", args.toArray());
						i++;
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (db != null)
						db.close();
				}
				listView.setAdapter(new OrderListAdapter(TopActivity.this));
			}
		});
	}

	/**
	 * Updates the row named by the orderId field, not by a parameter, so orderId must be set
	 * first.
	 */
	private void updateOrderStatus(String status) {
		SQLiteDatabase db = null;
		try {
			db = this.openOrCreateDatabase("recharge.db", MODE_PRIVATE, null);
			db.execSQL("update topPayment set status=? where orderId=?", new Object[] { status, orderId });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top);
		AppUtils.setTransparentStatusBar(TopActivity.this);
		serviceId = getIntent().getStringExtra("serviceId");
		backButton = findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				TopActivity.this.finish();
			}
		});
		priceView = findViewById(R.id.price);
		monthSpinner = findViewById(R.id.month);
		totalView = findViewById(R.id.total);
		payButton = findViewById(R.id.alipay);
		listView = findViewById(R.id.listView_tops);
		payButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty price view means the top info has not loaded. A "0" month entry means
				// no more months can be bought.
				if (getPriceView(TopActivity.this).getText().toString().equals("")) {
					AppUtils.showMessageDialog(TopActivity.this, "", "未能获取到置顶价格，请重新进入");
				} else if (getMonthSpinner(TopActivity.this).getSelectedItem().toString().equals("0")) {
					AppUtils.showMessageDialog(TopActivity.this, "", "当前已达到最长最顶时间");
				} else {
					AppUtils.progressDialog = ProgressDialog.show(TopActivity.this, "", "正在生成订单中...", true, false);
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("t", "createTopOrder");
					params.put("serviceId", serviceId);
					params.put("price", getPrice(TopActivity.this));
					params.put("code", getCode(TopActivity.this));
					params.put("months", getMonth(TopActivity.this));
					ServiceRequest request = new ServiceRequest(params);
					request.send(TopActivity.this, new ServiceCallback() {
						public void onResponse(String response) {
							AppUtils.progressDialog.dismiss();
							HashMap<String, String> info = AppUtils.parseQueryToMap(response);
							orderId = info.get("orderId");
							// The local row is inserted before payment starts, so the order shows
							// in the list with status 1 even if payment is abandoned.
							insertOrderFromMap(TopActivity.this, info);
							listView.setAdapter(new OrderListAdapter(TopActivity.this));
							// Decrypted with the new orderId as the key, the same way
							// OrderListAdapter's pay flow does it.
							String payInfo = new String(DesCipher.decryptHex(info.get("orderInfo"), orderId));
							Runnable payRunnable = new Runnable() {
								public void run() {
									PayTask alipay = new PayTask(TopActivity.this);
									Map<String, String> result = alipay.payV2(payInfo, true);
									Message msg = new Message();
									msg.what = 1;
									msg.obj = result;
									handler.sendMessage(msg);
								}
							};
							Thread payThread = new Thread(payRunnable);
							payThread.start();
						}
					});
				}
			}
		});
		// Fetches the price, code and month limit for this service; the views are updated inside
		// runOnUiThread.
		AppUtils.progressDialog = ProgressDialog.show(TopActivity.this, "", "正在获取置顶信息中...", true, false);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("t", "getServiceTopInfo");
		params.put("serviceId", serviceId);
		ServiceRequest request = new ServiceRequest(params);
		request.send(TopActivity.this, new ServiceCallback() {
			public void onResponse(final String response) {
				AppUtils.progressDialog.dismiss();
				TopActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						HashMap<String, String> info = AppUtils.parseQueryToMap(response);
						setPrice(TopActivity.this, info.get("price"));
						setCode(TopActivity.this, info.get("code"));
						// The total starts at one month's price, matching the default months
						// value.
						setTotal(TopActivity.this, info.get("price"));
						getPriceView(TopActivity.this).setText(getPrice(TopActivity.this) + "¥");
						// maxMonth 0 gives a single "0" entry that the pay button refuses;
						// otherwise the entries run from 1 to maxMonth, e.g. 3 gives "1", "2",
						// "3".
						int maxMonth = Integer.parseInt(info.get("maxMonth"));
						ArrayAdapter<String> months = new ArrayAdapter<String>(TopActivity.this,
								R.layout.spinner_top_month);
						months.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
						if (maxMonth == 0) {
							months.add("0");
						} else {
							for (int i = 1; i <= maxMonth; i++) {
								months.add("" + i);
							}
						}
						getMonthSpinner(TopActivity.this).setAdapter(months);
						getMonthSpinner(TopActivity.this).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

							public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
								setMonth(TopActivity.this,
										getMonthSpinner(TopActivity.this).getSelectedItem().toString());
								// DecimalMath multiplies the price and month strings, e.g. a price
								// of 10 for 3 months gives a total of 30.
								setTotal(TopActivity.this, DecimalMath.multiply(getPrice(TopActivity.this),
										getMonth(TopActivity.this)));
								getTotalView(TopActivity.this).setText(getTotal(TopActivity.this) + "¥");
							}

							public void onNothingSelected(AdapterView<?> parent) {

							}
						});
						// Setting the adapter selects the first entry, so "0" here means maxMonth
						// was 0.
						if (getMonthSpinner(TopActivity.this).getSelectedItem().toString().equals("0")) {
							AppUtils.showMessageDialog(TopActivity.this, "", "当前已达到最长最顶时间");
						}
					}
				});
			}
		});
		// Shows the local orders at once; the server sync runs only when there are unfinished
		// orders to send.
		listView.setAdapter(new OrderListAdapter(TopActivity.this));
		String unpaidOrderIds = loadUnpaidOrderIds();
		if (unpaidOrderIds.length() > 0) {
			syncTopStatus(unpaidOrderIds);
		}
	}

	/**
	 * Collects orders not at status 5 and created within 86400 × 30 = 2592000 seconds. The
	 * trailing comma is removed, so "a,b," becomes "a,b"; returns an empty string when there are
	 * none or on error.
	 */
	private String loadUnpaidOrderIds() {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		String orderIds = "";
		try {
			db = this.openOrCreateDatabase("recharge.db", MODE_PRIVATE, null);
			final long thirtyDaysAgo = (System.currentTimeMillis() / 1000) - 86400 * 30;
			cursor = db.rawQuery("select orderId from topPayment where status!=5 and createTime>" + thirtyDaysAgo,
					null);
			while (cursor.moveToNext()) {
				orderIds += cursor.getString(0) + ",";
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null)
				cursor.close();
			if (db != null)
				db.close();
		}
		if (orderIds.length() > 0) {
			orderIds = orderIds.substring(0, orderIds.length() - 1);
		}
		return orderIds;
	}

	private void insertTopOrder(HashMap<String, String> info) {
		SQLiteDatabase db = null;
		try {
			db = this.openOrCreateDatabase("recharge.db", MODE_PRIVATE, null);
			// Values follow the table's column order; a new row starts with status 1 and zeros in
			// the last two columns.
			db.execSQL("insert into topPayment VALUES (?,?,?,?,?,?,?,?,?)",
					new Object[] { info.get("orderId"), info.get("serviceId"), info.get("price"), info.get("months"),
							info.get("amount"), info.get("createTime"), 1, 0, 0 });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
		}
	}

	/**
	 * Called by queryTopResult and by OrderListAdapter's pay flow, and both open the shared
	 * progress dialog dismissed here. It applies the same update as syncTopStatus using unnumbered
	 * keys.
	 */
	void applyTopResult(String response) {
		AppUtils.progressDialog.dismiss();
		HashMap<String, String> info = AppUtils.parseQueryToMap(response);
		SQLiteDatabase db = null;
		try {
			db = this.openOrCreateDatabase("recharge.db", MODE_PRIVATE, null);
			ArrayList<Object> args = new ArrayList<Object>();
			args.add(info.get("statusId"));
			args.add(info.get("topStartTime"));
			args.add(info.get("topEndTime"));
			String finishTime = "";
			if (!info.get("finishTime").equals("0")) {
				finishTime = ",createTime=?";
				args.add(info.get("finishTime"));
			}
			args.add(info.get("orderId"));
			db.execSQL("update topPayment set status=?,topStartTime=?,topEndTime=?" + finishTime
					+ " where orderId=?", args.toArray());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (db != null)
				db.close();
		}
		listView.setAdapter(new OrderListAdapter(TopActivity.this));
		AppUtils.showMessageDialog(this, "", "置顶成功");
	}

	/**
	 * Shows a six-step progress bar while a background thread waits six seconds, then queries the
	 * order's result.
	 */
	private void startCountdown() {

		final ProgressDialog pBar = new ProgressDialog(TopActivity.this);
		pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		pBar.setCancelable(false);
		pBar.setCanceledOnTouchOutside(false);
		pBar.setTitle("支付成功");
		pBar.setMax(6);
		pBar.setMessage("6秒后自动查询处理结果");
		pBar.show();

		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// a step only counts once its sleep finished without interruption
				for (int counter = 0; counter < 6;) {
					try {
						Thread.sleep(1000);
						pBar.incrementProgressBy(1);
						pBar.incrementSecondaryProgressBy(1);
						counter++;
					} catch (Exception e) {

					}
				}
				// Dismissing the dialog and starting the query touch views, so they run on the UI
				// thread.
				TopActivity.this.runOnUiThread(new Runnable() {
					public void run() {
						pBar.dismiss();
						queryTopResult(orderId);
					}
				});
			}
		});
		thread.start();
	}

	void queryTopResult(String orderId) {
		// Opens the shared progress dialog that applyTopResult dismisses when the response
		// arrives.
		AppUtils.progressDialog = ProgressDialog.show(TopActivity.this, "", "正在查询处理结果...", true, false);
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("t", "queryTopPayment");
		params.put("orderId", orderId);
		ServiceRequest request = new ServiceRequest(params);
		request.send(TopActivity.this, new ServiceCallback() {
			public void onResponse(String response) {
				applyTopResult(response);
			}
		});
	}

	/**
	 * Static accessors let the anonymous listeners and callbacks, and OrderListAdapter, read and
	 * write this activity's private fields.
	 */
	static String getCode(TopActivity ta) {
		return ta.code;
	}

	static ListView getListView(TopActivity ta) {
		return ta.listView;
	}

	static Spinner getMonthSpinner(TopActivity ta) {
		return ta.monthSpinner;
	}

	static String getMonth(TopActivity ta) {
		return ta.months;
	}

	static TextView getPriceView(TopActivity ta) {
		return ta.priceView;
	}

	static String getPrice(TopActivity ta) {
		return ta.price;
	}

	static TextView getTotalView(TopActivity ta) {
		return ta.totalView;
	}

	static String getTotal(TopActivity ta) {
		return ta.total;
	}

	static void setCode(TopActivity ta, String code) {
		ta.code = code;
	}

	static void setMonth(TopActivity ta, String months) {
		ta.months = months;
	}

	static void setPrice(TopActivity ta, String price) {
		ta.price = price;
	}

	static void setTotal(TopActivity ta, String total) {
		ta.total = total;
	}

	/**
	 * Wrappers let the response callback and the handler reach the private database helpers.
	 */
	static void insertOrderFromMap(TopActivity ta, HashMap<String, String> info) {
		ta.insertTopOrder(info);
	}

	static void setOrderStatus(TopActivity ta, String status) {
		ta.updateOrderStatus(status);
	}

}
