/*
 * Drives MainActivity's dial-shortcut tab under Robolectric with the stub servers running. It
 * checks that the list first shows the codes stored on the phone, then the server's, and that
 * tapping a row dials or copies. Setup plants an extra code in the server store so that its
 * arrival marks the server's answer. Helpers rebuild row views from the adapter and read the
 * clipboard, the shown dialogs and the local database.
 */
package app.contact;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.syrinia.rechargeapplication.MainActivity;
import com.syrinia.rechargeapplication.R;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import app.helpers.AppUtils;
import stubs.CountryServer;
import stubs.Servers;

/** Issue 9: MainActivity's dial-shortcut tab against the replacement country server (stubs.ShortcutActions). */
@RunWith(RobolectricTestRunner.class)
public class DialFragmentTest {

	private MainActivity activity;
	private DialFragment fragment;
	private ListView list;

	@BeforeClass
	public static void startServers() throws Exception {
		Servers.start();
	}

	/** Opens the tab for 刚果金 and stops once the codes stored on the phone are bound, before the server's answer is. */
	@Before
	public void openDialTab() {
		AppUtils.putPreference(RuntimeEnvironment.getApplication(), "country", "刚果金");
		// Adds the code only when it is absent, so repeated setups leave a single row for *1234#.
		if (CountryServer.store("630").find("shortcut", "ussd", "*1234#") == null)
			CountryServer.store("630").table("shortcut").add(CountryServer.row("countryCode", "630", "operatorName", "Orange", "action", "查询号码", "ussd", "*1234#"));
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		activity.findViewById(R.id.navigation_shortcut).performClick();
		fragment = (DialFragment) MainActivity.getTabFragment("2");
		// Runs one main-looper task at a time, so the loop stops as soon as the adapter is first
		// set and before the pending server answer is handled.
		while (fragment.adapter == null)
			shadowOf(Looper.getMainLooper()).runOneTask();
		list = fragment.getView().findViewById(R.id.listView_dials);
	}

	@Test
	public void aCountryShowsItsStoredCodesThenThoseItsServerKeeps() {
		// The first entry checked comes only from the codes stored on the phone, and *1234# only
		// from the server, so these lines tell which list is bound.
		assertTrue(codes().contains("iew.orange.com"));
		assertFalse(codes().contains("*1234#"));
		waitForServer();
		assertFalse(codes().contains("iew.orange.com"));
		// The action label is shown with a trailing colon, and the server's row has also been
		// written into the local shortcut table.
		assertEquals("查询号码:", text(codes().indexOf("*1234#"), R.id.action));
		assertEquals("Orange", value("select operatorName from shortcut where countryCode='630' and ussd='*1234#'"));
	}

	@Test
	public void aCodeIsDialledOrCopiedAndAnActionCopied() {
		row(codes().indexOf("*211#")).performClick();
		Intent dial = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The # of the code is percent-encoded in the tel: URI.
		assertEquals("tel:*211%23", dial.getData().toString());

		// An entry that is not a plain code is copied and shown in a dialog instead of dialled.
		row(codes().indexOf("拨打*425#后选8")).performClick();
		assertEquals("拨打*425#后选8", clip());
		assertTrue(dialogShows("拨打*425#后选8"));
		// Tapping the action view copies the action text, and the dialog adds a line saying it was
		// copied.
		row(codes().indexOf("*211#")).findViewById(R.id.action).performClick();
		assertEquals("查询余额:", clip());
		assertTrue(dialogShows("查询余额:\n已复制到剪切板"));

		row(0).performClick(); // a header row, drawn in a row view that held a code: nothing to dial or copy
		assertEquals("查询余额:", clip());
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
		// Lets the server answer still pending from setup be handled before the test ends.
		waitForServer();
	}

	private void waitForServer() {
		// Polls for up to 20 seconds until the server-only code appears, idling the main looper
		// and sleeping 20 ms between checks, and fails with timed out otherwise.
		for (long end = System.currentTimeMillis() + 20000; !codes().contains("*1234#"); AppUtils.sleepQuietly(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private View row(int position) {
		// Binds a fresh view to the next position and hands it back as the convert view, so the
		// returned row is always recycled; row(0) reuses the view that position 1 filled.
		View recycled = list.getAdapter().getView(position + 1, null, list);
		return list.getAdapter().getView(position, recycled, list);
	}

	private String text(int position, int id) {
		return ((TextView) row(position).findViewById(id)).getText().toString();
	}

	private List<String> codes() {
		List<String> codes = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			codes.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.code)).getText().toString());
		return codes;
	}

	private String clip() {
		return ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
	}

	private static boolean dialogShows(String text) {
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing() && ((TextView) d.findViewById(android.R.id.message)).getText().toString().equals(text))
				return true;
		return false;
	}

	private String value(String sql) {
		try (SQLiteDatabase db = activity.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
			 Cursor c = db.rawQuery(sql, null)) {
			// Returns the first column of the first result row, or null when the query matches
			// nothing.
			return c.moveToNext() ? c.getString(0) : null;
		}
	}
}
