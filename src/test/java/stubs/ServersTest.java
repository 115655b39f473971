package stubs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;

import app.helpers.AppUtils;

@RunWith(RobolectricTestRunner.class)
public class ServersTest {

	@BeforeClass
	public static void startServers() throws Exception {
		Servers.start();
	}

	@Test
	public void getRateReturnsTheCountrysRateAndLimits() {
		Activity a = Robolectric.buildActivity(Activity.class).create().get();
		AppUtils.initApp(a);
		String reply = AppUtils.postEncryptedRequest(AppUtils.queryCountryUrl(a, "630"), "getRate",
				AppUtils.buildQueryFromPairs("currency1", "CNY", "currency2", "USD", "countryCode", "630"));
		HashMap<String, String> map = AppUtils.parseQueryToMap(AppUtils.handleResponse(null, reply, a));
		assertEquals("630", map.get("countryCode"));
		assertEquals("0.14", map.get("rate"));
		assertEquals("1", map.get("minMoney"));
		assertEquals("200", map.get("maxMoney"));
		assertEquals("2", map.get("prefixLength"));
		assertEquals("|97|98|99|", AppUtils.parseQueryToMap(map.get("prefixes")).get("Airtel"));
	}
}
