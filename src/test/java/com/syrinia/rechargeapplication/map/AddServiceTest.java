/*
 * Walks a signed-in owner through adding a map service: title validation, cover and photos,
 * position picked on the full map, expiry date and phone, then checks the row and images the stub
 * ServiceServer keeps. The same run then publishes a first good from the service's shop and edits
 * the service from its detail screen. Each screen is built by hand from the intent the previous
 * one started, and the stub's services table row is read live, so edits show up on the held map.
 */
package com.syrinia.rechargeapplication.map;

import static com.syrinia.rechargeapplication.map.MapTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.Spinner;
import android.widget.TextView;

import com.syrinia.rechargeapplication.MainActivity;
import com.syrinia.rechargeapplication.R;
import com.syrinia.rechargeapplication.shop.MainGoodsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import javax.imageio.ImageIO;

import stubs.ServiceServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AddServiceTest {

	@Before
	public void setUp() throws Exception {
		reset();
		// Grants exactly the permissions AddServiceActivity declares, so no permission prompt
		// interrupts the picks.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AddServiceActivity.requiredPermissions);
	}

	private static void typePhone(AddServiceActivity add) {
		// The phone number must match the phoneLength of the selected country, so the length is
		// read from recharge.db for that country.
		String country = add.<Spinner>findViewById(R.id.country).getSelectedItem().toString();
		SQLiteDatabase db = add.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
		Cursor cursor = db.rawQuery("select phoneLength from country where country=?", new String[]{country});
		cursor.moveToNext();
		// A fixed digit string is cut to the required length, so a phoneLength of 9 gives
		// 987654321.
		add.<TextView>findViewById(R.id.phone).setText("987654321012345".substring(0, cursor.getInt(0)));
		cursor.close();
		db.close();
	}

	private static View cell(GridView grid, int position) {
		// Each call builds a fresh, unattached cell view from the adapter, used only as the
		// clicked view or to reach a cell's own buttons.
		return grid.getAdapter().getView(position, null, grid);
	}

	@Test
	public void addsAServiceWithCoverPhotosPositionAndExpiryAndEditsIt() throws Exception {
		signIn("7", "Ann", "0");
		MapFragment fragment = startMapTab();
		// The list starts empty, and this toast shows the first search has finished before the add
		// button is used.
		waitFor(() -> "没有搜索到记录".equals(ShadowToast.getTextOfLatestToast()));
		fragment.getView().findViewById(R.id.add).performClick();
		AddServiceActivity add = Robolectric.buildActivity(AddServiceActivity.class, nextStarted(AddServiceActivity.class)).setup().get();

		add.<TextView>findViewById(R.id.title).setText("修");
		add.findViewById(R.id.submit).performClick();
		// A one-character title is rejected locally with a dialog, and nothing is sent.
		assertEquals("标题长度不能少于2个字", dialogMessage());

		add.<TextView>findViewById(R.id.title).setText("修车铺");
		add.<TextView>findViewById(R.id.introduce).setText("专业修理各种汽车，价格公道");
		// The 200x124 cover is checked later at its full height through the image URL.
		pick(() -> add.findViewById(R.id.cover).performClick(), picture("cover.jpg", 200, 124));
		GridView grid = add.findViewById(R.id.gridView);
		// Clicking cell 0 opens the picker, and both pictures are returned in one pick.
		pick(() -> grid.performItemClick(cell(grid, 0), 0, 0), picture("p1.jpg", 100, 100), picture("p2.jpg", 150, 100));

		// the position is picked on the full map, 100 pixels east of the current place
		tap(add.findViewById(R.id.bmapView), 10, 10);
		Intent openMap = nextStarted(OpenMapActivity.class);
		OpenMapActivity map = Robolectric.buildActivity(OpenMapActivity.class, openMap).setup().get();
		View mapView = map.findViewById(R.id.bmapView);
		// The tap lands 100 px east of the map's center, with the map centered on 39.9, 116.4.
		tap(mapView, mapView.getWidth() / 2f + 100, mapView.getHeight() / 2f);
		map.findViewById(R.id.confirm).performClick();
		assertEquals(1, shadowOf(map).getResultCode());
		double[] position = shadowOf(map).getResultIntent().getDoubleArrayExtra("position");
		assertEquals(39.9, position[0], 1e-9);
		// At zoom 14 a pixel spans 360/(256·2^14) degrees of longitude, so 100 px adds about
		// 0.00858°. The latitude doesn't change.
		assertEquals(116.4 + 100 * 360 / (256 * Math.pow(2, 14)), position[1], 1e-9);
		// The map's result is delivered to the add screen by hand, as if OpenMapActivity had
		// returned to it.
		shadowOf(add).receiveResult(openMap, 1, shadowOf(map).getResultIntent());

		add.findViewById(R.id.expireDate).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months count from zero, so month 5 is June, shown as 2030-06-01.
		date.updateDate(2030, 5, 1);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("2030-06-01", add.<TextView>findViewById(R.id.expireDate).getText().toString());
		typePhone(add);
		add.findViewById(R.id.submit).performClick();

		// A successful add starts MainActivity with serviceOperation "add" for the list to act on.
		assertEquals("add", nextStarted(MainActivity.class).getStringExtra("serviceOperation"));
		Map<String, String> stored = ServiceServer.store.table("services").get(0);
		assertEquals("修车铺", stored.get("title"));
		assertEquals("2030-06-01", stored.get("expireDate"));
		// The longitude is stored as the string form of the double that was picked.
		assertEquals("" + position[1], stored.get("longitude"));
		assertEquals(2, stored.get("photos").split(",").length);
		assertEquals(stored.get("cover"), ServiceListAdapter.services.get(0).get("cover"));
		HttpURLConnection cover = (HttpURLConnection) new URL(ServiceRequest.buildImageUrl(stored.get("cover"))).openConnection();
		try (InputStream in = cover.getInputStream()) {
			assertEquals(200, cover.getResponseCode());
			assertEquals(124, ImageIO.read(in).getHeight());
		}
		// Pulling down the refresh layout reloads the list from the server, and waitFor polls
		// until the new title appears.
		pullDown(fragment.refreshLayout);
		waitFor(() -> ServiceListAdapter.services.size() == 1 && "修车铺".equals(ServiceListAdapter.services.get(0).get("title")));

		// the owner opens the new service's shop with its row: the add tab, and the first good is published
		MainGoodsActivity shop = Robolectric.buildActivity(MainGoodsActivity.class, withBundle(MainGoodsActivity.class, ServiceListAdapter.services.get(0))).setup().get();
		shop.<TextView>findViewById(R.id.goodsName).setText("机油");
		shop.<TextView>findViewById(R.id.price).setText("30");
		shop.<TextView>findViewById(R.id.amount).setText("5");
		GridView goodsPhotos = shop.findViewById(R.id.gridView);
		pick(() -> goodsPhotos.performItemClick(cell(goodsPhotos, 0), 0, 0), picture("oil.jpg", 100, 100));
		shop.findViewById(R.id.submit).performClick();
		waitFor(() -> "商品已发布".equals(dialogMessage()));
		// Publishing a good raises the service's goodsCount in the shared list row to "1".
		assertEquals("1", ServiceListAdapter.services.get(0).get("goodsCount"));

		// edit: a new title, a pick that is deleted again, the two kept photos stay
		DetailServiceActivity detail = Robolectric.buildActivity(DetailServiceActivity.class, withBundle(DetailServiceActivity.class, stored)).setup().get();
		// The update button on the detail list's first row opens AddServiceActivity in edit mode,
		// filled with the current title.
		detail.listView.getAdapter().getView(0, null, detail.listView).findViewById(R.id.update).performClick();
		AddServiceActivity edit = Robolectric.buildActivity(AddServiceActivity.class, nextStarted(AddServiceActivity.class)).setup().get();
		assertEquals("修车铺", edit.<TextView>findViewById(R.id.title).getText().toString());
		edit.<TextView>findViewById(R.id.title).setText("修车铺二店");
		GridView photos = edit.findViewById(R.id.gridView);
		pick(() -> photos.performItemClick(cell(photos, 0), 0, 0), picture("p3.jpg", 100, 100));
		cell(photos, 2).findViewById(R.id.delete).performClick();
		typePhone(edit);
		// kept is read before the submit, because stored is the live row that the edit rewrites.
		String kept = stored.get("photos");
		edit.findViewById(R.id.submit).performClick();

		// After an edit the detail screen is started again with the service's bundle.
		assertNotNull(nextStarted(DetailServiceActivity.class).getBundleExtra("bundle"));
		assertEquals("修车铺二店", stored.get("title"));
		assertEquals(kept, stored.get("photos"));
	}
}
