/*
 * Robolectric tests of the map tab's nearby list: distance order from the stub location set in
 * reset(), pages of 10, the cached first page on the next start, keyword search and its clearing,
 * the phone and navigation intents, rows redrawn as the location moves after the tab is recreated,
 * and portrait transform equality. Rows are read from the static ServiceListAdapter.services,
 * which every tab fills and reset() replaces.
 */
package com.syrinia.rechargeapplication.map;

import static com.syrinia.rechargeapplication.map.MapTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.syrinia.rechargeapplication.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MapTabTest {

	@Before
	public void setUp() throws Exception {
		reset();
	}

	private static String title(int row) {
		return ServiceListAdapter.services.get(row).get("title");
	}

	private static View row(MapFragment fragment, int position) {
		ListView list = fragment.serviceList;
		return list.getAdapter().getView(position, null, list);
	}

	@Test
	public void listsNearbyServicesNearestFirstPagesAndShowsTheCachedListOnTheNextStart() throws Exception {
		// twelve services 1.1 km apart going north, stored out of order
		for (int i : new int[]{7, 2, 11, 5, 0, 9, 3, 10, 1, 8, 6, 4})
			service("s" + i, "9", "服务" + i, 39.9 + 0.01 * (i + 1), 116.4);
		MapFragment fragment = startMapTab();
		waitFor(() -> ServiceListAdapter.services.size() == 10);
		for (int i = 0; i < 10; i++)
			assertEquals("服务" + i, title(i));
		assertEquals(" 1.1公里", ((TextView) row(fragment, 0).findViewById(R.id.distance)).getText().toString());

		pullUp(fragment.refreshLayout);
		waitFor(() -> ServiceListAdapter.services.size() == 12);
		Set<String> ids = new HashSet<>();
		for (Map<String, String> s : ServiceListAdapter.services)
			ids.add(s.get("serviceId"));
		// 12 distinct ids mean the second page repeats nothing from the first.
		assertEquals(12, ids.size());

		pullDown(fragment.refreshLayout);
		waitFor(() -> ServiceListAdapter.services.size() == 10);

		// next start: the cached first page shows before the server answers
		ServiceListAdapter.services.clear();
		fragment = startMapTab();
		assertEquals(10, ServiceListAdapter.services.size());
		assertEquals("服务0", title(0));
	}

	@Test
	public void searchesByKeywordAndClearsTheSearch() {
		service("a", "9", "修车铺", 39.91, 116.4);
		service("b", "9", "理发店", 39.92, 116.4);
		// Two titles contain the key and 理发店 does not.
		service("c", "9", "二手修车", 39.93, 116.4);
		MapFragment fragment = startMapTab();
		waitFor(() -> ServiceListAdapter.services.size() == 3);

		fragment.getView().<TextView>findViewById(R.id.searchKey).setText("修车");
		fragment.getView().findViewById(R.id.search).performClick();
		waitFor(() -> ServiceListAdapter.services.size() == 2);
		assertEquals("修车铺", title(0));
		assertEquals("二手修车", title(1));
		// While a search is active the button is in its clear state; pressing it again empties the
		// key and reloads all three.
		assertFalse(MapFragment.getShowSearchIcon(fragment));

		fragment.getView().findViewById(R.id.search).performClick();
		waitFor(() -> ServiceListAdapter.services.size() == 3);
		assertEquals("", fragment.getView().<TextView>findViewById(R.id.searchKey).getText().toString());
		assertTrue(MapFragment.getShowSearchIcon(fragment));
	}

	@Test
	public void callsTheServicePhoneAndNavigatesToIt() {
		service("a", "9", "修车铺", 39.91, 116.41);
		MapFragment fragment = startMapTab();
		waitFor(() -> ServiceListAdapter.services.size() == 1);
		View row = row(fragment, 0);

		row.findViewById(R.id.phone).performClick();
		Intent dial = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// ACTION_DIAL only fills in the number; no call is placed.
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		assertEquals("tel:0812345678", dial.getDataString());

		row.findViewById(R.id.distance).performClick();
		Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		NavigationActivity navigation = Robolectric.buildActivity(NavigationActivity.class, open).setup().get();
		assertEquals("修车铺", navigation.<TextView>findViewById(R.id.title).getText().toString());
		navigation.findViewById(R.id.navigate).performClick();
		Intent navigate = shadowOf(navigation).getNextStartedActivity();
		// The walk route runs from the stub location to the service's coordinates.
		assertEquals("baidumap://map/walknavi?origin=39.9,116.4&destination=39.91,116.41", navigate.getDataString());
	}

	@Test
	public void rowsFollowTheLocationAfterTheScreenTurnsAndAfterALongMove() {
		service("a", "9", "修车铺", 39.91, 116.4);
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
		host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new MapFragment()).commitNow();
		waitFor(() -> ServiceListAdapter.services.size() == 1);
		// the screen turns and the tab is made anew; a fix comes every 5 s
		host.recreate();
		MapFragment fragment = (MapFragment) host.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
		// Six seconds let at least one location update reach the recreated tab before the observer
		// is registered, so only the moves below are counted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		int[] refreshes = {0};
		fragment.adapter.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				refreshes[0]++;
			}
		});
		// 2.2 km north, then 110 m on from there: the rows' distances are drawn anew
		System.setProperty("baidu.location", "39.92,116.4");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		System.setProperty("baidu.location", "39.921,116.4");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// The recreated fragment's adapter is the one notified, so updates reach the new tab
		// rather than the destroyed one.
		assertTrue(refreshes[0] > 0);
	}

	@Test
	public void portraitTransformsEqualTheirOwnKindOnly() {
		// Equality goes by the kind of transform alone.
		assertEquals(new CircleCropTransformation(), new CircleCropTransformation());
		assertNotEquals(new CircleCropTransformation(), new RoundedCornersTransform());
	}
}
