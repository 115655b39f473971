/*
 * Shows the recharge cards bought in one order, read from the local recharge.db database. onCreate
 * takes the order id from the launching intent and loads the order's creation time for the header.
 * If the intent has an "isUpdated" extra, or no card row of the order lacks a number, the card
 * list is bound at once. Otherwise the cards are first fetched from the "vc" service and written
 * with saveVcNumbers, and the list is bound only after that. saveVcNumbers is also called from
 * BonusRequester.
 */
package com.syrinia.rechargeapplication.vc;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.syrinia.rechargeapplication.R;
import com.syrinia.rechargeapplication.map.CommentListAdapter;
import com.syrinia.rechargeapplication.map.ServiceCallback;
import com.syrinia.rechargeapplication.map.ServiceRequest;

import app.helpers.AppUtils;

import app.recharge.vc.VcListAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public class ListVCActivity extends AppCompatActivity {
	private ImageView backButton;
	private String createTimeText;
    private String createTimeValue;
	private String orderId;
	private ListView vcListView;
	ArrayList<HashMap<String,String>> vcList ;
	
	/**
	 * Reads the flat response map by index: id1, vcNumber1, cardType1, then id2 and so on,
	 * stopping at the first missing idN. A map holding id1 and id2 gives two updates and ends at
	 * i=3, and an empty map updates nothing. The database is opened and closed once per index, and
	 * a failed update is printed while the loop goes on.
	 */
	static void saveVcNumbers(Activity activity, HashMap<String,String> vcList) {
		int i=1;
		while (vcList.get("id"+i) != null) {
			SQLiteDatabase db = null;
			try {
				db = activity.openOrCreateDatabase("recharge.db", SQLiteDatabase.OPEN_READWRITE, null);
				db.execSQL("update ordervc set vcNumber=?,cardType=? where id=?", new Object[] {vcList.get("vcNumber"+i), vcList.get("cardType"+i), vcList.get("id"+i)} );
			}catch(Exception e) {
				e.printStackTrace();
			}finally {
				if (db!=null) {
					db.close();
				}
			}
			i++;
		}
	}
	
	static void reloadAdapter(ListVCActivity activity) {
		activity.bindAdapter();
	}
	
	/**
	 * True when at least one ordervc row of this order has a null vcNumber. A database error also
	 * yields false, so the screen then binds the list without fetching.
	 */
	private boolean hasPendingVc() {
		Cursor c=null;
		SQLiteDatabase db=null;
		
		try {
			db = openOrCreateDatabase("recharge.db", SQLiteDatabase.OPEN_READWRITE,null);
			c = db.rawQuery("select * from orderVC where orderId=? and vcNumber is null", new String[] {orderId});
			if (c.moveToNext()) {
				return true;
			}
			return false;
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
		return false;
	}
	
	/**
	 * Fills createTimeText with the creation time as a local date-time string and createTimeValue
	 * with the raw epoch seconds; when no order row matches, both stay unset.
	 */
	private void loadOrderInfo(){
		
		Cursor c=null;
		SQLiteDatabase db=null;
		
		try {
			db = openOrCreateDatabase("recharge.db", SQLiteDatabase.OPEN_READWRITE,null);
			c = db.rawQuery("select datetime(createTime,'unixepoch','localtime'),createTime from orders where orderId=?", new String[] {orderId});
			if (c.moveToNext()) {
				createTimeText    = c.getString(0);
				createTimeValue = c.getString(1);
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
	
	
	
	private void bindAdapter() {
		vcListView.setAdapter(new VcListAdapter(this, orderId));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_vc);
		
		AppUtils.setTransparentStatusBar(this);
		
		backButton = findViewById(R.id.back);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		final Intent intent = this.getIntent();
		orderId = intent.getStringExtra("orderId");
		final TextView createTimeLabel = findViewById(R.id.createTime);
		// loadOrderInfo must run before the two labels below read createTimeText and
		// createTimeValue.
		loadOrderInfo();
		createTimeLabel.setText(createTimeText);
		final TextView tip = findViewById(R.id.title);
		tip.setText(CommentListAdapter.formatTimeAgo(createTimeValue)+"购买的"+intent.getStringExtra("operator")+"充值卡");
		vcListView = findViewById(R.id.listView);
		vcList = new ArrayList<HashMap<String,String>>();
		if (intent.getStringExtra("isUpdated") == null && hasPendingVc()) {
			AppUtils.progressDialog = ProgressDialog.show(ListVCActivity.this, "", "正在查询充值卡...", true, false);
			final HashMap<String,String> postData = new HashMap<String,String>();
			postData.put("t", "getVCs");
			postData.put("orderId", orderId);
			postData.put("isCheckBonus", "0");
			ServiceRequest request = new ServiceRequest(postData);
			request.path = "vc";
			request.send(ListVCActivity.this, new ServiceCallback() {
				@Override
				public void onResponse(String response) {
					final HashMap<String,String> vcList = AppUtils.parseQueryToMap(response);
					saveVcNumbers(ListVCActivity.this, vcList);
					reloadAdapter(ListVCActivity.this);
				}
			});
		}else {
			bindAdapter();
		}
	}
}
