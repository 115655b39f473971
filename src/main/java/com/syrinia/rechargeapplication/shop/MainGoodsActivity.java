/*
 * Hosts a shop screen whose bottom bar switches between a goods list, an add-goods form, a cart
 * and a personal page, plus a home entry that closes the screen. onCreate reads the intent's
 * bundle. When the shop has no goods it asks for camera and storage rights, and it builds the tabs
 * in init either at once or after the permission screen returns request 0. Each Tab owns a title
 * view and a fragment, and a click records that tab in currentTab. If rights are missing, the
 * switch waits for request 1 in onActivityResult; otherwise select hides the old fragment and
 * shows the new one. onNewIntent also handles phone picks, service refreshes and payment and share
 * replies for MainActivity's tabs.
 */
package com.syrinia.rechargeapplication.shop;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;

import com.syrinia.rechargeapplication.MainActivity;
import com.syrinia.rechargeapplication.PermissionsActivity;
import com.syrinia.rechargeapplication.R;
import com.syrinia.rechargeapplication.map.MapFragment;
import com.syrinia.rechargeapplication.map.PhotoPicker;
import com.luck.picture.lib.entity.LocalMedia;
import com.umeng.analytics.MobclickAgent;

import app.goods.AddGoodsFragment;
import app.country.BatchFragment;
import app.country.PaymentTask;
import cart.CartFragment;
import shop.goods.GoodsFragment;
import app.helpers.AppUtils;
import app.helpers.BaseFragment;
import app.helpers.PermissionChecker;
import personal.PersonalFragment;
import app.recharge.request.BonusTask;
import app.recharge.request.RechargeFragment;
import app.recharge.request.RechargePaymentTask;

import java.util.HashMap;
import java.util.List;

public class MainGoodsActivity extends AppCompatActivity implements PhotoPicker.PickResultListener {

    /**
     * Binds one bottom-bar title view to its fragment and two icons. The constructor draws the
     * starting state and, when isSelected, adds the fragment to main_view at once. A null fragment
     * turns the entry into a close button.
     */
    private class Tab {
        Tab(String key, int titleResId, int normalIconResId, int selectedIconResId, boolean isSelected, BaseFragment shopFragment) {
            this.key = key;
            this.fragment = shopFragment;
            this.normalIconRes = normalIconResId;
            this.selectedIconRes = selectedIconResId;

            this.titleView = findViewById(titleResId);
            Drawable drawable;
            if (isSelected) {
                titleView.setTextColor(getResources().getColor(R.color.navigationTitleSelected));
                drawable = getResources().getDrawable(selectedIconResId);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                ft.add(R.id.main_view, shopFragment).show(shopFragment).commit();
            } else {
                titleView.setTextColor(getResources().getColor(R.color.navigationTitle));
                drawable = getResources().getDrawable(normalIconResId);
            }

            // Icons are a square of 23 dp in pixels, e.g. density 2.0 gives 46 by 46; select and
            // deselect use the same size.
            drawable.setBounds(0, 0, (int)(23 * AppUtils.density), (int)(23 * AppUtils.density));
            titleView.setCompoundDrawables(null, drawable, null, null);
            this.titleView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fragment == null) {
                        finish();
                    } else {
                        // Clicking the tab that is already shown does nothing.
                        if (!getCurrentTabKey(MainGoodsActivity.this).equals(key)) {
                            // currentTab is recorded before the permission check so
                            // onActivityResult can finish the switch when the permission screen is
                            // needed.
                            setCurrentTab(MainGoodsActivity.this, Tab.this);
                            if (key.equals("addGoods")) {
                                // permissions is static, so the list set here stays in force for
                                // later clicks on other tabs and for other instances.
                                setPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE});
                            }
                            if (getPermissionChecker(MainGoodsActivity.this).anyMissing(getPermissions())) {
                                PermissionsActivity.launchForResult(MainGoodsActivity.this, 1, getPermissions());
                            } else {
                                // select reads the old key to hide that fragment, so currentTabKey
                                // moves only afterwards.
                                select(getCurrentTabKey(MainGoodsActivity.this), false);
                                setCurrentTabKey(MainGoodsActivity.this, key);
                            }
                        }
                    }
                }
            });
        }
        /**
         * Deselects the tab under preTabKey, then removes or hides its fragment, adds this
         * fragment to main_view on first use and shows it. With remove true, this tab also takes
         * over the map entry of preTabKey. commitAllowingStateLoss does not throw if the activity
         * state was already saved.
         */
        void select(String preTabKey, boolean remove) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            tabs.get(preTabKey).deselect();
            if (remove) {
                ft.remove(tabs.get(preTabKey).fragment);
                tabs.put(preTabKey, Tab.this);
            } else {
                ft.hide(tabs.get(preTabKey).fragment);
            }
            if (!fragment.isAdded()) ft.add(R.id.main_view, fragment);
            ft.show(fragment);
            ft.commitAllowingStateLoss();
            Drawable drawable = getResources().getDrawable(selectedIconRes);
            drawable.setBounds(0, 0, (int)(23 * AppUtils.density), (int)(23 * AppUtils.density));
            titleView.setCompoundDrawables(null, drawable, null, null);
            titleView.setTextColor(getResources().getColor(R.color.navigationTitleSelected));
        }
        /**
         * Restores the normal icon and title colour; hiding the fragment is left to select.
         */
        void deselect() {
            Drawable drawable = getResources().getDrawable(normalIconRes);
            drawable.setBounds(0, 0, (int)(23 * AppUtils.density), (int)(23 * AppUtils.density));
            titleView.setCompoundDrawables(null, drawable, null, null);
            titleView.setTextColor(getResources().getColor(R.color.navigationTitle));
        }

        TextView titleView;
        public BaseFragment fragment;
        String key;
        int normalIconRes;
        int selectedIconRes;
    }

    /**
     * This instance's tabs by key; each instance keeps its own, so a second shop screen leaves
     * them alone.
     */
    public HashMap<String, Tab> tabs = new HashMap<>();
    /**
     * Read when a share reply arrives: "0" only thanks the user, and any other value starts a
     * bonus request. It is static, so its value outlives this instance.
     */
    public static String shareFlag = "0";
    /**
     * Permissions the next check asks for. The list is static and shared by every instance, and it
     * is set in onCreate and by a click on the addGoods tab.
     */
    private static String[] permissions = new String[0];

    /**
     * Builds the tabs. The tab created with isSelected true adds its fragment at once, so the
     * layout must be set first. It needs bundle, so it runs only after onCreate has read it.
     */
    private void init() {
        setContentView(R.layout.activity_main_goods);

        // 初始化手机状态栏
        AppUtils.setTransparentStatusBar(this);

        // "home" 无页面, 点击时结束当前页面
        tabs.put("home", new Tab("home", R.id.navigation_home, R.drawable.home,
                R.drawable.home, false, null));

        // The add-goods entry is shown only when the shop's userId matches the logged-in user's.
        findViewById(R.id.navigation_addGoods)
                .setVisibility(bundle.getString("userId").equals(AppUtils.getUserInfo(this).get("userId")) ? View.VISIBLE : View.GONE);

        // An owner with no goods starts on add-goods. Everyone else starts on the goods list,
        // which matches currentTabKey's initial value.
        if (bundle.getString("goodsCount").equals("0") && bundle.getString("userId").equals(AppUtils.getUserInfo(this).get("userId"))) {
            tabs.put("listGoods", new Tab("listGoods", R.id.navigation_goods, R.drawable.goods, R.drawable.goods_selected, false, new GoodsFragment()));
            tabs.put("addGoods", new Tab("addGoods", R.id.navigation_addGoods, R.drawable.add_goods, R.drawable.add_goods_selected, true, new AddGoodsFragment()));
            currentTabKey = "addGoods";
        } else {
            tabs.put("listGoods", new Tab("listGoods", R.id.navigation_goods, R.drawable.goods, R.drawable.goods_selected, true, new GoodsFragment()));
            tabs.put("addGoods", new Tab("addGoods", R.id.navigation_addGoods, R.drawable.add_goods, R.drawable.add_goods_selected, false, new AddGoodsFragment()));
        }
        ((GoodsFragment)tabs.get("listGoods").fragment).serviceName = bundle.get("title").toString();
        tabs.put("cart", new Tab("cart", R.id.navigation_cart, R.drawable.cart, R.drawable.cart_selected, false, new CartFragment()));
        tabs.put("personal", new Tab("personal", R.id.navigation_personal, R.drawable.personal, R.drawable.personal_selected, false, new PersonalFragment()));
    }

    /**
     * Set only by tab clicks, so it is null until the first one.
     */
    private Tab currentTab;

    /**
     * Key of the tab whose fragment is shown; select relies on it naming an entry in tabs.
     */
    private String currentTabKey = "listGoods";

    /**
     * Extras passed under the key bundle; onCreate and init read goodsCount, userId and title from
     * it.
     */
    public Bundle bundle;

    private PermissionChecker permissionChecker;

    @Override
    public boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Runs on each touch-down before any view sees it, and the event is always passed on
        // afterwards.
        if(motionEvent.getAction()== MotionEvent.ACTION_DOWN){
            // 按需隐藏软键盘
            View mv = getCurrentFocus();
            if(AppUtils.isTouchOutsideEditText(mv,motionEvent)){
                AppUtils.hideKeyboard(this,mv.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(motionEvent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 0 is the permission screen opened in onCreate, and request 1 the one opened by a
        // tab click. Result code 1 on request 0 closes the screen.
        if (requestCode == 0 && resultCode == 1) { //未授权
            this.finish();
        } else {
            if (requestCode == 0) {
                // The tabs are built only now, because onCreate skipped init while it waited.
                init();
            }
            if (requestCode == 1) {
                // Finishes the switch a tab click left pending: the tab saved in currentTab is
                // shown in place of the old key, and the key then moves to it.
                currentTab.select(currentTabKey, false);
                currentTabKey = currentTab.key;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Must run before super.onCreate, where the support fragment manager reads this key;
            // init then builds fresh fragments.
            savedInstanceState.putParcelable("android:support:fragments", null);//不恢复旧的 Fragment 状态
        }
        super.onCreate(savedInstanceState);
        bundle = getIntent().getBundleExtra("bundle");
        permissionChecker = new PermissionChecker(this);

        // A shop with no goods opens on add-goods for its owner, so camera and storage are asked
        // for up front; otherwise the list is empty.
        if (bundle.getString("goodsCount").equals("0")) {
            permissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else {
            permissions = new String[0];
        }
        // When rights are missing, init waits for onActivityResult with request 0.
        if (this.permissionChecker.anyMissing(permissions)) {
            PermissionsActivity.launchForResult(this, 0, permissions);
        } else {
            init();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The progress dialog is a shared static field that the share path below also sets.
        // Dismissing it here keeps it from outliving the window it was shown on.
        Dialog loadingDialog = AppUtils.progressDialog;
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    /**
     * Results from other screens and WeChat callbacks arrive here. selectPhone and
     * serviceOperation each end the method, while the payment and share replies are both checked.
     * The recharge, batch and map fragments they reach are MainActivity's tabs.
     */
    @Override
    protected void onNewIntent(Intent newIntent) {
        super.onNewIntent(newIntent);

        // selectPhone
        String selectPhone = newIntent.getStringExtra("selectPhone");
        if (selectPhone != null) {
            // isBatch "0" fills the single recharge form; any other value appends rows to the
            // batch list.
            if (newIntent.getStringExtra("isBatch").equals("0")) {

                RechargeFragment rechargeFragment = (RechargeFragment)MainActivity.getTabFragment("1");
                rechargeFragment.refreshView();

                // An empty pick still refreshes the form but leaves the phone field as it was.
                if (!selectPhone.equals("")) {
                    rechargeFragment.rechargeForm.phoneInput.setText(selectPhone);
                }
            } else {
                BatchFragment batchFragment = (BatchFragment)MainActivity.getTabFragment("1");
                HashMap<String, String> phones = AppUtils.parseQueryToMap(selectPhone);
                // Each phone is a map key, so a repeated phone gives only one row, and HashMap
                // order means the rows need not follow the picked order. Each row starts with
                // money "0" and the parsed value as its remark.
                for (String phone : phones.keySet()) {
                    HashMap<String, String> member = new HashMap<>();
                    member.put("phone", phone);
                    member.put("remark", phones.get(phone));
                    member.put("money", "0");
                    batchFragment.batchItems.add(member);
                }
                // The list is refreshed once, after all rows are added.
                batchFragment.adapter.refresh();
            }
            return;
        }

        // serviceOperation
        String serviceOperation = newIntent.getStringExtra("serviceOperation");
        if (serviceOperation != null) {
            ((MapFragment)MainActivity.getTabFragment("0")).refreshList();
            return;
        }

        // wechatPayResp
        String wechatPayResp = newIntent.getStringExtra("wechatPayResp");
        // There is no return above, so an intent carrying both a payment reply and a share reply
        // has both handled.
        if (wechatPayResp != null) {
            if (newIntent.getStringExtra("isBatch").equals("0")) {
                // Reply codes: "0" is success, "-2" is cancel and anything else is failure. Both
                // non-success cases close the request as unpaid.
                if (wechatPayResp.equals("0")) {
                    RechargePaymentTask.finishRequest(this, true, newIntent.getStringExtra("reqId"));
                    // On success the request is marked finished, then a delayed status query
                    // starts on the recharge fragment with the same reqId.
                    RechargePaymentTask.startDelayedQuery((RechargeFragment)MainActivity.getTabFragment("1"), newIntent.getStringExtra("reqId"));
                } else {
                    if (wechatPayResp.equals("-2")) {
                        AppUtils.showMessageDialog(this, "", "支付取消");
                    } else {
                        AppUtils.showMessageDialog(this, "", "支付失败");
                    }
                    RechargePaymentTask.finishRequest(this,false, newIntent.getStringExtra("reqId"));
                }
            } else {
                if (wechatPayResp.equals("0")) {
                    // Batch payments are tracked by batchId instead of reqId.
                    PaymentTask.setBatchPaid(this, true, newIntent.getStringExtra("batchId"));
                    Toast toast = Toast.makeText(this, "支付成功", Toast.LENGTH_LONG);
                    toast.show();
                } else {
                    if (wechatPayResp.equals("-2")) {
                        AppUtils.showMessageDialog(this, "", "支付取消");
                    } else {
                        AppUtils.showMessageDialog(this, "", "支付失败");
                    }
                    PaymentTask.setBatchPaid(this, false, newIntent.getStringExtra("batchId"));
                }
            }
        }

        // wechatShareResp
        String wechatShareResp = newIntent.getStringExtra("wechatShareResp");
        if (wechatShareResp != null) {
            if (wechatShareResp.equals("0")) {
                if (shareFlag.equals("0")) {
                    AppUtils.showMessageDialog(this, "分享成功", "感谢分享");
                } else {
                    // The dialog is indeterminate and cannot be cancelled by the user. It is kept
                    // in the shared field so code outside this method, such as onDestroy, can
                    // dismiss it.
                    AppUtils.progressDialog = ProgressDialog.show(this, "", "正在生成红包...", true, false);
                    String openId = newIntent.getStringExtra("openId");
                    BonusTask bonusTask = new BonusTask((RechargeFragment)MainActivity.getTabFragment("1"));
                    // Arguments go in the order reqId, the literal "bonus", then openId.
                    bonusTask.execute(newIntent.getStringExtra("reqId"), "bonus", openId);
                }
            } else {
                AppUtils.showMessageDialog(this, "", "分享失败");
            }
        }
    }

    /**
     * PhotoPicker hands its result to the activity; the photos belong to the add-goods form.
     */
    @Override
    public void onMediaPicked(List<LocalMedia> mediaList, int requestCode) {
        ((AddGoodsFragment)tabs.get("addGoods").fragment).onMediaPicked(mediaList, requestCode);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the call in onResume so the analytics agent can time the visit.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    /**
     * Static helpers over the static permissions list and this instance's private fields; Tab
     * calls them with MainGoodsActivity.this.
     */
    static String[] getPermissions() {return permissions;}

    static void setPermissions(String[] permissions) {MainGoodsActivity.permissions = permissions;}

    static PermissionChecker getPermissionChecker(MainGoodsActivity activity) { return activity.permissionChecker; }

    static String getCurrentTabKey(MainGoodsActivity activity) { return activity.currentTabKey; }

    static void setCurrentTabKey(MainGoodsActivity activity, String key) { activity.currentTabKey = key; }

    static void setCurrentTab(MainGoodsActivity activity, Tab tab) { activity.currentTab = tab; }

}
