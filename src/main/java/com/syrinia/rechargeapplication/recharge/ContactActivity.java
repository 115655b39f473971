/*
 * Lists the phone numbers already recharged for one country, read from the request table of the
 * local recharge.db database, and sends one chosen number or a set of numbers back to
 * MainActivity. onCreate reads countryCode, phones and isBatch from the intent, then
 * refreshAdapter fills the shared contacts list through loadPhones and hands it to a new
 * ContactAdapter. In single mode a row's select button returns one number. In batch mode
 * checkboxes fill the adapter's selectedRemarks, which the submit button turns into a query
 * string. The static remark and count helpers work on the same table. Each database helper opens
 * and closes its own connection and prints and swallows any exception.
 */
package com.syrinia.rechargeapplication.recharge;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syrinia.rechargeapplication.MainActivity;
import com.syrinia.rechargeapplication.R;

import app.helpers.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ContactActivity extends AppCompatActivity {
	
	private ImageView backButton;
	private ListView contactList;
	private Button submitButton;
	private ContactAdapter adapter;
	
	/**
	 * Country key that filters request rows in loadPhones; the adapter also uses it when writing
	 * remarks and hide state.
	 */
	String countryCode;
	/**
	 * The adapter holds this same list object, and loadPhones clears and refills it in place, so a
	 * bound adapter sees the new rows.
	 */
	ArrayList<HashMap<String,String>> contacts;
	/**
	 * Comma-separated numbers from the intent; the adapter treats a number as already chosen when
	 * ",number," occurs in this string.
	 */
	String phones;
	String batchFlag;//0：单个号码，其他：批量
	TextView selectAllView;
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// On each touch-down, the keyboard is hidden when the tap lands outside the focused edit
		// field, and the event still goes on to normal dispatch.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View v = getCurrentFocus();
			if (AppUtils.isTouchOutsideEditText(v, ev)) {
				AppUtils.hideKeyboard(this, v.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public void onConfigurationChanged(Configuration configuration) {
		super.onConfigurationChanged(configuration);
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact);
		
		AppUtils.setTransparentStatusBar(this);
		backButton = findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Clearing focus fires the remark field's focus listener in ContactAdapter, which
				// saves an edited remark before the screen is left; the activity then waits 100 ms
				// before opening the main screen.
				View v = getCurrentFocus();
				if (v != null)
					v.clearFocus();
				AppUtils.sleepQuietly(100L);
				openMain("");
			}
		});
		contactList = findViewById(R.id.listView_contacts);
		submitButton = findViewById(R.id.submit);
		selectAllView = findViewById(R.id.selectAll);
		
		Intent intent = getIntent();
		countryCode = intent.getStringExtra("countryCode");
		this.phones = intent.getStringExtra("phones");
		this.batchFlag = intent.getStringExtra("isBatch");
		
		// "0" is single-number mode: there is no submit or select-all, and rows show a select
		// button instead of a checkbox.
		if (this.batchFlag.equals("0")) {
			this.submitButton.setVisibility(View.GONE);
			this.selectAllView.setVisibility(View.GONE);
		} else {
			this.submitButton.setVisibility(View.VISIBLE);
			this.selectAllView.setVisibility(View.VISIBLE);
			this.submitButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// An empty selection only shows a dialog. Otherwise the phone-to-remark map
					// becomes a query string for MainActivity.
					if (adapter.selectedRemarks.size() == 0) {
						AppUtils.showMessageDialog(ContactActivity.this, "", "您还未选择充值号码");
						return;
					}
					openMain(AppUtils.buildQuery(adapter.selectedRemarks));
				}
			});
			this.selectAllView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The label text doubles as the toggle state. "全选" rebuilds the adapter with
					// state "1" to check the rows, and the other label rebuilds it with "0" to
					// clear them.
					if (selectAllView.getText().toString().equals("全选")) {
						selectAllView.setText("取消全选");
						refreshAdapter("1");
					} else {
						selectAllView.setText("全选");
						refreshAdapter("0");
					}
				}
			});
		}
		this.contacts = new ArrayList<>();
		// A null state leaves checkboxes unchecked, except the numbers already listed in phones.
		refreshAdapter(null);
	}
	
	/**
	 * Reloads the rows from the database and replaces the adapter, so the new adapter's
	 * selectedRemarks starts out empty.
	 */
	private void refreshAdapter(String state) {
		loadPhones(countryCode);
		adapter = new ContactAdapter(this, contacts, state);
		contactList.setAdapter(adapter);
		
	}
	
	/**
	 * Hands the chosen number or numbers and the unchanged batch flag to MainActivity, and
	 * finishes this screen so it does not stay on the back stack.
	 */
	void openMain(String selectPhone) {
		Intent intent = new Intent(this, MainActivity.class);
		intent.putExtra("selectPhone", selectPhone);
		intent.putExtra("isBatch", this.batchFlag);
		startActivity(intent);
		this.finish();
	}
	
	/**
	 * Builds a country_phone → remark map for each number in the given batch, or in the given
	 * request when batchId is null, using only non-empty remarks. Rows come sorted by country,
	 * then phone, then newest createTime first, so the first row of each group holds the newest
	 * remark and the rest of that group is skipped. For example, rows (c,p,"new") then (c,p,"old")
	 * give {"c_p":"new"}.
	 */
	private static HashMap<String, String> queryRemarks(Activity activity, String reqId, String batchId) {
		SQLiteDatabase db = null;
		Cursor c = null;
		HashMap<String, String> remarkMap = new HashMap<>();
		try {
			db = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
			String sql_query = batchId != null ? "select country,phone,remark from request where remark is not null and remark!='' and phone in  (select phone from request where batchId=?) " : "select country,phone,remark from request where remark is not null and remark!='' and phone in  (select phone from request where reqId=?) ";
			String queryArg = batchId != null ? batchId : String.valueOf(reqId);
			c = db.rawQuery(sql_query + " order by country,phone,createTime desc", new String[]{queryArg});
			String country_phone_temp = null;
			// 去除拼在一起的重复remark,key是country和phone,value是country和phone最后更新的remark
			while (c.moveToNext()) {
				if (country_phone_temp == null || !(c.getString(0) + "_" + c.getString(1)).equals(country_phone_temp)) {
					remarkMap.put(c.getString(0) + "_" + c.getString(1), country_phone_temp = c.getString(2));
				}
				country_phone_temp = c.getString(0) + "_" + c.getString(1);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != c) {
				c.close();
			}
			if (null != db) {
				db.close();
			}
		}
		return remarkMap;
	}
	
	/**
	 * Copies each number's newest remark onto all its rows, so every row for that country and
	 * phone ends up with one shared remark. Each key is split on "_" back into country and phone.
	 */
	public static void saveRemarks(Activity activity, String reqId, String batchId) {
		HashMap<String, String> remarkMap = queryRemarks(activity, reqId, batchId);
		SQLiteDatabase db = null;
		try {
			db = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
			for (Map.Entry<String, String> entry : remarkMap.entrySet()) {
				String key = entry.getKey();
				String[] parts = key.split("_");
				db.execSQL("update request set remark=? where country=? and phone=?", new String[]{entry.getValue(), parts[0], parts[1]});
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != db) {
				db.close();
			}
		}
	}
	
	
	/**
	 * NULL remarks are first stored as empty strings. Without that, the remark field's focus check
	 * would see a null cached value and save an untouched empty field.
	 */
	void loadPhones(String countryCode) {
		SQLiteDatabase db = null;
		Cursor c = null;
		contacts.clear();
		try {
			db = this.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
			// 更新request表中remark为null的数据
			String sql_tmp = "update request set remark='' where remark is NULL";
			db.execSQL(sql_tmp);
			
			sql_tmp = "select phone,remark,isHide from request where country=? order by createTime desc";
			c = db.rawQuery(sql_tmp, new String[]{String.valueOf(countryCode)});
			// Rows arrive newest first, so the first row kept for each phone is its latest. If 111
			// has a newer and an older row, only the newer remark and isHide reach contacts.
			ArrayList<String> seenPhones = new ArrayList<>();
			while (c.moveToNext()) {
				if (seenPhones.contains(c.getString(0))) {
					continue;
				}
				HashMap<String, String> map = new HashMap<>();
				map.put("phone", c.getString(0));
				map.put("remark", c.getString(1));
				map.put("isHide", c.getString(2));
				contacts.add(map);
				seenPhones.add(c.getString(0));
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != c) {
				c.close();
			}
			if (null != db) {
				db.close();
			}
		}
	}
	
	/**
	 * Counts every request row for the country, including repeats of the same number. Returns 0
	 * when no row comes back or the query fails.
	 */
	public static int countByCountry(Context context, String countryCode) {
		SQLiteDatabase db = null;
		Cursor c = null;
		try {
			db = context.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
			String sql_tmp = "select count(*) from request where country=?";
			c = db.rawQuery(sql_tmp, new String[]{String.valueOf(countryCode)});
			if (c.moveToNext()) {
				return c.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (null != c) {
				c.close();
			}
			if (null != db) {
				db.close();
			}
		}
		return 0;
	}
	
}
