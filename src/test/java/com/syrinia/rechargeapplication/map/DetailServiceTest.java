package com.syrinia.rechargeapplication.map;

import static com.syrinia.rechargeapplication.map.MapTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.syrinia.rechargeapplication.MainActivity;
import com.syrinia.rechargeapplication.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import stubs.ServiceServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailServiceTest {

	@Before
	public void setUp() throws Exception {
		reset();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
	}

	private static DetailServiceActivity open(Map<String, String> service) {
		return Robolectric.buildActivity(DetailServiceActivity.class, withBundle(DetailServiceActivity.class, service)).setup().get();
	}

	private static View row(DetailServiceActivity detail, int position) {
		return detail.listView.getAdapter().getView(position, null, detail.listView);
	}

	private static Map<String, String> comment(String id, String serviceId, String userId, String content, long age) {
		Map<String, String> c = new LinkedHashMap<>();
		c.put("commentId", id);
		c.put("serviceId", serviceId);
		c.put("userId", userId);
		user(userId, "U" + userId);
		c.put("content", content);
		c.put("photos", "");
		c.put("createTime", "" + (System.currentTimeMillis() / 1000 - age));
		ServiceServer.store.table("comments").add(c);
		return c;
	}

	/** The reply span that covers this text. */
	private static ClickableSpan span(TextView replies, String covered) {
		Spanned text = (Spanned) replies.getText();
		for (ClickableSpan s : text.getSpans(0, text.length(), ClickableSpan.class))
			if (text.subSequence(text.getSpanStart(s), text.getSpanEnd(s)).toString().equals(covered))
				return s;
		throw new AssertionError(covered + " not in " + text);
	}

	private static void send(DetailServiceActivity detail, String text) {
		detail.commentInput.setText(text);
		detail.sendButton.performClick();
	}

	private static void confirm(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void favouritesAreKeptOnTheDetailScreenAndListedAlone() throws Exception {
		for (int i = 0; i < 12; i++)
			service("s" + i, "9", "服务" + i, 39.9 + 0.01 * (i + 1), 116.4);
		MapFragment fragment = startMapTab();
		waitFor(() -> ServiceListAdapter.services.size() == 10);
		pullUp(fragment.refreshLayout);
		waitFor(() -> ServiceListAdapter.services.size() == 12);
		// none yet: the message, and the first page again
		fragment.getView().findViewById(R.id.myFavorite).performClick();
		assertEquals("没有收藏记录", dialogMessage());
		waitFor(() -> ServiceListAdapter.services.size() == 10);

		fragment.serviceList.getAdapter().getView(1, null, fragment.serviceList).performClick();
		DetailServiceActivity detail = Robolectric.buildActivity(DetailServiceActivity.class, nextStarted(DetailServiceActivity.class)).setup().get();
		detail.findViewById(R.id.favorite).performClick();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		fragment.getView().findViewById(R.id.myFavorite).performClick();
		waitFor(() -> ServiceListAdapter.services.size() == 1);
		assertEquals("服务1", ServiceListAdapter.services.get(0).get("title"));
		detail.findViewById(R.id.favorite).performClick();
		assertEquals("已经取消收藏", ShadowToast.getTextOfLatestToast());
		assertEquals(",", MapFragment.readServiceIds(detail));

		// up to 20 favourites: 19 take one more, 20 take none
		StringBuilder ids = new StringBuilder(",");
		for (int i = 100; i < 119; i++)
			ids.append(i).append(',');
		SQLiteDatabase db = detail.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
		db.execSQL("update system set serviceIds=?", new Object[]{ids.toString()});
		db.close();
		detail = open(ServiceServer.store.find("services", "serviceId", "s2"));
		detail.findViewById(R.id.favorite).performClick();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		detail = open(ServiceServer.store.find("services", "serviceId", "s3"));
		detail.findViewById(R.id.favorite).performClick();
		assertEquals("收藏数量不能超过20个", dialogMessage());
		assertFalse(MapFragment.readServiceIds(detail).contains(",s3,"));
	}
}
