/*
 * Exercises batch recharge for country 630 under Robolectric against the stub servers. It covers
 * adding, editing and deleting rows in BatchFragment's form, picking numbers from ContactActivity,
 * importing and downloading files, paying each way, and reading the batch history. Tests open the
 * form through MainActivity, click views directly, and use waitFor to pump the main looper until
 * asynchronous work lands. Results are checked in the form's items, the last dialog and the
 * request table of recharge.db, while stub stores such as BatchActions agents and CountryServer
 * requests are edited to shape the servers' answers.
 */
package app.country;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import com.syrinia.rechargeapplication.MainActivity;
import com.syrinia.rechargeapplication.R;
import com.syrinia.rechargeapplication.batch.ViewBatchActivity;
import com.syrinia.rechargeapplication.invoice.InvoiceActivity;
import com.syrinia.rechargeapplication.recharge.ContactActivity;

import app.contact.FileDownloader;
import app.helpers.AppUtils;
import app.recharge.request.RateRefreshThread;
import stubs.BatchActions;
import stubs.CountryServer;
import stubs.FileServer;
import stubs.Servers;
import stubs.ServiceServer;

/** Batch recharge in 刚果金 (630: 9 digits, 1 to 200 USD, 0.14 USD a yuan) against the replacement servers. */
@RunWith(RobolectricTestRunner.class)
public class BatchTest {

	/**
	 * Polls for up to 20 seconds, idling the main looper and sleeping 20 ms between checks, and
	 * fails with timed out if done never turns true.
	 */
	public static void waitFor(BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			AppUtils.sleepQuietly(20);
		}
	}

	/** The message of the dialog shown last, "" when that is not a message dialog. */
	public static String lastMessage() {
		Dialog d = ShadowDialog.getLatestDialog();
		// A missing or dismissed dialog, or one without an android.R.id.message view, yields the
		// empty string.
		View message = d == null || !d.isShowing() ? null : d.findViewById(android.R.id.message);
		return message == null ? "" : ((TextView) message).getText().toString();
	}

	@BeforeClass
	public static void servers() throws Exception {
		Servers.start();
	}

	Application app;
	ActivityController<MainActivity> main;
	BatchFragment page;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Selects 刚果金 before each test, so every form opens for country 630.
		AppUtils.putPreference(app, "country", "刚果金");
	}

	/** The batch form as the recharge tab's batch link opens it, once the rate has come. */
	void openForm() {
		main = Robolectric.buildActivity(MainActivity.class).setup();
		page = new BatchFragment();
		main.get().showBatchPhoneTab(page);
		// Both the form and its rate must be in place, since the yuan amounts are computed from
		// the rate.
		waitFor(() -> page.form != null && page.form.rate != null);
	}

	void addRow(String phone, String money, String remark) {
		page.form.phoneInput.setText(phone);
		page.form.moneyInput.setText(money);
		page.form.remarkInput.setText(remark);
		page.form.addButton.performClick();
		// Idling lets the click's posted work and any error dialog finish before the caller checks
		// the result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	View row(int position, int id) {
		// Uses a fresh view for the position, so nothing recycled from another row leaks into what
		// is read.
		return page.adapter.getView(position, null, page.form.rechargeList).findViewById(id);
	}

	String amount() {
		return page.form.amountView.getText().toString();
	}

	@Test
	public void rowsAreAddedEditedDeletedAndChecked() {
		openForm();
		addRow("841234567", "10", "mama");
		addRow("81123456", "20", "");
		// 81123456 has only 8 digits, so the number rule's message shows and no row is added.
		assertEquals("号码是不以0开头的9位数字", lastMessage());
		addRow("811234567", "0", "");
		// A zero amount breaks the positive-integer rule, and the list still holds only the first
		// row.
		assertEquals("充值金额是正整数", lastMessage());
		assertEquals(1, page.batchItems.size());
		page.form.wechatButton.performClick();
		// Paying needs 2 to 100 rows, so a single row only brings the count message.
		assertEquals("一次批量充值数在2和100之间", lastMessage());
		addRow("811234567", "4", "");
		// rows go on top; 14 USD at 0.14 USD a yuan
		assertEquals("811234567,4", ((TextView) row(0, R.id.phone_money)).getText().toString());
		assertEquals("应付:100¥", amount());

		// Row 1 is the first row added, 841234567 at 10 USD, and its edit dialog checks the new
		// amount before closing.
		row(1, R.id.modify).performClick();
		AlertDialog edit = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) edit.findViewById(R.id.money)).setText("500");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// 500 is over the 200 USD cap, so the dialog shows the range error.
		assertEquals("金额在1到200美元之间", ((TextView) edit.findViewById(R.id.errors)).getText().toString());
		((EditText) edit.findViewById(R.id.money)).setText("9999999999");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A ten-digit amount is rejected the same way and leaves the dialog open.
		assertTrue(edit.isShowing());
		assertEquals("金额在1到200美元之间", ((TextView) edit.findViewById(R.id.errors)).getText().toString());
		((EditText) edit.findViewById(R.id.money)).setText("24");
		edit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Once 24 is accepted, the row holds it and the total becomes 24 + 4 = 28 USD, and 28 /
		// 0.14 = 200 yuan.
		assertEquals("24", page.batchItems.get(1).get("money"));
		assertEquals("应付:200¥", amount());

		row(0, R.id.delete).performClick();
		// Confirming the delete dialog removes row 0, the 4 USD row, which leaves the 24 USD row
		// with its remark; 24 / 0.14 = 171.428…, shown as 171.43 yuan.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, page.batchItems.size());
		assertEquals("mama", page.batchItems.get(0).get("remark"));
		assertEquals("应付:171.43¥", amount());
	}

	void saveRequest(String reqId, String phone, String remark) {
		// Writes a finished request (status 5) with a remark for country 630; ContactActivity then
		// lists its number together with that remark.
		SQLiteDatabase db = app.openOrCreateDatabase("recharge.db", 0, null);
		db.execSQL("insert into request (reqId,country,phone,money,currency,createTime,status,remark) values (?,'630',?,5,'USD',1700000000,5,?)",
				new Object[]{reqId, phone, remark});
		db.close();
	}

	@Test
	public void pickedNumbersArriveAsRowsWithTheirRemarks() {
		openForm();
		saveRequest("63000000001", "841234567", "mama");
		saveRequest("63000000002", "811234567", "papa");
		page.form.contactIcon.performClick();
		Intent pick = shadowOf(main.get()).getNextStartedActivity();
		// The pick intent marks the batch case with isBatch "1".
		assertEquals("1", pick.getStringExtra("isBatch"));
		ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class, pick).setup().get();
		contacts.findViewById(R.id.selectAll).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		contacts.findViewById(R.id.submit).performClick();
		// The contact activity's outgoing intent is handed to MainActivity as a new intent, and
		// that is what adds the picks to the form.
		main.newIntent(shadowOf(contacts).getNextStartedActivity());
		assertEquals(2, page.batchItems.size());
		for (Map<String, String> item : page.batchItems)
			assertEquals(item.get("phone").startsWith("84") ? "mama" : "papa", item.get("remark"));
	}

	@Test
	public void aRecycledContactRowKeepsThePickOfEachNumber() {
		openForm();
		addRow("841234567", "10", "");
		saveRequest("63000000001", "841234567", "");
		saveRequest("63000000002", "811234567", "papa");
		saveRequest("63000000003", "851234567", "");
		page.form.contactIcon.performClick();
		ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
		ListView list = contacts.findViewById(R.id.listView_contacts);
		List<String> phones = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			phones.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.phone)).getText().toString());
		// one row view bound in turn to the number already listed, a new one and another
		View row = list.getAdapter().getView(phones.indexOf("841234567"), null, list);
		// The view first bound to the number already in the form is reused for 811234567; its
		// check box is enabled there and gets ticked.
		CheckBox box = list.getAdapter().getView(phones.indexOf("811234567"), row, list).findViewById(R.id.checkBox);
		assertTrue(box.isEnabled());
		box.performClick();
		// Rebinding the same view to 851234567 must not carry the tick over, so only 811234567 is
		// added.
		list.getAdapter().getView(phones.indexOf("851234567"), row, list);
		contacts.findViewById(R.id.submit).performClick();
		main.newIntent(shadowOf(contacts).getNextStartedActivity());
		assertEquals(2, page.batchItems.size());
		// The form ends with the existing row plus 811234567, which brings its stored remark
		// along.
		assertEquals("papa", page.batchItems.get(1).get("remark"));
	}

	@Test
	public void aDownloadEndsWhenTheServerIgnoresRangeOrCannotBeReached() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A thread-safe list, since the download callback may run on a thread other than the one
		// polling in waitFor.
		List<File> ready = new CopyOnWriteArrayList<>();
		// the service server's /img/ answers with 200 and the whole file whatever the Range
		Files.write(ServiceServer.image("week20.txt"), "841234567,10\n".getBytes());
		new FileDownloader(activity, new ProgressDialog(activity), ready::add, "http://www.rechargeservice.example/img/week20/",
				"week20.txt", "week20.txt", activity.getExternalFilesDir(null)).startDownload(activity, 1);
		waitFor(() -> ready.size() == 1);
		// The saved file holds exactly the served bytes, even though the server answered the range
		// request with the whole file.
		assertEquals("841234567,10\n", new String(Files.readAllBytes(ready.get(0).toPath())));
		new FileDownloader(activity, new ProgressDialog(activity), ready::add, "http://nowhere.example/",
				"week21.txt", "week21.txt", activity.getExternalFilesDir(null)).startDownload(activity, 1);
		waitFor(() -> ready.size() == 2);
		// An unreachable host still ends the download, and the callback gets an empty file.
		assertEquals(0, ready.get(1).length());
	}

	@Test
	public void aBatchFileIsImportedLineByLine() throws Exception {
		openForm();
		FileServer.put("week1.txt", "841234567,10,妈妈的手机号码备注超过二十个字就会被截掉了吧\n811234567,300\n851234567\n".getBytes(Charset.forName("GBK")));
		page.form.fileNameInput.setText("week1");
		page.form.getButton.performClick();
		waitFor(() -> page.batchItems.size() == 3);
		// Remarks are cut to their first 20 characters, which drops the last two.
		assertEquals("妈妈的手机号码备注超过二十个字就会被截掉", page.batchItems.get(0).get("remark"));
		assertNull(page.batchItems.get(0).get("errors"));
		assertEquals("金额在1到200美元之间", page.batchItems.get(1).get("errors"));
		assertEquals("请用逗号分隔", page.batchItems.get(2).get("errors"));
		// A finished import empties the file name field.
		assertEquals("", page.form.fileNameInput.getText().toString());
		// paying names the bad rows and sends nothing
		page.form.wechatButton.performClick();
		// Rows with errors are named by their line numbers, 2 and 3, and no request reaches the
		// database.
		assertEquals("第2,3行有错误", lastMessage());
		assertEquals(0, stored("select reqId from request").size());

		page.form.fileNameInput.setText("missing");
		page.form.getButton.performClick();
		// The import asks for confirmation first; once confirmed and the file is not found, the
		// message asks to check the name and the form ends with no rows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor(() -> "请检查文件名，上传的文件10分钟后会自动删除".equals(lastMessage()));
		assertEquals(0, page.batchItems.size());
	}

	List<String> stored(String sql) {
		// Returns the first column of every result row, in query order, and opens and closes the
		// database on each call.
		List<String> rows = new ArrayList<>();
		SQLiteDatabase db = app.openOrCreateDatabase("recharge.db", 0, null);
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext())
			rows.add(c.getString(0));
		c.close();
		db.close();
		return rows;
	}

	/** Pays the form's rows in cash with this password; returns the batch history when the tab shows it next. */
	BatchHistoryFragment payCash(String password) {
		// cashButton is a static field of RechargeForm, so this clicks whichever button it last
		// holds.
		RechargeForm.cashButton.performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText(password);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Waits until the shared progress dialog closes, which marks the end of the pay request.
		waitFor(() -> !AppUtils.progressDialog.isShowing());
		// Returns null when tab 1 holds something other than the batch history.
		return MainActivity.getTabFragment("1") instanceof BatchHistoryFragment ? (BatchHistoryFragment) MainActivity.getTabFragment("1") : null;
	}

	@Test
	public void aBatchIsCreatedAndPaid() {
		openForm();
		addRow("841234567", "10", "");
		addRow("811234567", "4", "");
		page.form.wechatButton.performClick();
		waitFor(() -> MainActivity.getTabFragment("1") instanceof BatchHistoryFragment);
		// Builds one string per request, ordered by phone so 811234567 comes first; both rows
		// share one batch id.
		List<String> batches = stored("select batchId||' '||way||' '||status||' '||operator||' '||pay from request order by phone");
		String batchId = batches.get(0).split(" ")[0];
		// The amounts are 4 / 0.14 = 28.57 and 10 / 0.14 = 71.43 yuan. Status stays 1 until the
		// payment result arrives, and the operator is set per number.
		assertEquals(batchId + " wechat 1 VodaCom 28.57", batches.get(0));
		assertEquals(batchId + " wechat 1 Orange 71.43", batches.get(1));
		// A wechatPayResp of "0" for this batch moves both requests to status 4.
		main.newIntent(new Intent().putExtra("wechatPayResp", "0").putExtra("isBatch", "1").putExtra("batchId", batchId));
		assertEquals("[4, 4]", stored("select status from request").toString());

		openForm();
		addRow("851234567", "20", "");
		addRow("891234567", "30", "");
		page.form.alipayButton.performClick();
		// An unpaid result on the alipay way shows the unpaid message and leaves both new rows at
		// status 3.
		waitFor(() -> "未支付".equals(lastMessage()));
		assertEquals("[3, 3]", stored("select status from request where way='alipay'").toString());

		// Registering this device as an agent with a password is what makes the cash button
		// visible on the next form.
		BatchActions.addAgent("630", RateRefreshThread.getDeviceId(app), "agent-7731");
		openForm();
		assertEquals(View.VISIBLE, RechargeForm.cashButton.getVisibility());
		addRow("841234567", "10", "");
		addRow("811234567", "4", "");
		payCash("agent-0000");
		// A wrong password is refused and nothing new is stored, so the count stays at the four
		// rows from the earlier batches.
		assertTrue(lastMessage().startsWith("设备或密码不对"));
		assertEquals(4, stored("select reqId from request").size());
		BatchHistoryFragment history = payCash("agent-7731");
		// With the right password both cash rows reach status 5, and the batch id opens with the
		// country code 630.
		waitFor(() -> stored("select status from request where way='cash' and status=5").size() == 2);
		assertTrue(history.batchId.startsWith("630"));
	}

	@Test
	public void theHistoryShowsEachBatchAndItsRequests() {
		BatchActions.addAgent("630", RateRefreshThread.getDeviceId(app), "agent-7731");
		openForm();
		addRow("841234567", "10", "");
		addRow("811234567", "4", "");
		// an older Alipay batch whose rows got different times, the later one stored first
		SQLiteDatabase db = app.openOrCreateDatabase("recharge.db", 0, null);
		String old = "insert into request (reqId,country,phone,money,currency,way,batchId,pay,discount,status,createTime) values (?,'630',?,?,'USD','alipay','63000000090',?,0,?,?)";
		// reqId 91 succeeded (status 5) and reqId 92 did not (status 3); they paid 7.14 and 14.29
		// yuan for 1 and 2 USD.
		db.execSQL(old, new Object[]{"63000000091", "841234567", 1, 7.14, 5, 4102444800L});
		db.execSQL(old, new Object[]{"63000000092", "811234567", 2, 14.29, 3, 1600000000L});
		db.close();
		BatchHistoryFragment history = payCash("agent-7731");
		ListView list = history.listView;
		// Success counts load asynchronously, one per batch, so the test waits for both before
		// reading rows.
		waitFor(() -> ((BatchHistoryAdapter) list.getAdapter()).successCounts.size() == 2);
		assertEquals(2, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		// Row 0 is the new cash batch, with 2 of 2 succeeded for 100 yuan; replaceAll strips a
		// ".0" such as the one in 100.0.
		assertEquals("2/2  100¥ 现金", ((TextView) row.findViewById(R.id.info)).getText().toString().replaceAll("\\.0", ""));
		assertTrue(((TextView) row.findViewById(R.id.time)).getText().toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		View older = list.getAdapter().getView(1, null, list);
		// The older batch, with one row at status 5 and one at 3, shows 1/2 and pays 7.14 + 14.29
		// = 21.43 yuan for 1 + 2 = 3 USD.
		assertEquals("1/2  21.43¥  ", ((TextView) older.findViewById(R.id.percent)).getText().toString());
		assertEquals("3$  ", ((TextView) older.findViewById(R.id.info)).getText().toString().replaceAll("\\.0", ""));

		// Sets the server's copy of this batch's 841234567 request to status 7 while the local row
		// stays at 5.
		for (Map<String, String> r : CountryServer.store("630").table("requests"))
			if (history.batchId.equals(r.get("batchId")) && r.get("phone").equals("841234567"))
				r.put("status", "7");
		row.findViewById(R.id.view).performClick();
		waitFor(() -> shadowOf(main.get()).peekNextStartedActivity() != null);
		Intent view = shadowOf(main.get()).getNextStartedActivity();
		assertEquals(history.batchId, view.getStringExtra("batchId"));
		// Opening the batch view copies server statuses into the local rows: ordered by phone,
		// 811234567 stays 5 and 841234567 becomes 7.
		ViewBatchActivity batch = Robolectric.buildActivity(ViewBatchActivity.class, view).setup().get();
		ListView requests = batch.getListView();
		assertEquals(2, requests.getAdapter().getCount());
		assertEquals("[5, 7]", stored("select status from request where way='cash' order by phone").toString());

		for (Map<String, String> r : CountryServer.store("630").table("requests"))
			r.put("status", "5");
		// Refresh picks up the server's change of every row back to 5.
		batch.findViewById(R.id.refresh).performClick();
		waitFor(() -> !AppUtils.progressDialog.isShowing());
		assertEquals("[5, 5]", stored("select status from request where way='cash' order by phone").toString());

		batch.findViewById(R.id.invoice).performClick();
		// The invoice button passes the same batch id on to InvoiceActivity.
		Intent invoice = shadowOf(batch).getNextStartedActivity();
		assertEquals(InvoiceActivity.class.getName(), invoice.getComponent().getClassName());
		assertEquals(history.batchId, invoice.getStringExtra("batchId"));
	}
}
