/*
 * Renders invoices for a single request, a card order and one operator of a batch, and reads the
 * result back. Rows are seeded into recharge.db before each test. TextCanvas records every
 * drawText call, so assertions compare the joined text rather than pixels. Each test opens
 * InvoiceActivity with an extra naming its row and then settles it, so the form download and the
 * mail thread end before the next test. The tests also cover the header prompt, saving to a PNG,
 * and mailing that PNG through the GreenMail server from Servers.
 */
package com.syrinia.rechargeapplication.invoice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.widget.EditText;

import com.icegreen.greenmail.util.GreenMail;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import com.syrinia.rechargeapplication.R;

import app.country.BatchTest;
import app.helpers.AppUtils;
import app.helpers.RechargeDbMigrator;
import stubs.Servers;

/** Invoices of a request, a card order and a batch: drawn from recharge.db on the file server's blank form. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = InvoiceTest.TextCanvas.class)
public class InvoiceTest {

	/** Keeps the text drawn on any canvas, so a test can read what the invoice image shows. */
	@Implements(Canvas.class)
	public static class TextCanvas extends ShadowLegacyCanvas {
		/**
		 * The list is static, so every canvas in the run adds to the same list, and it is
		 * synchronized so additions and the test's reads don't interleave. setUp clears it, and
		 * tests clear it between openings.
		 */
		static final List<String> texts = Collections.synchronizedList(new ArrayList<String>());

		@Implementation
		protected void drawText(String text, float x, float y, Paint paint) {
			// Only the string is recorded and nothing is painted, so the assertions depend on the
			// order of the drawText calls, not on their coordinates.
			texts.add(text);
		}
	}

	// 2023-11-15 12:00 UTC: the same date in every time zone
	static final long TIME = 1700049600;

	/**
	 * Started once for the class, before any activity can fetch the blank form or send mail.
	 */
	@BeforeClass
	public static void servers() throws Exception {
		Servers.start();
	}

	@Before
	public void setUp() {
		Application app = RuntimeEnvironment.getApplication();
		// The downloaded form and the saved invoice PNG are written under
		// InvoiceActivity.externalDir, which needs this grant.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The migrator is handed a bare created activity as its context, so recharge.db has its
		// tables before the rows below are inserted.
		RechargeDbMigrator.migrate(Robolectric.buildActivity(android.app.Activity.class).create().get());
		SQLiteDatabase db = app.openOrCreateDatabase("recharge.db", 0, null);
		// Every request shares country 630, USD, status 5 and invoice version 1. The placeholders
		// fill reqId, phone, money, createTime (TIME, in seconds), operator, batchId and pay.
		String insert = "insert into request (reqId,country,phone,money,currency,createTime,status,operator,invoiceVersion,batchId,pay) values (?,'630',?,?,'USD',?,5,?,1,?,?)";
		db.execSQL(insert, new Object[]{"63000000101", "841234567", 10, TIME, "Orange", null, null});
		// Batch 63000000200 holds two requests with different operators, which lets the batch
		// tests step between Orange and VodaCom.
		db.execSQL(insert, new Object[]{"63000000201", "851234567", 20, TIME, "Orange", "63000000200", "142.86"});
		db.execSQL(insert, new Object[]{"63000000202", "811234567", 30, TIME, "VodaCom", "63000000200", "214.29"});
		// The insert is positional, so it relies on the column order of the orders table as the
		// migrator creates it.
		db.execSQL("insert into orders values ('63000000301','630','Orange',25,0.14,178.57,?,4,'alipay',1)", new Object[]{TIME});
		db.close();
		// Clearing after the inserts drops anything drawn while the database was being set up.
		TextCanvas.texts.clear();
	}

	static InvoiceActivity open(String extra, String id) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InvoiceActivity.class).putExtra(extra, id);
		return open(intent);
	}

	static InvoiceActivity open(Intent intent) {
		// setup() carries the activity to resumed, which starts the form download. settle then
		// blocks until it has been drawn.
		InvoiceActivity a = Robolectric.buildActivity(InvoiceActivity.class, intent).setup().get();
		settle(a);
		return a;
	}

	/** Waits for the form's download and the mail thread to end, so that neither reaches into the next test. */
	static void settle(InvoiceActivity a) {
		// Done only when the invoice image has a drawable and no ProgressDialog is showing. Either
		// one alone can leave a background task running.
		BatchTest.waitFor(() -> a.invoiceImage.getDrawable() != null
				&& ShadowDialog.getShownDialogs().stream().noneMatch(d -> d instanceof ProgressDialog && d.isShowing()));
	}

	static String drawn() {
		// The texts are joined with newlines, which is why the regex checks begin with (?s), so
		// that .* can cross the boundaries between separate drawText calls.
		return String.join("\n", TextCanvas.texts);
	}

	@Test
	public void requestOrderAndBatchInvoicesShowTheirRows() {
		open("reqId", "63000000101");
		assertTrue(drawn(), drawn().contains("63000000101  Orange"));
		// The money column may come back as 10 or 10.0, so both forms of the amount are accepted.
		assertTrue(drawn(), drawn().matches("(?s).*841234567  10(\\.0)?USD  2023-11-15.*"));
		TextCanvas.texts.clear();
		open("orderId", "63000000301");
		assertTrue(drawn(), drawn().matches("(?s).*25USD  178.57¥  2023-11-15.*"));
		TextCanvas.texts.clear();
		InvoiceActivity batch = open(new Intent(RuntimeEnvironment.getApplication(), InvoiceActivity.class)
				.putExtra("batchId", "63000000200").putExtra("operator", "VodaCom"));
		// With operator VodaCom given, only the 811234567 row and its pay of 214.29¥ are drawn.
		// The Orange row of the same batch must be missing.
		assertTrue(drawn(), drawn().matches("(?s).*811234567  30(\\.0)?USD  214.29¥  2023-11-15.*"));
		assertFalse(drawn(), drawn().contains("851234567"));
		// a second opening draws from the kept form and its size file
		assertEquals(String.valueOf(new File(InvoiceActivity.externalDir, "syrinia/template_630_Orange_1.png").length()),
				InvoiceRenderer.readConfig(InvoiceActivity.externalDir, new InvoiceInfo(batch)).get("size"));
	}

	@Test
	public void previousAndNextStepThroughTheBatchsOperators() {
		// Without an operator, the batch opens on the Orange row. next is shown and previous is
		// hidden because the other operator lies after it.
		InvoiceActivity first = open("batchId", "63000000200");
		assertTrue(drawn(), drawn().contains("851234567"));
		assertTrue(first.findViewById(R.id.next).isShown());
		assertFalse(first.findViewById(R.id.previous).isShown());
		first.findViewById(R.id.next).performClick();
		// getNextStartedActivity consumes the recorded intent, so the intent for previous that
		// follows is read fresh from the second activity.
		Intent next = shadowOf(first).getNextStartedActivity();
		assertEquals("VodaCom", next.getStringExtra("operator"));
		TextCanvas.texts.clear();
		InvoiceActivity second = open(next);
		assertTrue(drawn(), drawn().contains("811234567"));
		assertTrue(second.findViewById(R.id.previous).isShown());
		assertFalse(second.findViewById(R.id.next).isShown());
		second.findViewById(R.id.previous).performClick();
		assertEquals("Orange", shadowOf(second).getNextStartedActivity().getStringExtra("operator"));
	}

	static void answer(String text) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(text);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling lets the work posted by the positive button's handler run before the caller
		// asserts.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	@Test
	public void theNewHeaderIsKeptAndDrawn() {
		InvoiceActivity a = open("reqId", "63000000101");
		a.findViewById(R.id.title).performClick();
		answer("Kinshasa Trading");
		// The header is stored in the "company" preference, and the activity restarts itself with
		// the same reqId so that the new header is drawn.
		assertEquals("Kinshasa Trading", AppUtils.getPreference(a, "company"));
		Intent again = shadowOf(a).getNextStartedActivity();
		assertEquals("63000000101", again.getStringExtra("reqId"));
		TextCanvas.texts.clear();
		open(again);
		assertTrue(drawn(), drawn().contains("发票抬头: Kinshasa Trading"));
	}

	@Test
	public void savingWritesThePngUnderTheOrdersName() {
		InvoiceActivity a = open("orderId", "63000000301");
		a.findViewById(R.id.save).performClick();
		// The file name is made from the order id, and a nonzero length shows the image was
		// actually written.
		File png = new File(InvoiceActivity.externalDir, "syrinia/invoice_63000000301.png");
		assertTrue(png.exists());
		assertTrue(png.length() > 0);
	}

	/** javax.mail keeps one default session per JVM and refuses it to another class loader's MailSender (MailSenderTest's). */
	static void forgetDefaultMailSession() throws Exception {
		Field session = Session.class.getDeclaredField("defaultSession");
		session.setAccessible(true);
		// Setting the static field to null makes the next Session.getDefaultInstance create a
		// session in this test's class loader.
		session.set(null, null);
	}

	@Test
	public void mailGoesToAValidAddressOnly() throws Exception {
		forgetDefaultMailSession();
		InvoiceActivity a = open("reqId", "63000000101");
		GreenMail smtp = Servers.mail();
		// Purging first means the count of 1 below covers only this test's send.
		smtp.purgeEmailFromAllMailboxes();
		a.findViewById(R.id.mail).performClick();
		// A malformed address is rejected with a message before any send, so nothing reaches the
		// server.
		answer("not-an-address");
		assertEquals("请输入正确的邮箱地址", BatchTest.lastMessage());
		a.findViewById(R.id.mail).performClick();
		answer("buyer@shop.example");
		// The send runs off the main thread, so the test polls for the success message instead of
		// asserting right away.
		BatchTest.waitFor(() -> "邮件发送成功".equals(BatchTest.lastMessage()));
		assertEquals(1, smtp.getReceivedMessages().length);
		// read back with the app's own mail library
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		smtp.getReceivedMessages()[0].writeTo(raw);
		// The raw bytes from GreenMail are parsed again with javax.mail, so the recipient and the
		// parts are checked as a mail client would see them.
		MimeMessage mail = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(raw.toByteArray()));
		assertEquals("buyer@shop.example", mail.getAllRecipients()[0].toString());
		// Part index 1 is the attachment. Its file name carries the reqId, and its bytes must not
		// be empty.
		BodyPart png = ((Multipart) mail.getContent()).getBodyPart(1);
		assertEquals("invoice63000000101.png", png.getFileName());
		assertTrue(png.getInputStream().readAllBytes().length > 0);
		// Settling and clearing the session again leaves no mail thread or default session behind
		// for the next test.
		settle(a);
		forgetDefaultMailSession();
	}

	@Test
	public void mailingAnInvoiceViewThatHasNoSizeYetShowsTheSaveFailure() {
		// created only, so the invoice view is never laid out and has no drawing cache
		InvoiceActivity a = Robolectric.buildActivity(InvoiceActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), InvoiceActivity.class).putExtra("reqId", "63000000101")).create().get();
		a.findViewById(R.id.mail).performClick();
		answer("buyer@shop.example");
		// When the image cannot be produced, the mail path reports the SD-card write message
		// rather than sending anything.
		BatchTest.waitFor(() -> "您的手机不容许写SD卡".equals(BatchTest.lastMessage()));
		settle(a);
	}
}
