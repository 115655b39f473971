/*
 * Robolectric tests drive the service detail screen against the stub servers: favouriting and the
 * favourites list on the map tab, a service with its photos and paged comments, comments with
 * photos, replies, copying and deleting, and the full-screen photo viewer. Each test starts from
 * reset() in setUp, seeds rows into ServiceServer.store with service() and comment(), and opens
 * the screen with its row in the intent's "bundle" extra. Server answers arrive asynchronously, so
 * each check on them waits in waitFor, which idles the main looper until the condition holds.
 */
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

import com.luck.picture.lib.entity.LocalMedia;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.syrinia.rechargeapplication.MainActivity;
import com.syrinia.rechargeapplication.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import stubs.ServiceServer;

/**
 * Native graphics let the JPEG files made by picture() be encoded and decoded for real, as the
 * upload and viewer tests need.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DetailServiceTest {

	@Before
	public void setUp() throws Exception {
		reset();
		// With storage and camera granted, the photo button goes straight to the picker;
		// aNewIntentsServiceStaysAfterThePermissionScreen denies camera to take the other path.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
	}

	private static DetailServiceActivity open(Map<String, String> service) {
		return Robolectric.buildActivity(DetailServiceActivity.class, withBundle(DetailServiceActivity.class, service)).setup().get();
	}

	private static View row(DetailServiceActivity detail, int position) {
		// Builds a new view from the adapter rather than reading the one on screen. Position 0 is
		// the service itself and comments start at 1, so detail.comments holds one entry more than
		// the comments loaded: a first page of 10 gives 11.
		return detail.listView.getAdapter().getView(position, null, detail.listView);
	}

	/**
	 * createTime is in seconds, age seconds before now, so a smaller age is newer: with ages 100 -
	 * i, c11 is 89 s old and the newest.
	 */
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
		// The covered text must match exactly, so ":  谢谢" picks a reply's content span and "Bob"
		// its name span.
		for (ClickableSpan s : text.getSpans(0, text.length(), ClickableSpan.class))
			if (text.subSequence(text.getSpanStart(s), text.getSpanEnd(s)).toString().equals(covered))
				return s;
		throw new AssertionError(covered + " not in " + text);
	}

	/**
	 * Whether this posts a comment or a reply depends on what was chosen before it: a reply button
	 * or reply menu item turns the next send into a reply.
	 */
	private static void send(DetailServiceActivity detail, String text) {
		detail.commentInput.setText(text);
		detail.sendButton.performClick();
	}

	/**
	 * The idle lets the work the click posts run before the next check.
	 */
	private static void confirm(int button) {
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void favouritesAreKeptOnTheDetailScreenAndListedAlone() throws Exception {
		// Twelve services 0.01 degrees apart fill a first page of 10 and leave 2 for a pull up.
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

		// Row 1 is 服务1 since the list is nearest first; nextStarted replays the screen it starts
		// into a real activity.
		fragment.serviceList.getAdapter().getView(1, null, fragment.serviceList).performClick();
		DetailServiceActivity detail = Robolectric.buildActivity(DetailServiceActivity.class, nextStarted(DetailServiceActivity.class)).setup().get();
		detail.findViewById(R.id.favorite).performClick();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		fragment.getView().findViewById(R.id.myFavorite).performClick();
		waitFor(() -> ServiceListAdapter.services.size() == 1);
		assertEquals("服务1", ServiceListAdapter.services.get(0).get("title"));
		// a pull up asks for the favourites' next page, which has none
		pullUp(fragment.refreshLayout);
		// Waiting for rest makes sure the empty load-more has finished before the size is checked.
		waitFor(() -> fragment.refreshLayout.getState() == RefreshState.None);
		assertEquals(1, ServiceListAdapter.services.size());
		detail.findViewById(R.id.favorite).performClick();
		assertEquals("已经取消收藏", ShadowToast.getTextOfLatestToast());
		// Ids are kept between commas, so with none left the value is a lone comma.
		assertEquals(",", MapFragment.readServiceIds(detail));

		// up to 20 favourites: 19 take one more, 20 take none
		StringBuilder ids = new StringBuilder(",");
		// 19 ids written straight into recharge.db, which readServiceIds reads back, leave room
		// for exactly one more under the limit of 20.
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
		// The 21st is refused with a dialog and not stored; the commas in ",s3," keep the check
		// from matching an id that only contains s3.
		assertFalse(MapFragment.readServiceIds(detail).contains(",s3,"));
	}

	@Test
	public void showsTheServiceWithPhotosAndCommentsAndPagesTheComments() throws Exception {
		Map<String, String> service = service("s", "9", "修车铺", 39.91, 116.4);
		// Two comma-separated file names give the service row a grid of two cells.
		service.put("photos", "202601x_100.jpg,202601y_150.jpg");
		for (int i = 0; i < 12; i++)
			comment("c" + i, "s", "8", "留言" + i, 100 - i);
		// An empty relateId makes this a reply to the comment itself, shown as name, colon, two
		// spaces and content, unlike the "Ann回复Bob" form of a reply to a reply.
		Map<String, String> reply = new LinkedHashMap<>();
		reply.put("replyId", "r1");
		reply.put("commentId", "c11");
		reply.put("userId", "9");
		reply.put("content", "谢谢");
		reply.put("relateId", "");
		ServiceServer.store.table("replies").add(reply);
		DetailServiceActivity detail = open(service);
		// 11 is the service row plus the 10 newest comments, leaving c0 and c1 for a pull up.
		waitFor(() -> detail.comments.size() == 11);
		assertEquals("修车铺", detail.<TextView>findViewById(R.id.title).getText().toString());
		View top = row(detail, 0);
		assertEquals("修车铺的介绍", top.<TextView>findViewById(R.id.content).getText().toString());
		assertEquals(2, top.<GridView>findViewById(R.id.photos).getAdapter().getCount());
		View newest = row(detail, 1);
		assertEquals("留言11", newest.<TextView>findViewById(R.id.content).getText().toString());
		assertEquals("U9:  谢谢", newest.<TextView>findViewById(R.id.replies).getText().toString());
		assertEquals("", DetailServiceActivity.getAdapter(detail).buildRepliesText("{\"replies\":[]}", "c11").toString());

		pullUp(detail.findViewById(R.id.refreshLayout));
		// The pull up appends the last two; the oldest, c0, lands at index 12.
		waitFor(() -> detail.comments.size() == 13);
		assertEquals("留言0", detail.comments.get(12).get("content"));
		pullDown(detail.findViewById(R.id.refreshLayout));
		// A pull down reloads only the first page and drops the extra two.
		waitFor(() -> detail.comments.size() == 11);
	}

	@Test
	public void commentsWithAPhotoRepliesCopiesAndDeletes() throws Exception {
		// Ann owns the service and writes the comment, so she can later delete both.
		signIn("7", "Ann", "0");
		Map<String, String> service = service("s", "7", "修车铺", 39.91, 116.4);
		DetailServiceActivity detail = open(service);
		pick(() -> detail.pickPhotoButton.performClick(), picture("c.jpg", 100, 100));
		send(detail, "很好");
		waitFor(() -> detail.comments.size() == 2);
		Map<String, String> stored = ServiceServer.store.table("comments").get(0);
		assertEquals("很好", stored.get("content"));
		assertTrue(Files.isRegularFile(ServiceServer.image(stored.get("photos"))));
		// service is the very map the stub store holds, so the server's count update shows in it.
		assertEquals("1", service.get("commentCount"));

		// Bob replies to the comment, Ann to Bob's reply
		signIn("8", "Bob", "0");
		View comment = row(detail, 1);
		// The waits below watch this very view, the one getView returned.
		TextView replies = comment.findViewById(R.id.replies);
		comment.findViewById(R.id.reply).performClick();
		send(detail, "谢谢");
		waitFor(() -> replies.getVisibility() == View.VISIBLE);
		signIn("7", "Ann", "0");
		span(replies, "Bob").onClick(replies);
		// Menu item 1 on Bob's name makes the next send a reply to Bob's reply.
		detail.onContextItemSelected(new RoboMenuItem(1));
		send(detail, "不客气");
		waitFor(() -> replies.getText().toString().contains("不客气"));
		assertEquals("Bob:  谢谢\n\nAnn回复Bob:  不客气", replies.getText().toString());

		span(replies, ":  谢谢").onClick(replies);
		// Menu item 3 copies only the content, without the name prefix.
		detail.onContextItemSelected(new RoboMenuItem(3));
		ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("谢谢", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		span(replies, "Ann").onClick(replies);
		detail.onContextItemSelected(new RoboMenuItem(2));
		confirm(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> !replies.getText().toString().contains("不客气"));
		assertEquals("Bob:  谢谢", replies.getText().toString());

		// Deleting the comment also deletes its replies and brings the count back to 0, leaving
		// only the service row.
		row(detail, 1).findViewById(R.id.delete).performClick();
		confirm(DialogInterface.BUTTON_POSITIVE);
		waitFor(() -> detail.comments.size() == 1);
		assertEquals("0", service.get("commentCount"));
		assertTrue(ServiceServer.store.table("replies").isEmpty());

		row(detail, 0).findViewById(R.id.delete).performClick();
		confirm(DialogInterface.BUTTON_POSITIVE);
		// Deleting row 0, the service, returns to MainActivity with serviceOperation "delete".
		assertEquals("delete", nextStarted(MainActivity.class).getStringExtra("serviceOperation"));
		assertTrue(ServiceServer.store.table("services").isEmpty());

		// an admin of the country clears all of a user's services at once
		signIn("1", "Admin", "1");
		service("x1", "9", "甲", 39.91, 116.4);
		service("x2", "9", "乙", 39.92, 116.4);
		row(open(ServiceServer.store.find("services", "serviceId", "x1")), 0).findViewById(R.id.delete).performClick();
		// Both services belong to user 9; answering the dialog on x1 with its negative button
		// removes x2 as well.
		confirm(DialogInterface.BUTTON_NEGATIVE);
		nextStarted(MainActivity.class);
		assertTrue(ServiceServer.store.table("services").isEmpty());
	}

	@Test
	public void sendsAPhotoLeftUncompressedAndALongReplyCut() throws Exception {
		signIn("7", "Ann", "0");
		DetailServiceActivity detail = open(service("s", "7", "修车铺", 39.91, 116.4));
		// compression failed, and the picker hands on a plain file path, as before Android 10
		LocalMedia photo = picture("p.jpg", 100, 100);
		// The upload must now read the photo from a plain path, with no compressed copy.
		photo.setPath(photo.getCompressPath());
		photo.setCompressPath(null);
		pick(() -> detail.pickPhotoButton.performClick(), photo);
		send(detail, "看图");
		waitFor(() -> detail.comments.size() == 2);
		assertTrue(Files.size(ServiceServer.image(ServiceServer.store.table("comments").get(0).get("photos"))) > 0);

		row(detail, 1).findViewById(R.id.reply).performClick();
		// 250 characters go in; the stored reply keeps the first 199.
		String reply = "好".repeat(250);
		send(detail, reply);
		waitFor(() -> "回复成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(reply.substring(0, 199), ServiceServer.store.table("replies").get(0).get("content"));
	}

	@Test
	public void aNewIntentsServiceStaysAfterThePermissionScreen() {
		ActivityController<DetailServiceActivity> c = Robolectric.buildActivity(DetailServiceActivity.class,
				withBundle(DetailServiceActivity.class, service("a", "9", "修车铺", 39.91, 116.4))).setup();
		// The new intent swaps service a for b before camera is refused.
		c.newIntent(withBundle(DetailServiceActivity.class, service("b", "9", "理发店", 39.92, 116.4)));
		shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
		c.get().pickPhotoButton.performClick();
		// Result code 0 from the permission screen runs the screen's result handling, after which
		// the title must still be b's.
		shadowOf(c.get()).receiveResult(shadowOf(c.get()).getNextStartedActivity(), 0, null);
		assertEquals("理发店", c.get().<TextView>findViewById(R.id.title).getText().toString());
	}

	@Test
	public void showsPhotosFullScreenSwipesAndClosesOnATap() throws Exception {
		Map<String, String> service = service("s", "9", "修车铺", 39.91, 116.4);
		service.put("photos", "202601x_100.jpg,202601y_100.jpg");
		// Real JPEGs are stored under both server names so the viewer has images to decode.
		for (String name : service.get("photos").split(","))
			Files.write(ServiceServer.image(name), Files.readAllBytes(new java.io.File(picture(name, 50, 50).getCompressPath()).toPath()));
		DetailServiceActivity detail = open(service);
		GridView photos = row(detail, 0).findViewById(R.id.photos);
		// The second cell opens the viewer on page 1, with one dot per photo.
		photos.performItemClick(null, 1, 0);
		ShowPictureActivity pictures = Robolectric.buildActivity(ShowPictureActivity.class, nextStarted(ShowPictureActivity.class)).setup().get();
		ViewPager pager = pictures.findViewById(R.id.pager);
		assertEquals(1, pager.getCurrentItem());
		assertEquals(2, pictures.<android.widget.LinearLayout>findViewById(R.id.ll_point_group).getChildCount());
		pager.setCurrentItem(0);
		shadowOf(Looper.getMainLooper()).idle();
		ImageDetailFragment page = null;
		// Only the page on screen counts; the pager may keep others.
		for (Fragment f : pictures.getSupportFragmentManager().getFragments())
			if (f.getView() != null && f.getView().isShown() && f instanceof ImageDetailFragment)
				page = (ImageDetailFragment) f;
		View photo = page.getView().findViewById(R.id.photoView);
		waitFor(() -> ((android.widget.ImageView) photo).getDrawable() != null);
		tap(photo, 5, 5);
		// One tap on a loaded photo closes the viewer.
		assertTrue(pictures.isFinishing());
	}
}
