/*
 * Drives MainActivity's recharge and bundle tabs end to end under Robolectric, against the stub
 * country servers started before each test. Actions land in two places: the local recharge.db and
 * each country's Store on the server side. open stores the country and recharge-type preferences
 * and builds the activity. order, press, waitForDialog and clickRow then act on the UI, while
 * waitFor pumps the main looper until a background result shows up. Checks read back through query
 * on the local request table and serverOrder on the server's requests table, and tests that change
 * a Store's settings put them back once done.
 */
package app.recharge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syrinia.rechargeapplication.MainActivity;
import com.syrinia.rechargeapplication.R;
import com.syrinia.rechargeapplication.batch.ViewBatchActivity;
import com.syrinia.rechargeapplication.invoice.InvoiceActivity;
import com.syrinia.rechargeapplication.recharge.ContactActivity;
import com.syrinia.rechargeapplication.wxapi.WXEntryActivity;
import com.syrinia.rechargeapplication.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.country.BatchListAdapter;
import app.country.RechargeForm;
import app.helpers.AppUtils;
import app.recharge.bundle.BundleFragment;
import app.recharge.request.RechargeFragment;
import stubs.CountryServer;
import stubs.RechargeActions;
import stubs.Servers;
import stubs.Store;

/** The recharge and bundle tabs' jobs, through MainActivity against the replacement country server. */
@RunWith(RobolectricTestRunner.class)
public class RechargeJobsTest {
	/**
	 * The application context used for preferences, the recharge.db database and checks of which
	 * activity was started next.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Set by open and kept so later steps can deliver new intents to the same activity, as
	 * fromWeChat and contactPickRemarkAndHide do, or tear it down and open again.
	 */
	private ActivityController<MainActivity> main;
	/**
	 * Set by open only for the plain recharge tab, so it stays null in tests that open the bundle
	 * tab; those reach the BundleFragment directly instead.
	 */
	private RechargeForm form;

	@Before
	public void startServers() throws Exception {
		Servers.start();
	}

	/**
	 * The preferences are written before setup, so the new activity builds its tabs for that
	 * country and recharge type.
	 */
	private void open(String country, String rechargeType) {
		AppUtils.putPreference(app, "country", country);
		AppUtils.putPreference(app, "rechargeType", rechargeType);
		main = Robolectric.buildActivity(MainActivity.class).setup();
		// Only the empty recharge type yields a RechargeFragment in tab "1" here; type "2" gives a
		// BundleFragment, which has no rechargeForm, so these waits are skipped for it.
		if (rechargeType.equals("")) {
			// The fragment may have no view right after setup, so the form is read only once the
			// view exists.
			waitFor(() -> MainActivity.getTabFragment("1").getView() != null);
			form = ((RechargeFragment) MainActivity.getTabFragment("1")).rechargeForm;
			// The rate comes from the country server, and every price check depends on it; for
			// example, 5 at rate 0.14 shows 35.71.
			waitFor(() -> form.rate != null);
		}
	}

	/**
	 * Checks the condition first, so a condition that is already true returns at once. Each round
	 * advances the main looper by 50 ms of virtual time and sleeps 20 ms of real time so
	 * background threads can post their results. It fails with "timed out" once 30 s of wall-clock
	 * time have passed.
	 */
	static void waitFor(BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); AppUtils.sleepQuietly(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Every text shown in a dialog, title, message and buttons included. */
	private static String text(Dialog d) {
		// Walks the dialog window's whole view tree, so framework and appcompat dialogs are
		// matched the same way. Each visible TextView's text is followed by '|', so a title "A"
		// and a button "B" give "A|B|".
		StringBuilder b = new StringBuilder();
		texts(d.getWindow().getDecorView(), b);
		return b.toString();
	}

	private static void texts(View v, StringBuilder b) {
		// Buttons are TextViews, so their labels are collected too; a TextView that is not VISIBLE
		// adds nothing.
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE)
			b.append(((TextView) v).getText()).append('|');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), b);
	}

	/** Waits for a showing dialog holding the text. */
	private static Dialog waitForDialog(String text) {
		// A one-slot array lets the lambda hand back the dialog, since a captured local must stay
		// effectively final.
		Dialog[] found = new Dialog[1];
		waitFor(() -> {
			// Looks through every dialog shown so far and keeps the last one that is still showing
			// and contains the text; dismissed dialogs with the same text are passed over.
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && text(d).contains(text))
					found[0] = d;
			return found[0] != null;
		});
		return found[0];
	}

	/**
	 * The which argument is a DialogInterface button constant such as BUTTON_POSITIVE. Both
	 * android.app and appcompat AlertDialog are handled; any other Dialog type fails the cast.
	 */
	private static void press(Dialog d, int which) {
		Button b = d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
				: ((androidx.appcompat.app.AlertDialog) d).getButton(which);
		b.performClick();
		// Running the looper after the click lets the work the click posted happen before the
		// caller goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String query(String sql, String... args) {
		// Opens a fresh handle on every call. try-with-resources closes the cursor before the
		// finally block closes the database, and both happen even when the query throws.
		SQLiteDatabase db = app.openOrCreateDatabase("recharge.db", 0, null);
		try (Cursor c = db.rawQuery(sql, args)) {
			// Returns the first column of the first row as text, or null when no row matches.
			return c.moveToNext() ? c.getString(0) : null;
		} finally {
			db.close();
		}
	}

	private String status(String phone) {
		// When a phone has several requests, the newest by createTime decides. Statuses come back
		// as strings, so the tests compare them as "3", "5" and so on.
		return query("select status from request where phone=? order by createTime desc", phone);
	}

	private String reqId(String phone) {
		// Has no ordering, so with several rows for one phone it returns whichever row comes
		// first; order polls it until the request row exists.
		return query("select reqId from request where phone=?", phone);
	}

	/** A single order through the form: phone, amount, pay button, "不验证"; waits for the stored row. */
	private String order(String phone, String money, Button pay) {
		form.phoneInput.setText(phone);
		form.moneyInput.setText(money);
		pay.performClick();
		// Answers the first-order verification dialog with its negative button, 不验证, so the amount
		// goes out as typed. phoneAndAmountChecksAndDialogs presses the positive button instead
		// and sees the amount become 10.
		press(waitForDialog("不验证"), DialogInterface.BUTTON_NEGATIVE);
		// A reqId appears once the request is stored locally; payment may still be running, so
		// callers poll status afterwards.
		waitFor(() -> reqId(phone) != null);
		return reqId(phone);
	}

	/** The order list's row view for a phone, as the list's adapter binds it. */
	private View row(String phone) {
		ListView list = MainActivity.getTabFragment("1").getView().findViewById(R.id.listView_requests);
		// Tab "1" holds either the recharge tab's requests list or the bundle tab's bundles list;
		// the lookup of the missing id returns null and the other id is used.
		list = list != null ? list : MainActivity.getTabFragment("1").getView().findViewById(R.id.listView_bundles);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// Each position is bound with no recycled view, so the row reflects the adapter's
			// current data. The first row whose line1 starts with the phone is returned.
			View v = list.getAdapter().getView(i, null, list);
			if (((TextView) v.findViewById(R.id.line1)).getText().toString().startsWith(phone))
				return v;
		}
		return null;
	}

	private void clickRow(String phone, int button) {
		// row builds a fresh view from the adapter, so clicking it runs that row's own listener;
		// idling afterwards starts any dialog or request it posted.
		row(phone).findViewById(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Hands a WeChat response to a relay activity as the WeChat app would, and the relay's intent to MainActivity. */
	private void fromWeChat(Class<? extends android.app.Activity> relay, BaseResp resp) {
		Bundle b = new Bundle();
		// The response is written into a Bundle in the SDK's own format and sent to the relay
		// activity with the sender extras it receives from the WeChat app.
		resp.toBundle(b);
		String content = "weixin://sendresp";
		Intent intent = new Intent(app, relay).putExtras(b).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
				.putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", 0).putExtra("_mmessage_appPackage", "com.tencent.mm")
				.putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, 0, "com.tencent.mm"));
		// The relay handles the response during setup and starts another activity. That started
		// intent goes to the existing MainActivity through newIntent, so the effect shows on the
		// tabs already open.
		Robolectric.buildActivity(relay, intent).setup();
		main.newIntent(shadowOf(app).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static Map<String, String> serverOrder(String reqId) {
		// A reqId begins with its three-digit country code, as '636000000001' does for country
		// '636', and that code picks the server Store that holds the order. The row comes back as
		// a map keyed by column name.
		return CountryServer.store(reqId.substring(0, 3)).find("requests", "reqId", reqId);
	}

	@Test
	public void ratesFromTheServerReachFormAndCountryTable() {
		Store drc = CountryServer.store("630");
		// The server's maxMoney is raised to 300 to show that it reaches both the form and the
		// local country table; the finally block puts back 200 and the rate 0.14.
		drc.settings.put("maxMoney", "300");
		try {
			open("刚果金", "");
			assertEquals("0.14", form.rate);
			assertEquals(300, form.maxMoney);
			assertEquals("300", query("select maxMoney from country where code='630'"));
			form.moneyInput.setText("5");
			// the same price as the bundle screen shows for a 5 USD bundle at this rate
			assertEquals("应付金额:35.71¥", form.amountView.getText().toString());
			// a day-old rate is fetched again by the rate button
			drc.settings.put("rate", "0.1");
			// A zero timestamp makes the stored rate look expired, so the pay button fetches the
			// rate again instead of ordering. At the new rate the same 5 costs 5 / 0.1 = 50.
			form.timestamp = 0;
			form.wechatButton.performClick();
			waitForDialog("应付金额已超期，已重新获取");
			waitFor(() -> "0.1".equals(form.rate));
			assertEquals("应付金额:50¥", form.amountView.getText().toString());
		} finally {
			drc.settings.put("maxMoney", "200");
			drc.settings.put("rate", "0.14");
		}
	}

	@Test
	public void phoneAndAmountChecksAndDialogs() {
		open("埃塞俄比亚", "");
		form.moneyInput.setText("100");
		// The assertions fit a rate of 5.5 birr to the yuan: 100 birr costs 100 / 5.5 = 18.18¥,
		// and after switching to 人民币, 10 yuan buys 10 × 5.5 = 55Birr.
		assertEquals("应付金额:18.18¥", form.amountView.getText().toString());
		AppUtils.selectSpinnerItem(form.currencySpinner, "人民币", false);
		// The spinner's selection callback is posted, so the looper runs before the next amount is
		// typed.
		shadowOf(Looper.getMainLooper()).idle();
		form.moneyInput.setText("10");
		assertEquals("充值话费:55Birr", form.amountView.getText().toString());
		AppUtils.selectSpinnerItem(form.currencySpinner, "比尔", false);
		shadowOf(Looper.getMainLooper()).idle();
		// Above the limit, the input is rewritten to 5000 and an error is set rather than the text
		// being refused.
		form.moneyInput.setText("6000");
		assertEquals("5000", form.moneyInput.getText().toString());
		assertEquals("最大充值金额不超过5000比尔", form.moneyInput.getError().toString());
		// one digit too many: the extra last digit goes
		form.phoneInput.setText("912345678");
		// Appending imitates typing a tenth digit, and the form trims the text back to nine
		// digits.
		form.phoneInput.getText().append("0");
		assertEquals("912345678", form.phoneInput.getText().toString());
		assertEquals("手机号码是9位", form.phoneInput.getError().toString());

		SQLiteDatabase db = app.openOrCreateDatabase("recharge.db", 0, null);
		// A stored status-5 request for 911111111 is the number the similarity dialog names;
		// 911111112 differs from it only in the last digit.
		db.execSQL("insert into request (reqId,country,phone,money,currency,createTime,status,way,invoiceVersion,isHide) values ('636000000001','636','911111111',50,'ETB',1,5,'alipay',0,0)");
		db.close();
		form.phoneInput.setText("911111112");
		form.moneyInput.setText("100");
		form.wechatButton.performClick();
		press(waitForDialog("新输入号码与已充值成功的911111111极为相似!"), DialogInterface.BUTTON_NEGATIVE);

		form.phoneInput.setText("955555555");
		form.alipayButton.performClick();
		// Accepting the first-order prompt sends 10 instead of the typed 100, as the server row's
		// money shows.
		press(waitForDialog("第一次充值最小面值10比尔来验证号码正确吗？"), DialogInterface.BUTTON_POSITIVE);
		waitForDialog("第一次充最小金额验证号码是否正确,已帮您调整为10ETB");
		assertEquals("10", serverOrder(reqId("955555555")).get("money"));
	}

	@Test
	public void wrongInputShowsTheMessageAndSendsNothing() {
		open("埃塞俄比亚", "");
		// The server's request count is taken first, so the end of the test can show that neither
		// bad input sent anything.
		int orders = CountryServer.store("636").table("requests").size();
		form.moneyInput.setText("100");
		form.wechatButton.performClick();
		assertEquals("9位电话号码", form.phoneInput.getError().toString());
		form.phoneInput.setText("966666666");
		form.moneyInput.setText("5");
		form.wechatButton.performClick();
		assertEquals("充值金额不能小于10比尔", form.moneyInput.getError().toString());
		// A second of virtual time gives a request that was sent by mistake the chance to arrive
		// before the count is compared.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(orders, CountryServer.store("636").table("requests").size());
	}

	@Test
	public void rechargeOneNumberUnpaidThenPaidThroughWeChat() {
		open("埃塞俄比亚", "");
		// The Alipay order is never paid: the local status settles at 3 while the server keeps
		// status 1 and the typed amount 100.
		String alipayId = order("977777777", "100", form.alipayButton);
		waitForDialog("未支付");
		waitFor(() -> "3".equals(status("977777777")));
		assertEquals("1", serverOrder(alipayId).get("status"));
		assertEquals("100", serverOrder(alipayId).get("money"));

		String reqId = order("988888888", "100", form.wechatButton);
		// The static WXPayEntryActivity.reqId taking this order's id shows that the WeChat payment
		// was launched for it.
		waitFor(() -> reqId.equals(WXPayEntryActivity.reqId));
		assertEquals("刷 新", ((Button) row("988888888").findViewById(R.id.button1)).getText().toString());
		assertEquals("1", status("988888888"));
		RechargeActions.paid(reqId);
		PayResp resp = new PayResp();
		resp.errCode = 0;
		// A success response (errCode 0) sets the local status to 4 at once; it reaches 5 later,
		// along with the 充值成功 dialog and row status.
		fromWeChat(WXPayEntryActivity.class, resp);
		assertEquals("4", status("988888888"));
		waitFor(() -> "5".equals(status("988888888")));
		waitForDialog("充值成功");
		assertEquals("充值成功", ((TextView) row("988888888").findViewById(R.id.status)).getText().toString());
	}

	@Test
	public void orderListPayRetryAndRefund() {
		Store drc = CountryServer.store("630");
		// The commas around the number let the whole phone be matched inside failPhones. The row
		// then follows the retry path: the first press gives status 7, the second brings
		// retryTimes to 2, the third gives status 8 with refunding allowed, and button2 refunds to
		// status 9.
		drc.settings.put("failPhones", ",841111111,");
		open("刚果金", "");
		String reqId = order("841111111", "5", form.alipayButton);
		waitFor(() -> "3".equals(status("841111111")));
		RechargeActions.paid(reqId);
		clickRow("841111111", R.id.button1);
		waitForDialog("请按重试按钮重试，重试三次后可以退款");
		assertEquals("7", status("841111111"));
		clickRow("841111111", R.id.button1);
		waitFor(() -> "2".equals(query("select retryTimes from request where reqId=?", reqId)));
		clickRow("841111111", R.id.button1);
		waitForDialog("已重试三次，现在可以继续重试或者退款");
		assertEquals("8", status("841111111"));
		clickRow("841111111", R.id.button2);
		waitFor(() -> "9".equals(status("841111111")));
		assertEquals("退款成功", ShadowToast.getTextOfLatestToast());
		assertEquals("退款成功", ((TextView) row("841111111").findViewById(R.id.status)).getText().toString());
		drc.settings.remove("failPhones");
	}

	@Test
	public void orderListQueryInvoiceAndRechargeAgain() {
		Store drc = CountryServer.store("630");
		// With the phone in slowPhones, the first press leaves the row at status 6 with a 充值中
		// button, and a second press is needed to reach 5.
		drc.settings.put("slowPhones", ",842222222,");
		try {
			open("刚果金", "");
			String reqId = order("842222222", "8", form.wechatButton);
			RechargeActions.paid(reqId);
			clickRow("842222222", R.id.button1);
			waitFor(() -> "6".equals(status("842222222")));
			assertEquals("充值中", ((Button) row("842222222").findViewById(R.id.button1)).getText().toString());
			clickRow("842222222", R.id.button1);
			waitFor(() -> "5".equals(status("842222222")));
			clickRow("842222222", R.id.button2);
			// At status 5, button2 starts InvoiceActivity with the order's reqId as an extra.
			Intent invoice = shadowOf(app).getNextStartedActivity();
			assertEquals(InvoiceActivity.class.getName(), invoice.getComponent().getClassName());
			assertEquals(reqId, invoice.getStringExtra("reqId"));
			// The phone field is cleared first to show that recharging again fills in both the
			// order's phone and its amount 8.
			form.phoneInput.setText("");
			clickRow("842222222", R.id.button1);
			press(waitForDialog("确定选择此充值记录里的号码再充一次吗?"), DialogInterface.BUTTON_POSITIVE);
			assertEquals("842222222", form.phoneInput.getText().toString());
			assertEquals("8", form.moneyInput.getText().toString());
		} finally {
			drc.settings.remove("slowPhones");
		}
	}

	@Test
	public void bundleOrderGoesOutWithTheBundleFields() {
		// Type "2" makes tab "1" a BundleFragment, so open skips the form waits and this test
		// waits for the two bundles itself.
		open("刚果金", "2");
		BundleFragment bundles = (BundleFragment) MainActivity.getTabFragment("1");
		Spinner spinner = bundles.getView().findViewById(R.id.bundles);
		waitFor(() -> spinner.getCount() == 2);
		// Paying with no phone entered shows the 9-digit prompt instead of sending.
		bundles.getView().findViewById(R.id.button_wechat).performClick();
		waitForDialog("请输入9位手机号码");
		for (int i = 0; i < 2; i++)
			if (spinner.getItemAtPosition(i).toString().equals("VodaCom 1GB(30天)"))
				spinner.setSelection(i);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("应付金额:35.71¥", ((TextView) bundles.getView().findViewById(R.id.textView_amount)).getText().toString());
		bundles.phoneInput.setText("812345678");
		bundles.getView().findViewById(R.id.button_wechat).performClick();
		// The order goes out only after the wrong-number warning is accepted. The server row then
		// carries the operator and bundle names taken from the selected label, and 5 as money; 5
		// at 0.14 is the 35.71¥ shown above.
		press(waitForDialog("成功充给错误的号码无法退款！！！"), DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> reqId("812345678") != null);
		Map<String, String> order = serverOrder(reqId("812345678"));
		assertEquals("1GB", order.get("bundleName"));
		assertEquals("VodaCom", order.get("operatorName"));
		assertEquals("5", order.get("money"));
		assertEquals("1GB", query("select bundleName from request where phone='812345678'"));
		assertEquals("流量: 1GB   ", ((TextView) row("812345678").findViewById(R.id.line2)).getText().toString());
	}

	@Test
	public void payingWhileTheBundlesReloadAsksToWaitForThem() {
		open("刚果金", "2");
		BundleFragment bundles = (BundleFragment) MainActivity.getTabFragment("1");
		Spinner spinner = bundles.getView().findViewById(R.id.bundles);
		waitFor(() -> spinner.getCount() == 2);
		bundles.phoneInput.setText("812345678");
		// Pay is pressed while the refresh is still reloading the list, which brings up the
		// refresh prompt instead of an order. The final wait lets the reload finish.
		bundles.getView().findViewById(R.id.refresh).performClick();
		bundles.getView().findViewById(R.id.button_wechat).performClick();
		waitForDialog("请刷新获得流量包列表");
		waitFor(() -> spinner.getCount() > 0);
	}

	@Test
	public void unfinishedOrdersAreSyncedWhenTheTabOpensAndBeforeANewOrder() {
		open("刚果金", "");
		String reqId = order("853333333", "5", form.alipayButton);
		waitFor(() -> "3".equals(status("853333333")));
		RechargeActions.paid(reqId);
		// Destroying the activity and opening it again shows that the new tab syncs the paid but
		// unfinished order to 5 with no button pressed.
		main.pause().stop().destroy();
		open("刚果金", "");
		waitFor(() -> "5".equals(status("853333333")));
		// the order keeps its time in the list
		assertTrue(((TextView) row("853333333").findViewById(R.id.line3)).getText().length() > 0);

		String second = order("854444444", "5", form.alipayButton);
		waitFor(() -> "3".equals(status("854444444")));
		RechargeActions.paid(second);
		// Pressing pay again first syncs unfinished orders: syncing is true right after the click,
		// and by the time it clears the progress dialog is closed and the second order is at 5.
		form.alipayButton.performClick();
		RechargeFragment tab = (RechargeFragment) MainActivity.getTabFragment("1");
		assertTrue(tab.syncing);
		waitFor(() -> !tab.syncing);
		assertFalse(AppUtils.progressDialog.isShowing());
		assertEquals("5", status("854444444"));
	}

	@Test
	public void contactPickRemarkAndHide() {
		open("刚果金", "");
		order("845555555", "5", form.alipayButton);
		waitFor(() -> "3".equals(status("845555555")));
		form.contactIcon.performClick();
		Intent intent = shadowOf(app).getNextStartedActivity();
		ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class, intent).setup().get();
		ListView list = contacts.findViewById(R.id.listView_contacts);
		View item = list.getAdapter().getView(0, null, list);
		EditText remark = item.findViewById(R.id.remark);
		remark.setText("妈妈");
		// The remark is saved when focus leaves the field, so the focus listener is called
		// directly to trigger it.
		remark.getOnFocusChangeListener().onFocusChange(remark, false);
		assertEquals("妈妈", query("select remark from request where phone='845555555'"));
		item.findViewById(R.id.select).performClick();
		// Selecting the contact starts MainActivity with the phone; delivering that intent fills
		// the form.
		main.newIntent(shadowOf(app).getNextStartedActivity());
		assertEquals("845555555", form.phoneInput.getText().toString());
		// A freshly bound item is used for hiding. Once isHide is 1, paying for the number is
		// refused with the unhide dialog.
		list.getAdapter().getView(0, null, list).findViewById(R.id.hide).performClick();
		assertEquals("1", query("select isHide from request where phone='845555555'"));
		form.moneyInput.setText("5");
		form.alipayButton.performClick();
		waitForDialog("此号码已经在联系列表里隐藏，要想重新给它充值需要先解除隐藏");
	}

	@Test
	public void sharingPaysTheRedPacket() {
		Store drc = CountryServer.store("630");
		// Bonus is on but bonusFund is 0. After the share result, the order stops at status 12
		// with a 红 包 button; once the fund is raised to 10, that button brings it to 5 and line2
		// shows -1¥.
		drc.settings.put("bonus", "1");
		drc.settings.put("bonusFund", "0");
		try {
			open("刚果金", "");
			String reqId = order("896666666", "5", form.alipayButton);
			waitFor(() -> "3".equals(status("896666666")));
			RechargeActions.paid(reqId);
			clickRow("896666666", R.id.button1);
			press(waitForDialog("分享到朋友圈领取红包"), DialogInterface.BUTTON_POSITIVE);
			SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
			resp.errCode = 0;
			resp.openId = "oUser1";
			// transaction carries the reqId, which ties the share result to this order.
			resp.transaction = reqId;
			fromWeChat(WXEntryActivity.class, resp);
			waitFor(() -> "12".equals(status("896666666")));
			assertEquals("红 包", ((Button) row("896666666").findViewById(R.id.button1)).getText().toString());
			drc.settings.put("bonusFund", "10");
			clickRow("896666666", R.id.button1);
			waitFor(() -> "5".equals(status("896666666")));
			assertTrue(((TextView) row("896666666").findViewById(R.id.line2)).getText().toString().contains("-1¥"));
		} finally {
			drc.settings.remove("bonus");
			drc.settings.remove("bonusFund");
		}
	}

	@Test
	public void unsupportedPrefixSendsOneAlarm() {
		open("刚果金", "");
		List<Map<String, String>> alarms = CountryServer.store("630").table("alarms");
		int before = alarms.size();
		HashMap<String, String> item = new HashMap<>();
		item.put("phone", "701234567");
		item.put("money", "5");
		// The number 701234567 is refused with 号段不支持 and reported once. After another second of
		// idling there is still exactly one new alarm, with reason phoneInfo=701234567.
		assertEquals("号段不支持", BatchListAdapter.validatePhoneAndMoney(main.get(), item, form));
		waitFor(() -> alarms.size() == before + 1);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(before + 1, alarms.size());
		assertEquals("phoneInfo=701234567", alarms.get(before).get("reason"));
	}

	@Test
	public void cashRowsOfABatchShowNoPaymentIcon() {
		// initApp runs on a bare activity, before the request row is inserted, so
		// ViewBatchActivity can read batch 630B1 without MainActivity being built.
		AppUtils.initApp(Robolectric.buildActivity(android.app.Activity.class).create().get());
		SQLiteDatabase db = app.openOrCreateDatabase("recharge.db", 0, null);
		db.execSQL("insert into request (reqId,country,phone,money,currency,createTime,status,way,batchId,isHide) values ('630000000009','630','847777777',5,'USD',1,4,'cash','630B1',0)");
		db.close();
		ViewBatchActivity batch = Robolectric.buildActivity(ViewBatchActivity.class, new Intent().putExtra("batchId", "630B1")).setup().get();
		ListView list = batch.getListView();
		TextView line2 = list.getAdapter().getView(0, null, list).findViewById(R.id.line2);
		// Index 2 of getCompoundDrawables is the right-hand drawable; a row paid by cash has none.
		assertEquals(null, line2.getCompoundDrawables()[2]);
	}
}
