/*
 * Boots the app's main screen: a privacy dialog appears when no country preference is stored,
 * otherwise onAgree runs at once, may route through PermissionsActivity for coarse location, and
 * then init either asks for a country or builds the bottom navigation. The tabs live in the static
 * tabs map under keys "0" to "3". Each NavTab ties one title view, two icons and a fragment
 * together, and select hides or removes the tab being left before showing its own fragment.
 * onNewIntent sends picked phones, service updates, and payment and share results to whatever
 * fragment currently sits under key "1". Pending rows in the local recharge.db decide whether the
 * map tab starts current.
 */
package com.syrinia.rechargeapplication;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.syrinia.rechargeapplication.map.MapFragment;
import com.syrinia.rechargeapplication.vc.VcRechargeFragment;
import com.umeng.analytics.MobclickAgent;

import app.contact.DialFragment;
import app.helpers.AboutFragment;
import app.helpers.AppUtils;
import app.helpers.BaseFragment;
import app.helpers.PermissionChecker;

import app.country.BatchFragment;
import app.country.BatchHistoryFragment;
import app.country.PaymentTask;
import app.country.RechargeForm;

import app.recharge.bundle.BundleFragment;
import app.recharge.request.BonusTask;
import app.recharge.request.PayHost;
import app.recharge.request.RechargeFragment;
import app.recharge.request.RechargePaymentTask;

import java.util.HashMap;

public class MainActivity extends AppCompatActivity implements PrivacyPolicyDialog.PrivacyAgreeListener, CountrySelectDialog.OnCountrySelectedListener {

	/**
	 * Static so getTabFragment works without an instance. Key "1" is swapped by the show*Tab
	 * methods, so its fragment type varies and callers test it with instanceof before casting.
	 */
	public static HashMap <String, NavTab> tabs = new HashMap <String, NavTab> ();
	/**
	 * "0" makes a successful share end in a thank-you dialog. Any other value starts a BonusTask
	 * when the key "1" fragment is a PayHost.
	 */
	public static String shareType = "0";

	private PermissionChecker permissionChecker;
	/**
	 * Reassigned before each permission check, and an empty array requests nothing. Being static,
	 * it keeps its last value across activity instances.
	 */
	private static String [] permissions = {};

	/**
	 * Kept so onCountrySelected can dismiss the dialog it opened.
	 */
	private CountrySelectDialog countryDialog;
	/**
	 * Tab whose click waited on the permission screen. onActivityResult with request code 1
	 * finishes selecting it.
	 */
	private NavTab currentTab;
	/**
	 * Stays "0" when initTabs finds pending requests and makes the map tab current, and becomes
	 * "1" otherwise.
	 */
	private String currentTabId = "0";

	/**
	 * With an empty country preference the tabs are not built here but later, in
	 * onCountrySelected.
	 */
	private void init() {
		AppUtils.initApp(MainActivity.this);
		String country = AppUtils.getPreference(MainActivity.this, "country");
		if (country.equals("")) {
			countryDialog = new CountrySelectDialog();
			countryDialog.listener = MainActivity.this;
			countryDialog.show(getSupportFragmentManager(), "selectCountryDialog");
		}
		else {
			initTabs();
		}
	}

	/**
	 * A tabId with no entry, for example before initTabs has run, makes tabs.get return null and
	 * the field access throw NullPointerException.
	 */
	public static Fragment getTabFragment(String tabId) {
		return tabs.get(tabId).fragment;
	}

	/**
	 * A request with status 5 or an order with status 4 shows the map tab's title and makes that
	 * tab current. Otherwise the map tab stays hidden and the recharge tab is current. Recharge
	 * type 1 gives VcRechargeFragment, 0 gives RechargeFragment, and anything else gives
	 * BundleFragment.
	 */
	private void initTabs() {

		// Must come before any NavTab is built, because each constructor finds its title view in
		// this layout.
		setContentView(R.layout.main);

		TextView navigationInfo = findViewById(R.id.navigation_map);

		if (!hasPendingRequests()) {
			
			navigationInfo.setVisibility(View.GONE);
			tabs.put("0", new NavTab("0", R.id.navigation_map, R.drawable.map, R.drawable.map_selected, false, new MapFragment()));

			// The recharge type is fetched again for the == 0 test whenever this == 1 test fails,
			// so updateRechargeType can run twice per branch.
			if (RechargeForm.updateRechargeType(MainActivity.this, AppUtils.getPreference(MainActivity.this, "country")) == 1) {
				tabs.put("1", new NavTab("1", R.id.navigation_recharge, R.drawable.recharge, R.drawable.recharge_selected, true, new VcRechargeFragment()));
			}
			else if (RechargeForm.updateRechargeType(MainActivity.this, AppUtils.getPreference(MainActivity.this, "country")) == 0) {
				tabs.put("1", new NavTab("1", R.id.navigation_recharge, R.drawable.recharge, R.drawable.recharge_selected, true, new RechargeFragment()));
			}
			else {
				tabs.put("1", new NavTab("1", R.id.navigation_recharge, R.drawable.recharge, R.drawable.recharge_selected, true, new BundleFragment()));
			}

			currentTabId = "1";
		}
		else {
			navigationInfo.setVisibility(View.VISIBLE);
			tabs.put("0", new NavTab("0", R.id.navigation_map, R.drawable.map, R.drawable.map_selected, true, new MapFragment()));
			if (RechargeForm.updateRechargeType(MainActivity.this, AppUtils.getPreference(MainActivity.this, "country")) == 1) {
				tabs.put("1", new NavTab("1", R.id.navigation_recharge, R.drawable.recharge, R.drawable.recharge_selected, false, new VcRechargeFragment()));
			}
			else if (RechargeForm.updateRechargeType(MainActivity.this, AppUtils.getPreference(MainActivity.this, "country")) == 0) {
				tabs.put("1", new NavTab("1", R.id.navigation_recharge, R.drawable.recharge, R.drawable.recharge_selected, false, new RechargeFragment()));
			}
			else {
				tabs.put("1", new NavTab("1", R.id.navigation_recharge, R.drawable.recharge, R.drawable.recharge_selected, false, new BundleFragment()));
			}
		}
		// Dial and about never start current, so their fragments are first added by select when
		// clicked.
		tabs.put("2", new NavTab("2", R.id.navigation_shortcut, R.drawable.shortcut, R.drawable.shortcut_selected, false, new DialFragment()));
		tabs.put("3", new NavTab("3", R.id.navigation_about, R.drawable.about, R.drawable.about_selected, false, new AboutFragment()));
	}

	private class NavTab {
		String tag;
		public BaseFragment fragment;
		int iconRes;
		int selectedIconRes;
		TextView titleView;
		/**
		 * tag is the tab's key in tabs. When current is true, the fragment is added if needed and
		 * shown right away with a plain commit; otherwise it stays detached until select.
		 */
		NavTab(final String tag, int titleViewId, int iconRes, final int selectedIconRes, boolean current, BaseFragment fragment) {
			this.tag = tag;
			this.fragment = fragment;
			this.iconRes = iconRes;
			this.selectedIconRes = selectedIconRes;
			titleView = findViewById(titleViewId);
			Drawable drawable;
			if (current) {
				titleView.setTextColor(getResources().getColor(R.color.navigationTitleSelected));
				drawable = getResources().getDrawable(selectedIconRes);
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				if (!fragment.isAdded()) {
					ft.add(R.id.main_view, fragment);
				}
				ft.show(fragment).commit();
			}
			else {
				titleView.setTextColor(getResources().getColor(R.color.navigationTitle));
				drawable = getResources().getDrawable(iconRes);
			}
			// Icons are bounded to a 23 dp square, so a density of 2.0 gives 46 by 46 pixels.
			// onAgree sets AppUtils.density before any tab is built.
			drawable.setBounds(0, 0, (int)(23 * AppUtils.density), (int)(23 * AppUtils.density));
			titleView.setCompoundDrawables(null, drawable, null, null);
			titleView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// A click on the tab already shown does nothing.
					if (!currentTabId.equals(tag)) {
						currentTab = NavTab.this;
						if (tag.equals("0")) {
							// Only the map tab may need coarse location, and only while the
							// "services" preference is empty. The switch then waits for
							// onActivityResult with request code 1.
							if (AppUtils.getPreference(MainActivity.this, "services").equals("")) {
								permissions = new String[] {
									Manifest.permission.ACCESS_COARSE_LOCATION
								};
							}
							else {
								permissions = new String[] {};
							}
							if (permissionChecker.anyMissing(permissions)) {
								PermissionsActivity.launchForResultContinue(MainActivity.this, true, 1, permissions);
							}
							else {
								// The id passed is the tab being left, so it is deselected and
								// hidden before this tab is shown, and currentTabId is updated
								// afterwards.
								NavTab.this.select(currentTabId, false);
								currentTabId = tag;
							}
						}
						else {
							NavTab.this.select(currentTabId, false);
							currentTabId = tag;
						}
					}
				}
			});
		}
		/**
		 * With replace true, the old fragment is removed and this NavTab takes over the same key,
		 * which is how the show*Tab methods swap slot "1". With replace false, the old fragment is
		 * only hidden and can be shown again later.
		 */
		void select(String selectedTabId, boolean replace) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			tabs.get(selectedTabId).deselect();
			if (replace) {
				ft.remove(tabs.get(selectedTabId).fragment);
				tabs.put(selectedTabId, this);
			}
			else {
				ft.hide(tabs.get(selectedTabId).fragment);
			}
			if (!fragment.isAdded()) {
				ft.add(R.id.main_view, fragment);
			}
			ft.show(fragment);
			// Unlike commit, this does not throw IllegalStateException when the activity has
			// already saved its state.
			ft.commitAllowingStateLoss();
			Drawable drawable = getResources().getDrawable(selectedIconRes);
			drawable.setBounds(0, 0, (int)(23 * AppUtils.density), (int)(23 * AppUtils.density));
			titleView.setCompoundDrawables(null, drawable, null, null);
			titleView.setTextColor(getResources().getColor(R.color.navigationTitleSelected));
		}
		/**
		 * Changes only the title's look, and the caller must hide the fragment.
		 */
		void deselect() {
			Drawable drawable = getResources().getDrawable(iconRes);
			drawable.setBounds(0, 0, (int)(23 * AppUtils.density), (int)(23 * AppUtils.density));
			titleView.setCompoundDrawables(null, drawable, null, null);
			titleView.setTextColor(getResources().getColor(R.color.navigationTitle));
		}
	}

	/**
	 * Returns true as soon as one request row has a batchId. Any exception, such as a missing
	 * table in a freshly created database, is printed and yields false.
	 */
	public static boolean hasBatchRecords(Context context) {
		boolean hasBatchRecords = false;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = context.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
			cursor = db.rawQuery("select batchId from request where batchId is not null", null);
			while (cursor.moveToNext()) {
				hasBatchRecords = true;
				break;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return hasBatchRecords;
	}

	/**
	 * Checks requests with status 5 first and falls back to orders with status 4, and the first
	 * row found decides. Errors are printed and leave the result false.
	 */
	private boolean hasPendingRequests() {
		boolean hasPendingRequests = false;
		SQLiteDatabase db = null;
		Cursor cursor = null;
		try {
			db = openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
			cursor = db.rawQuery("select reqId from request where status=5", null);
			if (cursor.moveToNext()) {
				hasPendingRequests = true;
			}
			else {
				// The first cursor is closed here because the finally block closes only the one
				// that is current at the end.
				cursor.close();
				cursor = db.rawQuery("select orderId from orders where status=4", null);
				while (cursor.moveToNext()) {
					hasPendingRequests = true;
					break;
				}
			}
		}
		catch(Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
			}
		}
		return hasPendingRequests;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Drop saved fragment state so the tabs are rebuilt from scratch
		if (savedInstanceState != null) {
			savedInstanceState.putParcelable("android:support:fragments", null);
       	}
		// Runs after the fragments key is cleared, because this call is where saved fragments
		// would otherwise be restored.
		super.onCreate(savedInstanceState);
		// An empty country preference marks a first run: the dialog calls onAgree when accepted.
		if (AppUtils.getPreference(MainActivity.this, "country").equals("")) {
			PrivacyPolicyDialog privacyDialog = new PrivacyPolicyDialog();
			privacyDialog.agreeListener = MainActivity.this;
			privacyDialog.show(getSupportFragmentManager(), "privacyDialog");
		}
		else {
			this.onAgree();
		}
	}

	@Override
	public void onAgree() {
		AppUtils.density = getResources().getDisplayMetrics().density;
		permissionChecker = new PermissionChecker(MainActivity.this);
		// Location is requested at start only when pending requests make the map tab current.
		// Otherwise the static array keeps whatever it last held, which is empty on a first
		// launch.
		if (hasPendingRequests()) {
			if (AppUtils.getPreference(MainActivity.this, "services").equals("")) {
				permissions = new String[] {
					Manifest.permission.ACCESS_COARSE_LOCATION
				};
			}
			else {
				permissions = new String[] {};
			}
		}
		if (permissionChecker.anyMissing(permissions)) {
			// Request code 0 brings control back to init through onActivityResult.
			PermissionsActivity.launchForResultContinue(MainActivity.this, true, 0, permissions);
		}
		else {
			this.init();
		}
	}

	@Override
	public void onCountrySelected(String country) {
		// Stored before initTabs, so the recharge type lookup reads the new country.
		AppUtils.putPreference(MainActivity.this, "country", country);
		countryDialog.dismiss();
		initTabs();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			View view = getCurrentFocus();
			// A press outside the focused EditText hides the keyboard, and the event is still
			// passed on.
			if (AppUtils.isTouchOutsideEditText(view, ev)) {
				AppUtils.hideKeyboard(MainActivity.this, view.getWindowToken());
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// RESULT_FIRST_USER from the permission screen finishes the activity. Any other result
		// carries on with code 0 resuming startup or code 1 completing the deferred tab click.
		if (resultCode == Activity.RESULT_FIRST_USER) {
			finish();
		}
		else {
			if (requestCode == 0) {
				this.init();
			}
			if (requestCode == 1) {
				currentTab.select(currentTabId, false);
				currentTabId = currentTab.tag;
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reports resume and pause to the Umeng analytics agent.
		MobclickAgent.onResume(MainActivity.this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(MainActivity.this);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The static progress dialogs are dismissed so they are not left attached to a destroyed
		// window.
		if (RechargePaymentTask.progressDialog != null && RechargePaymentTask.progressDialog.isShowing()) {
			RechargePaymentTask.progressDialog.dismiss();
		}
		if (AppUtils.progressDialog != null && AppUtils.progressDialog.isShowing()) {
			AppUtils.progressDialog.dismiss();
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Extras are checked in order: selectPhone, then serviceOperation, and otherwise both
		// payment and share results, each handled on its own, so one intent can carry both.
		String selectPhone = intent.getStringExtra("selectPhone");
		if (selectPhone != null) {
			// isBatch must be present with selectPhone, or getStringExtra returns null and equals
			// throws.
			if (intent.getStringExtra("isBatch").equals("0")) {
				// A key "1" fragment that is neither RechargeFragment nor BundleFragment is cast
				// to VcRechargeFragment and only refreshes its list, ignoring the phone. An empty
				// selectPhone leaves the inputs untouched.
				if (tabs.get("1").fragment instanceof RechargeFragment) {
					RechargeFragment rechargeFragment = (RechargeFragment) tabs.get("1").fragment;
					if (selectPhone.equals("")) {
						return;
					}
					rechargeFragment.rechargeForm.phoneInput.setText(selectPhone);
				}
				else if (!(tabs.get("1").fragment instanceof BundleFragment)) {
					((VcRechargeFragment) tabs.get("1").fragment).refreshVcList();
				}
				else {
					BundleFragment bundleFragment = (BundleFragment) tabs.get("1").fragment;
					if (selectPhone.equals("")) {
						return;
					}
					bundleFragment.phoneInput.setText(selectPhone);
				}
			}
			else {
				// Each key of the parsed map becomes a phone with its value as the remark and
				// money "0". Map keys are unique, so a phone appears once per intent, in no set
				// order, appended after any existing items.
				BatchFragment batchFragment = (BatchFragment) tabs.get("1").fragment;
				HashMap <String, String> selectPhones = AppUtils.parseQueryToMap(selectPhone);
				for (String phone : selectPhones.keySet()) {
					HashMap <String, String> item = new HashMap <String, String> ();
					item.put("phone", phone);
					item.put("remark", selectPhones.get(phone));
					item.put("money", "0");
					batchFragment.batchItems.add(item);
				}
				// Without this, the list would not show the appended rows.
				batchFragment.adapter.notifyDataSetChanged();
			}
		}
		else if (intent.getStringExtra("serviceOperation") != null) {
			((MapFragment) tabs.get("0").fragment).refreshList();
		}
		else {
			// "0" means paid, "-2" means cancelled by the user, and any other value is treated as
			// a failure.
			String wechatPayResp = intent.getStringExtra("wechatPayResp");
			if (wechatPayResp != null) {
				if (intent.getStringExtra("isBatch").equals("0")) { // non-batch
					if (tabs.get("1").fragment instanceof RechargeFragment || tabs.get("1").fragment instanceof BundleFragment) {
						if (wechatPayResp.equals("0")) {
							// The request is marked finished before the delayed status query for
							// the same reqId is scheduled.
							RechargePaymentTask.finishRequest(MainActivity.this, true, intent.getStringExtra("reqId"));
							RechargePaymentTask.startDelayedQuery((PayHost) tabs.get("1").fragment, intent.getStringExtra("reqId"));
						}
						else {
							if (wechatPayResp.equals("-2")) { // user bailed
								AppUtils.showMessageDialog(MainActivity.this, "", "支付取消");
							}
							else {
								AppUtils.showMessageDialog(MainActivity.this, "", "支付失败");
							}
							RechargePaymentTask.finishRequest(MainActivity.this, false, intent.getStringExtra("reqId"));
						}
					}
					else {
						VcRechargeFragment vcRechargeFragment = (VcRechargeFragment) tabs.get("1").fragment;
						if (wechatPayResp.equals("0")) {
							vcRechargeFragment.markOrderStatus(true, intent.getStringExtra("reqId"));
							vcRechargeFragment.waitAndQueryResult(intent.getStringExtra("reqId"));
						}
						else {
							if (wechatPayResp.equals("-2")) { // user bailed
								AppUtils.showMessageDialog(MainActivity.this, "", "支付取消");
							}
							else {
								AppUtils.showMessageDialog(MainActivity.this, "", "支付失败");
							}
							vcRechargeFragment.markOrderStatus(false, intent.getStringExtra("reqId"));
						}
					}
				}
				else  { // batches
					if (wechatPayResp.equals("0")) {
						// Batch payments are tracked by batchId, not reqId.
						PaymentTask.setBatchPaid(MainActivity.this, true, intent.getStringExtra("batchId"));
						Toast.makeText(MainActivity.this, "支付成功", Toast.LENGTH_LONG).show();
					}
					else {
						if (wechatPayResp.equals("-2")) { // user bailed
							AppUtils.showMessageDialog(MainActivity.this, "", "支付取消");
						}
						else {
							AppUtils.showMessageDialog(MainActivity.this, "", "支付失败");
						}
						PaymentTask.setBatchPaid(MainActivity.this, false, intent.getStringExtra("batchId"));
					}
				}
			}
			String wechatShareResp = intent.getStringExtra("wechatShareResp");
			if (wechatShareResp != null) {
				if (wechatShareResp.equals("0")) {
					// PayHost fragments follow shareType. Any other fragment is cast to
					// VcRechargeFragment and asked for its bonus.
					if (tabs.get("1").fragment instanceof PayHost) {
						if (shareType.equals("0")) {
							AppUtils.showMessageDialog(MainActivity.this, "分享成功", "感谢分享");
						}
						else {
							// The dialog is stored in AppUtils.progressDialog, which onDestroy
							// dismisses. BonusTask receives reqId, "bonus" and openId.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									AppUtils.progressDialog = ProgressDialog.show(MainActivity.this, "", "正在生成红包...", true, false);
								}
							});
							BonusTask bonusTask = new BonusTask((PayHost) tabs.get("1").fragment);
							bonusTask.execute(intent.getStringExtra("reqId"), "bonus", intent.getStringExtra("openId"));
						}
					}
					else {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								AppUtils.progressDialog = ProgressDialog.show(MainActivity.this, "", "正在获取充值卡...", true, false);
							}
						});
						VcRechargeFragment vcRechargeFragment = (VcRechargeFragment) tabs.get("1").fragment;
						vcRechargeFragment.bonusShareInfo.requestBonus(vcRechargeFragment);
					}
				}
				else {
					AppUtils.showMessageDialog(MainActivity.this, "", "分享失败");
				}
			}
		}
	}

	/**
	 * Each show*Tab builds a fresh non-current NavTab on the recharge title view, relabels it, and
	 * swaps it into key "1" with replace, so the old fragment is removed and the new one is added
	 * by select.
	 */
	public void showRechargeCardTab(VcRechargeFragment vcRechargeFragment) {
		NavTab navTab = new NavTab("1", R.id.navigation_recharge, R.drawable.recharge, R.drawable.recharge_selected, false, vcRechargeFragment);
		navTab.titleView.setText("充值卡");
		navTab.select("1", true);
	}

	public void showPhoneBillTab(RechargeFragment rechargeFragment) {
		NavTab navTab = new NavTab("1", R.id.navigation_recharge, R.drawable.recharge, R.drawable.recharge_selected, false, rechargeFragment);
		navTab.titleView.setText("充话费");
		navTab.select("1", true);
	}

	public void showBatchTab(BatchHistoryFragment batchFragment) {
		// Batch tabs use the batch icons instead of the recharge ones.
		NavTab navTab = new NavTab("1", R.id.navigation_recharge, R.drawable.batch, R.drawable.batch_selected, false, batchFragment);
		navTab.titleView.setText("批量");
		navTab.select("1", true);
	}

	public void showFlowTab(BundleFragment bundleFragment) {
		NavTab navTab = new NavTab("1", R.id.navigation_recharge, R.drawable.recharge, R.drawable.recharge_selected, false, bundleFragment);
		navTab.titleView.setText("充流量");
		navTab.select("1", true);
	}

	public void showBatchPhoneTab(BatchFragment batchFragment) {
		NavTab navTab = new NavTab("1", R.id.navigation_recharge, R.drawable.batch, R.drawable.batch_selected, false, batchFragment);
		navTab.titleView.setText("批量");
		navTab.select("1", true);
	}
}
