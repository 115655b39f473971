/*
 * Static helpers shared by the map tests. reset() must run before each test, since tests share the
 * stub store, ServiceListAdapter.services and other static state of the app. Seeding helpers put
 * rows into ServiceServer.store shaped as the screens read them. Server answers arrive
 * asynchronously, so waitFor alternates idling the main looper with short real sleeps, and pick,
 * pullUp, pullDown, nextStarted and tap act for the user and the picker.
 */
package com.syrinia.rechargeapplication.map;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.luck.picture.lib.config.SelectorProviders;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.luck.picture.lib.entity.LocalMedia;
import com.luck.picture.lib.utils.DoubleUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.helpers.AppUtils;
import stubs.Servers;
import stubs.ServiceServer;

/** Shared set-up of the map tests: servers, a location, a clean store and app state, waiting and picking. */
class MapTestSupport {

	static void reset() throws Exception {
		Servers.start();
		// Every test starts at 39.9,116.4; tests that move set the property again.
		System.setProperty("baidu.location", "39.9,116.4");
		for (String table : new String[]{"services", "comments", "replies", "users"})
			ServiceServer.store.table(table).clear();
		MapFragment.locationListener = null;
		// A new empty list, so rows from an earlier test never show.
		ServiceListAdapter.services = new ArrayList<>();
		AppUtils.progressDialog = null;
		// initApp gets an activity that is created but not started.
		AppUtils.initApp(Robolectric.buildActivity(Activity.class).create().get());
		// the picker ignores an open within 600 ms of the last one; the clock starts anew in each test
		Field lastOpen = DoubleUtils.class.getDeclaredField("lastClickTime");
		lastOpen.setAccessible(true);
		lastOpen.setLong(null, 0);
		// a new start knows no location yet, so the tab asks for its list once, on the first fix
		Field lastLocation = MapLocationListener.class.getDeclaredField("lastLocation");
		lastLocation.setAccessible(true);
		lastLocation.set(null, null);
	}

	/** Idles the main looper (advancing its clock) until the condition holds; fails after 30 s. */
	static void waitFor(BooleanSupplier condition) {
		// Each round fails past the 30 s wall-clock deadline, idles 50 ms of looper time, then
		// sleeps 20 ms of real time so background work can go on; a condition already true returns
		// with no idling.
		for (long end = System.currentTimeMillis() + 30000; !condition.getAsBoolean(); AppUtils.sleepQuietly(20)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** Signs a user in as login leaves it (pref "user") and keeps the user on the server. */
	static Map<String, String> signIn(String userId, String nickName, String isAdmin) {
		// The map is the store's own row, so isAdmin set here is also what the server sees; the
		// preference holds it as Servers.query renders it.
		Map<String, String> user = user(userId, nickName);
		user.put("isAdmin", isAdmin);
		AppUtils.putPreference(RuntimeEnvironment.getApplication(), "user", Servers.query(user));
		return user;
	}

	static Map<String, String> user(String userId, String nickName) {
		// An existing user comes back unchanged, so a later call with another nickname keeps the
		// first; a new user 8 gets phone 812345678.
		Map<String, String> user = ServiceServer.store.find("users", "userId", userId);
		if (user == null) {
			user = new LinkedHashMap<>();
			user.put("userId", userId);
			user.put("nickName", nickName);
			user.put("portrait", "202601portrait" + userId + ".jpg");
			user.put("phone", "81234567" + userId);
			user.put("countryCode", "243");
			ServiceServer.store.table("users").add(user);
		}
		return user;
	}

	/** Stores a service at the given place as addService would have. */
	static Map<String, String> service(String id, String userId, String title, double latitude, double longitude) {
		Map<String, String> s = new LinkedHashMap<>();
		s.put("serviceId", id);
		s.put("userId", userId);
		s.put("title", title);
		// The detail test checks this introduction on row 0; createTime is an hour ago and
		// expireDate far ahead.
		s.put("introduce", title + "的介绍");
		s.put("cover", "202601cover" + id + ".jpg");
		s.put("photos", "");
		s.put("latitude", "" + latitude);
		s.put("longitude", "" + longitude);
		s.put("phone", "0812345678");
		s.put("countryCode", "243");
		s.put("countryName", "刚果金");
		s.put("isTop", "0");
		s.put("commentCount", "0");
		s.put("createTime", "" + (System.currentTimeMillis() / 1000 - 3600));
		s.put("nickName", user(userId, "U" + userId).get("nickName"));
		s.put("portrait", user(userId, "U" + userId).get("portrait"));
		s.put("expireDate", "2099-01-01");
		ServiceServer.store.table("services").add(s);
		return s;
	}

	/** The map tab in a host activity, with its first list from the server. */
	static MapFragment startMapTab() {
		FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		MapFragment fragment = new MapFragment();
		// commitNow attaches the fragment and brings it to the host's resumed state before
		// returning, so its views exist; the list comes later and callers wait for it.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
		return fragment;
	}

	static Bundle bundleOf(Map<String, String> row) {
		Bundle bundle = new Bundle();
		for (Map.Entry<String, String> e : row.entrySet())
			bundle.putString(e.getKey(), e.getValue());
		return bundle;
	}

	/**
	 * The detail screens read their row from the "bundle" extra, one string per column.
	 */
	static Intent withBundle(Class<?> screen, Map<String, String> row) {
		return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("bundle", bundleOf(row));
	}

	/** A picture file as the picker hands it on: its path and the compressed copy. */
	static LocalMedia picture(String name, int width, int height) throws Exception {
		File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF3366CC);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		LocalMedia media = new LocalMedia();
		media.setPath(Uri.fromFile(file).toString());
		// path is the file's URI and compressPath its plain file path.
		media.setCompressPath(file.getPath());
		return media;
	}

	/** Opens the code's picker and answers it with these pictures, through the code's own result callback. */
	static void pick(Runnable opener, LocalMedia... media) {
		// The first idle moves the clock past the picker's 600 ms guard; the listener is taken
		// from the selector config, so opener must have registered it; the last idle lets the code
		// handle the result.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		opener.run();
		ArrayList<LocalMedia> result = new ArrayList<>();
		for (LocalMedia m : media)
			result.add(m);
		SelectorProviders.getInstance().getSelectorConfig().onResultCallListener.onResult(result);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** The next screen the code started of this kind, waiting for it; others started before it are passed over. */
	static Intent nextStarted(Class<?> screen) {
		Intent[] found = new Intent[1];
		waitFor(() -> {
			// Intents of other kinds are taken off the queue and lost; waiting also catches
			// screens started from asynchronous callbacks.
			for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
				if (i.getComponent() != null && i.getComponent().getClassName().equals(screen.getName()))
					found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	static String dialogMessage() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	/** A pull down on the refresh layout once it is at rest: the layout calls the refresh listener the code set. */
	static void pullDown(SmartRefreshLayout layout) {
		waitFor(() -> layout.getState() == RefreshState.None);
		// The assertion checks that the layout took the gesture.
		assertTrue(layout.autoRefresh());
	}

	/** A pull up on the refresh layout once it is at rest: the layout calls the load-more listener the code set. */
	static void pullUp(SmartRefreshLayout layout) {
		waitFor(() -> layout.getState() == RefreshState.None);
		assertTrue(layout.autoLoadMore());
	}

	static void tap(View view, float x, float y) {
		// Down at 0 ms and up at 10 ms on the same point make a quick tap rather than a drag or
		// long press.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
	}
}
