/*
 * Tests the recharge-card tab of MainActivity under Robolectric against stub servers, checking the
 * app's own recharge.db through value after each step. Setup marks country 612 as selling cards,
 * stores the country and operator preferences, builds MainActivity and waits for the card grid
 * through shown. Purchases go through buy, which confirms the payment dialog and returns the new
 * order id. Payments are simulated by CardActions.paid on the server side and by WeChat responses
 * replayed through the relay activities.
 */
package com.syrinia.rechargeapplication.vc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syrinia.rechargeapplication.MainActivity;
import com.syrinia.rechargeapplication.R;
import com.syrinia.rechargeapplication.invoice.InvoiceActivity;
import com.syrinia.rechargeapplication.wxapi.WXEntryActivity;
import com.syrinia.rechargeapplication.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import app.helpers.AppUtils;
import stubs.CardActions;
import stubs.Servers;

/** Issue 8: the recharge-card tab of MainActivity, its card list and order history against the replacement service server (stubs.CardActions). */
@RunWith(RobolectricTestRunner.class)
public class VcRechargeFragmentTest {

	/**
	 * Kept so an intent started by a relay can be delivered to the running MainActivity through
	 * newIntent.
	 */
	private ActivityController<MainActivity> main;
	private MainActivity activity;
	private VcRechargeFragment fragment;

	@BeforeClass
	public static void startServers() throws Exception {
		Servers.start();
	}

	/** A country that sells cards (isVC set, as no seed does) opens the app on the card tab. */
	@Before
	public void openCardTab() {
		// A plain activity initialises the app and opens recharge.db before MainActivity exists,
		// so the country row is changed before the app reads it.
		Activity first = Robolectric.buildActivity(Activity.class).get();
		AppUtils.initApp(first);
		try (SQLiteDatabase db = first.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null)) {
			db.execSQL("update country set isVC=1 where code='612'");
		}
		AppUtils.putPreference(first, "country", "科特迪瓦");
		AppUtils.putPreference(first, "operator", "MTN");
		main = Robolectric.buildActivity(MainActivity.class).setup();
		activity = main.get();
		fragment = shown();
	}

	@Test
	public void loadsTheOperatorsAndFaceValuesOfTheCountry() {
		Spinner operators = view(R.id.operators);
		assertEquals(3, operators.getCount());
		assertEquals("MTN", operators.getSelectedItem());
		assertEquals("Orange", operators.getItemAtPosition(1));
		assertEquals("5000", ((TextView) cell(2).findViewById(R.id.faceValue)).getText().toString());
		assertEquals("FCFA", ((TextView) cell(2).findViewById(R.id.unit)).getText().toString());
		assertEquals("0", text(R.id.payment));
	}

	@Test
	public void quantitiesGiveTheCnyPaymentAndAnOldOfferIsFetchedAgain() throws Exception {
		// Paying before any quantity is chosen shows a prompt instead of creating an order.
		view(R.id.button_alipay).performClick();
		assertNotNull(dialog("还未输入购买充值卡的数量"));
		((Spinner) view(R.id.operators)).setSelection(1);
		waitFor(() -> cell(0) != null && "500".equals(((TextView) cell(0).findViewById(R.id.faceValue)).getText().toString()));
		cell(0).findViewById(R.id.add).performClick();
		cell(0).findViewById(R.id.add).performClick();
		((EditText) cell(2).findViewById(R.id.count)).setText("3");
		assertEquals("93.33", text(R.id.payment)); // (2 × 500 + 3 × 2000) FCFA at 75 FCFA for 1 CNY
		// One fewer 500 card: (1 × 500 + 3 × 2000) / 75 = 6500 / 75 = 86.67.
		cell(0).findViewById(R.id.sub).performClick();
		assertEquals("86.67", text(R.id.payment));

		// orderTimeMillis is set by reflection to 25 hours ago (90,000,000 ms), so the next
		// payment finds the offer out of date. The dialog, a reset payment and a timestamp under a
		// minute old show it was fetched again.
		Field fetched = VcRechargeFragment.class.getDeclaredField("orderTimeMillis");
		fetched.setAccessible(true);
		fetched.setLong(fragment, System.currentTimeMillis() - 25 * 3600 * 1000L);
		view(R.id.button_alipay).performClick();
		assertNotNull(dialog("应付金额已超期，已重新获取"));
		waitFor(() -> "0".equals(text(R.id.payment))); // the offer fetched again starts a new choice
		assertTrue(System.currentTimeMillis() - fetched.getLong(fragment) < 60000);
	}

	@Test
	public void aRecycledCellKeepsTheCountOfItsFormerFaceValue() {
		GridView grid = view(R.id.VCs);
		// The view is built fresh for position 0, given one card, then reused for position 1; an
		// unchanged payment shows the count stays with the face value, not with the view.
		View cell = grid.getAdapter().getView(0, null, grid);
		cell.findViewById(R.id.add).performClick();
		String payment = text(R.id.payment);
		grid.getAdapter().getView(1, cell, grid); // the same view now shows the next face value, count 0
		assertEquals(payment, text(R.id.payment));
	}

	@Test
	public void anOrderStaysUnpaidWithAlipayAndWechatPaidListsItsCards() {
		// Two 1000 FCFA cards: Alipay leaves the order at status 3 with both ordervc rows lacking
		// a number.
		cell(0).findViewById(R.id.add).performClick();
		cell(0).findViewById(R.id.add).performClick();
		String unpaid = buy(R.id.button_alipay);
		waitFor(() -> "3".equals(value("select status from orders where orderId='" + unpaid + "'")));
		assertNotNull(dialog("未支付"));
		assertEquals("2", value("select count(*) from ordervc where faceValue=1000 and vcNumber is null and orderId='" + unpaid + "'"));

		// Paid through WeChat, the order reaches status 4, every card gets a number, and the first
		// list row shows the number followed by " 复制".
		String paid = buy(R.id.button_wechat);
		Intent list = paidByWechat(paid);
		assertEquals(paid, list.getStringExtra("orderId"));
		assertEquals("4", value("select status from orders where orderId='" + paid + "'"));
		assertEquals("0", value("select count(*) from ordervc where vcNumber is null and orderId='" + paid + "'"));
		ListVCActivity cards = Robolectric.buildActivity(ListVCActivity.class, list).setup().get();
		assertTrue(rowText(cards.findViewById(R.id.listView), 0, R.id.line1).matches("612001000\\d{8} 复制"));
	}

	@Test
	public void cardListFetchesMissingNumbersCopiesOneAndDialsItsTopUpCode() {
		activity.findViewById(R.id.navigation_shortcut).performClick(); // a card country's dial codes come from /vc/, with the card top-up codes
		waitFor(() -> "#123*充值码#".equals(value("select ussd from shortcut where countryCode='612' and operatorName='Orange' and action='buyBalance'")));
		activity.findViewById(R.id.navigation_recharge).performClick();

		((Spinner) view(R.id.operators)).setSelection(1);
		waitFor(() -> cell(0) != null && "500".equals(((TextView) cell(0).findViewById(R.id.faceValue)).getText().toString()));
		((EditText) cell(0).findViewById(R.id.count)).setText("21"); // one more than the server keeps of a card
		String orderId = buy(R.id.button_wechat);
		CardActions.paid(orderId);
		Intent intent = new Intent(activity, ListVCActivity.class).putExtra("orderId", orderId).putExtra("operator", "Orange");
		ListVCActivity cards = Robolectric.buildActivity(ListVCActivity.class, intent).setup().get();
		ListView list = cards.findViewById(R.id.listView);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 21);
		// One card stays without a number and its row shows a fixed message instead; the loop
		// finds its position.
		assertEquals("1", value("select count(*) from ordervc where vcNumber is null"));
		int missing = 0;
		while (!rowText(list, missing, R.id.line1).equals("缺货,紧急采购中"))
			missing++;
		// Picks any other position: 1 when the missing row is first, otherwise 0.
		View row = list.getAdapter().getView(missing == 0 ? 1 : 0, null, list);
		String number = ((TextView) row.findViewById(R.id.line1)).getText().toString().replace(" 复制", "");
		// Clicking the missing row, drawn into a view that held a card, must set no isOperated
		// flag.
		list.getAdapter().getView(missing, row, list).findViewById(R.id.line1).performClick(); // drawn in a row view that held a card
		assertEquals("0", value("select count(*) from ordervc where isOperated=1"));

		row = list.getAdapter().getView(missing == 0 ? 1 : 0, null, list);
		row.findViewById(R.id.line1).performClick();
		assertEquals(number, ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
		assertNotNull(dialog("充值卡已复制到剪切板"));
		assertEquals("1", value("select isOperated from ordervc where vcNumber='" + number + "'"));
		row.findViewById(R.id.balance).performClick();
		Intent dialed = shadowOf(cards).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dialed.getAction());
		// The dial URI is the Orange buyBalance code fetched above with the card number in place
		// of its placeholder, each # encoded as %23.
		assertEquals("tel:%23123*" + number + "%23", dialed.getData().toString());
	}

	@Test
	public void openingTheTabFetchesTheNumbersOfOrdersPaidMeanwhile() {
		cell(1).findViewById(R.id.add).performClick();
		String orderId = buy(R.id.button_wechat);
		CardActions.paid(orderId);
		// A new card tab shown after the server marked the order paid fetches its cards: status 4
		// and no missing numbers.
		activity.showRechargeCardTab(new VcRechargeFragment());
		shown();
		waitFor(() -> "4".equals(value("select status from orders where orderId='" + orderId + "'")));
		assertEquals("0", value("select count(*) from ordervc where vcNumber is null"));
	}

	@Test
	public void orderHistoryRepaysAnUnpaidOrderThenOpensItsCardsAndInvoice() {
		cell(0).findViewById(R.id.add).performClick();
		String orderId = buy(R.id.button_alipay);
		waitFor(() -> "3".equals(value("select status from orders where orderId='" + orderId + "'")));
		ListView orders = view(R.id.listView_vc);
		Dialog first = dialog("未支付");
		first.dismiss();
		assertEquals("详细", rowText(orders, 0, R.id.button1));
		// The unpaid order's button pays again, and Alipay still reports unpaid, so the same
		// dialog returns.
		orders.getAdapter().getView(0, null, orders).findViewById(R.id.button1).performClick();
		waitFor(() -> dialog("未支付") != null); // t=pay hands Alipay the order again, still unpaid

		CardActions.paid(orderId);
		// Once the server marks the order paid, the same button takes it to status 4 and starts
		// the card list; afterwards it opens the cards and the invoice button shows.
		orders.getAdapter().getView(0, null, orders).findViewById(R.id.button1).performClick();
		waitFor(() -> "4".equals(value("select status from orders where orderId='" + orderId + "'")));
		waitFor(() -> started(ListVCActivity.class) != null);
		assertEquals("充值卡", rowText(orders, 0, R.id.button1));
		View row = orders.getAdapter().getView(0, null, orders);
		row.findViewById(R.id.button1).performClick();
		assertEquals(orderId, started(ListVCActivity.class).getStringExtra("orderId"));
		assertEquals(View.VISIBLE, row.findViewById(R.id.invoice).getVisibility());
		row.findViewById(R.id.invoice).performClick();
		assertEquals(orderId, started(InvoiceActivity.class).getStringExtra("orderId"));
	}

	@Test
	public void aSharedPurchaseEarnsABonusCardListedAsAnOrder() {
		cell(2).findViewById(R.id.add).performClick();
		cell(2).findViewById(R.id.add).performClick(); // 10000 FCFA of cards earn a bonus card
		String orderId = buy(R.id.button_wechat);
		paidByWechat(orderId);
		// 10000 FCFA of cards brings this share offer, on which paidByWechat's wait ends.
		AlertDialog offer = (AlertDialog) dialog("分享到朋友圈");
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		SendMessageToWX.Resp shared = new SendMessageToWX.Resp();
		shared.transaction = orderId;
		fromWeChat(WXEntryActivity.class, shared);
		// The bonus is its own order with way 'bonus' and one numbered 1000 FCFA card, listed
		// among the first two rows with 赠 ending line2.
		waitFor(() -> dialog("成功获得赠送的充值卡") != null && "1".equals(value("select count(*) from orders where way='bonus'")));
		assertEquals("1000", value("select faceValue from ordervc t1, orders t2 where t1.orderId=t2.orderId and way='bonus' and vcNumber is not null"));
		ListView orders = view(R.id.listView_vc);
		assertTrue(rowText(orders, 0, R.id.line2).endsWith("赠") || rowText(orders, 1, R.id.line2).endsWith("赠"));
	}

	/** The card tab in the recharge slot, once its offer is loaded. */
	private static VcRechargeFragment shown() {
		// The wait ends once the card grid has drawn three face values.
		VcRechargeFragment f = (VcRechargeFragment) MainActivity.getTabFragment("1");
		waitFor(() -> f.getView() != null && ((GridView) f.getView().findViewById(R.id.VCs)).getChildCount() == 3);
		return f;
	}

	/** Pays with the given button and confirms; returns the new order's id once it is saved. */
	private String buy(int payButton) {
		// The order count before the click tells when the new order is saved; the newest row by
		// rowid is then taken as its id.
		String count = value("select count(*) from orders");
		view(payButton).performClick();
		((AlertDialog) dialog("应付金额")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> !count.equals(value("select count(*) from orders")));
		return value("select orderId from orders order by rowid desc limit 1");
	}

	/** The payment's notice to the server and WeChat's pay response to the app; returns the card list it opens. */
	private Intent paidByWechat(String orderId) {
		CardActions.paid(orderId);
		fromWeChat(WXPayEntryActivity.class, new PayResp());
		// A one-slot array lets the lambda keep the intent; null is returned when the share offer
		// appears instead of the card list.
		Intent[] list = new Intent[1];
		waitFor(() -> (list[0] = started(ListVCActivity.class)) != null || dialog("分享到朋友圈") != null);
		return list[0];
	}

	/** WeChat's response reaching the app's relay, which hands it to MainActivity. */
	private void fromWeChat(Class<? extends Activity> relay, BaseResp resp) {
		Bundle b = new Bundle();
		// The response is written into a Bundle and sent as extras to the relay, together with the
		// WeChat message extras.
		resp.toBundle(b);
		String content = "weixin://sendresp";
		Intent intent = new Intent(activity, relay).putExtras(b).putExtra("wx_token_key", "com.tencent.mm.openapi.token")
				.putExtra("_mmessage_content", content).putExtra("_mmessage_sdkVersion", 0).putExtra("_mmessage_appPackage", "com.tencent.mm")
				.putExtra("_mmessage_checksum", com.tencent.mm.opensdk.channel.a.b.a(content, 0, "com.tencent.mm"));
		// Building the relay runs it; the MainActivity intent it starts then reaches the running
		// activity through newIntent.
		Robolectric.buildActivity(relay, intent).setup();
		main.newIntent(started(MainActivity.class));
	}

	private Intent started(Class<?> screen) {
		// Drains started intents until one for screen matches; skipped ones are consumed, so each
		// intent is returned once.
		for (Intent i; (i = shadowOf(activity).getNextStartedActivity()) != null; )
			if (i.getComponent().getClassName().equals(screen.getName()))
				return i;
		return null;
	}

	private <T extends View> T view(int id) {
		return fragment.getView().findViewById(id);
	}

	private String text(int id) {
		return ((TextView) view(id)).getText().toString();
	}

	private View cell(int position) {
		return ((GridView) view(R.id.VCs)).getChildAt(position);
	}

	private static String rowText(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	private static Dialog dialog(String text) {
		// Returns the first shown dialog whose message contains text; dialogs without a message
		// view are skipped, and null means none matched.
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			TextView message = d.findViewById(android.R.id.message);
			if (d.isShowing() && message != null && message.getText().toString().contains(text))
				return d;
		}
		return null;
	}

	private String value(String sql) {
		// Opens recharge.db for each query and returns the first column of the first row, or null
		// when there are no rows.
		try (SQLiteDatabase db = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
			 Cursor c = db.rawQuery(sql, null)) {
			return c.moveToNext() ? c.getString(0) : null;
		}
	}

	private static void waitFor(BooleanSupplier done) {
		// Fails with "timed out" once 20 seconds of real time pass; each round idles 20 ms of
		// looper time, then sleeps 20 ms.
		for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean(); AppUtils.sleepQuietly(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		}
	}
}
