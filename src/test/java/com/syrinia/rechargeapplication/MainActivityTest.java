/*
 * Checks how MainActivity starts under Robolectric. On the first run it shows the privacy dialog
 * and country picker; on later runs it goes straight to the tabs. It also checks which fragment a
 * recharge type puts in tab "1", the map tab when location is denied, and the About tab. Before
 * each test the stub servers start and coarse location is granted. A test then sets preferences
 * through AppUtils and builds the activity with start, which idles the main looper so posted
 * fragment work completes. Tabs are looked up through the static MainActivity.getTabFragment by
 * keys such as "0" to "3".
 */
package com.syrinia.rechargeapplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.syrinia.rechargeapplication.map.MapFragment;
import com.syrinia.rechargeapplication.vc.VcRechargeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.contact.DialFragment;
import app.helpers.AboutFragment;
import app.helpers.AppUtils;
import app.recharge.bundle.BundleFragment;
import app.recharge.request.RechargeFragment;

/** Start-up: the first run, the second run, the tab bar, the map tab's permission and the About tab. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The application context that preferences, the database and permissions are set through.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    static void idle() {
        // Runs everything posted to the main looper; fragment transactions started by clicks and
        // dismissals finish there.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> countries(ListView list) {
        // Binds each position to a fresh view and reads its countryName, so the list follows the
        // adapter's current search filter.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.countryName)).getText().toString());
        return names;
    }

    /** Agrees to the privacy policy and picks the country in the picker, as a first-run user does. */
    static void firstRun(MainActivity main, String country) {
        // The picker exists only after agreeing, so the looper is idled in between. A country
        // missing from the list gives indexOf -1.
        PrivacyPolicyDialog privacy = (PrivacyPolicyDialog) main.getSupportFragmentManager().findFragmentByTag("privacyDialog");
        privacy.getView().findViewById(R.id.agree).performClick();
        idle();
        CountrySelectDialog picker = (CountrySelectDialog) main.getSupportFragmentManager().findFragmentByTag("selectCountryDialog");
        ListView list = picker.getView().findViewById(R.id.listView);
        int position = countries(list).indexOf(country);
        list.getAdapter().getView(position, null, list).performClick();
        idle();
    }

    /** The tabs other than the map start without asking: location is granted (the map test denies it). */
    @org.junit.Before
    public void grantLocation() throws Exception {
        stubs.Servers.start();
        // Granting location here means only the map test, which denies it, sees the permission
        // request.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private MainActivity start() {
        // setup takes the activity through create, start and resume, and the idle after it flushes
        // posted work.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    @Test
    public void firstRunAgreesPicksACountryAndShowsTheRechargeTab() {
        MainActivity main = start();
        PrivacyPolicyDialog privacy = (PrivacyPolicyDialog) main.getSupportFragmentManager().findFragmentByTag("privacyDialog");
        privacy.getView().findViewById(R.id.agree).performClick();
        idle();
        CountrySelectDialog picker = (CountrySelectDialog) main.getSupportFragmentManager().findFragmentByTag("selectCountryDialog");
        ListView list = picker.getView().findViewById(R.id.listView);
        // The picker offers 22 countries, and 中国 is not one of them.
        assertEquals(22, countries(list).size());
        assertFalse(countries(list).contains("中国"));
        ((EditText) picker.getView().findViewById(R.id.countryName)).setText("刚果");
        picker.getView().findViewById(R.id.search).performClick();
        assertEquals(List.of("刚果金", "刚果布"), countries(list));
        list.getAdapter().getView(1, null, list).performClick();
        idle();
        assertEquals("刚果布", AppUtils.getPreference(main, "country"));
        Fragment tab = MainActivity.getTabFragment("1");
        assertTrue(tab instanceof RechargeFragment);
        assertTrue(tab.isVisible());
        // The map tab stays hidden here; in aSuccessfulRequestShowsTheMapTabAndAsksForLocation, a
        // stored status-5 request shows it.
        assertEquals(View.GONE, main.findViewById(R.id.navigation_map).getVisibility());
        assertTrue(MainActivity.getTabFragment("2") instanceof DialFragment);
    }

    @Test
    public void rechargeTypeChoosesTheTabFragment() {
        AppUtils.putPreference(app, "country", "利比里亚");
        AppUtils.putPreference(app, "rechargeType", "1");
        // initApp on a bare activity comes before the update, so country 618 can be marked isVC
        // before MainActivity starts; with type "1", tab "1" then becomes a VcRechargeFragment.
        AppUtils.initApp(Robolectric.buildActivity(android.app.Activity.class).get());
        SQLiteDatabase db = app.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
        db.execSQL("update country set isVC=1 where code=?", new Object[]{"618"});
        db.close();
        start();
        assertTrue(MainActivity.getTabFragment("1") instanceof VcRechargeFragment);
        AppUtils.putPreference(app, "country", "刚果金");
        AppUtils.putPreference(app, "rechargeType", "2");
        // A second activity is built with type "2" for 刚果金, and tab "1" now holds a
        // BundleFragment.
        start();
        assertTrue(MainActivity.getTabFragment("1") instanceof BundleFragment);
    }

    @Test
    public void closingThePickerWithoutACountryClosesTheApp() {
        MainActivity main = start();
        ((PrivacyPolicyDialog) main.getSupportFragmentManager().findFragmentByTag("privacyDialog"))
                .getView().findViewById(R.id.agree).performClick();
        idle();
        ((CountrySelectDialog) main.getSupportFragmentManager().findFragmentByTag("selectCountryDialog")).dismiss();
        idle();
        assertTrue(main.isFinishing());
    }

    @Test
    public void secondRunGoesStraightToTheTabsAndSwitchesThem() {
        AppUtils.putPreference(app, "country", "刚果金");
        MainActivity main = start();
        // With a country already stored, no privacy dialog is created.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("privacyDialog"));
        Fragment recharge = MainActivity.getTabFragment("1");
        assertTrue(recharge.isVisible());
        // Clicking the tab that is already current keeps it visible.
        main.findViewById(R.id.navigation_recharge).performClick();
        idle();
        assertTrue(recharge.isVisible());
        main.findViewById(R.id.navigation_about).performClick();
        idle();
        Fragment about = MainActivity.getTabFragment("3");
        assertTrue(about.isVisible());
        assertFalse(recharge.isVisible());
        // Only the selected tab's label takes the navigationTitleSelected colour.
        int selected = main.getResources().getColor(R.color.navigationTitleSelected);
        assertEquals(selected, ((TextView) main.findViewById(R.id.navigation_about)).getCurrentTextColor());
        assertFalse(selected == ((TextView) main.findViewById(R.id.navigation_recharge)).getCurrentTextColor());
        main.findViewById(R.id.navigation_shortcut).performClick();
        idle();
        assertTrue(MainActivity.getTabFragment("2").isVisible());
        assertFalse(about.isVisible());
    }

    @Test
    public void aSuccessfulRequestShowsTheMapTabAndAsksForLocation() {
        // Denial is set before the activity is built, since the permission request is checked
        // right after setup.
        shadowOf(app).denyPermissions(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        AppUtils.putPreference(app, "country", "刚果金");
        AppUtils.initApp(Robolectric.buildActivity(android.app.Activity.class).get());
        SQLiteDatabase db = app.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
        // A stored request with status 5 is what makes the map tab appear.
        db.execSQL("insert into request (reqId, country, phone, status) values (?, ?, ?, ?)", new Object[]{"6301", "630", "841234567", 5});
        db.close();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent ask = shadowOf(main).getNextStartedActivity();
        assertEquals(PermissionsActivity.class.getName(), ask.getComponent().getClassName());
        // Returning a cancelled result from PermissionsActivity still leaves the map tab "0"
        // added, while tab "1" is never added.
        shadowOf(main).receiveResult(ask, android.app.Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(View.VISIBLE, main.findViewById(R.id.navigation_map).getVisibility());
        assertTrue(MainActivity.getTabFragment("0") instanceof MapFragment);
        assertTrue(MainActivity.getTabFragment("0").isAdded());
        assertFalse(MainActivity.getTabFragment("1").isAdded());
    }

    @Test
    public void aboutTabShowsTheVersionReopensThePolicyAndCopiesTheWechatNumber() {
        AppUtils.putPreference(app, "country", "刚果金");
        MainActivity main = start();
        main.findViewById(R.id.navigation_about).performClick();
        idle();
        View about = ((AboutFragment) MainActivity.getTabFragment("3")).getView();
        assertEquals("版本：7.5430", ((TextView) about.findViewById(R.id.version)).getText().toString());
        // Reopened from About, the policy dialog has no agreeListener, so agreeing only closes it
        // and the activity keeps running.
        main.findViewById(R.id.privacy1).performClick();
        idle();
        PrivacyPolicyDialog privacy = (PrivacyPolicyDialog) main.getSupportFragmentManager().findFragmentByTag("privacyDialog");
        assertNull(privacy.agreeListener);
        privacy.getView().findViewById(R.id.agree).performClick();
        idle();
        assertFalse(main.isFinishing());
        TextView wechat = about.findViewById(R.id.wechatNumber);
        // Clicking the number copies its text to the clipboard and shows a dialog.
        wechat.performClick();
        idle();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(wechat.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertNotNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aPickedPhoneReachesTheRechargeForm() {
        AppUtils.putPreference(app, "country", "刚果金");
        MainActivity main = start();
        // onNewIntent is called directly; the selectPhone extra with isBatch "0" fills the
        // recharge form's phone.
        main.onNewIntent(new Intent().putExtra("selectPhone", "841234567").putExtra("isBatch", "0"));
        assertEquals("841234567", ((RechargeFragment) MainActivity.getTabFragment("1")).rechargeForm.phoneInput.getText().toString());
    }

    @Test
    public void aShareResultOnTheBundleTabAsksForTheRedPacket() {
        AppUtils.putPreference(app, "country", "刚果金");
        AppUtils.putPreference(app, "rechargeType", "2");
        MainActivity main = start();
        assertTrue(MainActivity.getTabFragment("1") instanceof BundleFragment);
        // The static shareType is set only around this call and reset afterwards, so later tests
        // do not inherit it.
        MainActivity.shareType = "1";
        main.onNewIntent(new Intent().putExtra("wechatShareResp", "0").putExtra("reqId", "6309").putExtra("openId", "o1"));
        idle();
        MainActivity.shareType = "0";
        // Either check is accepted, since the progress dialog may already be recorded as shown
        // without still showing.
        assertTrue(AppUtils.progressDialog.isShowing() || ShadowDialog.getShownDialogs().contains(AppUtils.progressDialog));
    }
}
