package stubs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.imageio.ImageIO;

import app.helpers.AppUtils;
import com.syrinia.rechargeapplication.map.ServiceRequest;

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

	private static String fetch(Activity a, ServiceRequest request) {
		List<String> result = new ArrayList<>();
		request.send(a, result::add);
		for (long end = System.currentTimeMillis() + 20000; result.isEmpty() && System.currentTimeMillis() < end; )
			shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, result.size());
		return result.get(0);
	}

	@Test
	public void getServiceListsAStoredServiceWhoseUploadedCoverIsServed() throws Exception {
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		File cover = File.createTempFile("cover", ".png");
		ImageIO.write(new BufferedImage(4, 2, BufferedImage.TYPE_INT_RGB), "png", cover);
		HashMap<String, String> params = new HashMap<>();
		params.put("t", "addService");
		params.put("title", "Garage Kinshasa");
		params.put("introduce", "tyres");
		params.put("latitude", "-4.32");
		params.put("longitude", "15.31");
		params.put("userId", "7");
		ServiceRequest add = new ServiceRequest(params);
		add.addFile("cover", cover.getPath());
		HashMap<String, String> added = AppUtils.parseQueryToMap(fetch(a, add));
		assertTrue(added.get("cover").endsWith("_200.png"));

		params = new HashMap<>();
		params.put("", "getService");
		params.put("latitude", "-4.3");
		params.put("longitude", "15.3");
		params.put("limitStart", "0");
		params.put("searchKey", "Garage");
		ArrayList<HashMap<String, String>> services = AppUtils.parseJsonArray(fetch(a, new ServiceRequest(params)), "services");
		assertEquals(1, services.size());
		assertEquals(added.get("serviceId"), services.get(0).get("serviceId"));
		assertEquals("tyres", services.get(0).get("introduce"));

		HttpURLConnection c = (HttpURLConnection) new URL(ServiceRequest.buildImageUrl(services.get(0).get("cover"))).openConnection();
		try (InputStream in = c.getInputStream()) {
			assertArrayEquals(Files.readAllBytes(cover.toPath()), in.readAllBytes());
		}
	}

	@Test
	public void rangeDownloadReturnsTheBatchFilesBytes() throws Exception {
		byte[] content = "0812345678,100\n0812345679,200\n".getBytes("GBK");
		FileServer.put("batch1.txt", content);
		HttpURLConnection c = (HttpURLConnection) new URL("http://files.example/upload/files/batch1.txt").openConnection();
		c.setRequestProperty("Range", "bytes=5-" + content.length);
		assertEquals(206, c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			assertArrayEquals(java.util.Arrays.copyOfRange(content, 5, content.length), in.readAllBytes());
		}
		assertEquals(404, ((HttpURLConnection) new URL("http://files.example/upload/files/none.txt").openConnection()).getResponseCode());
	}
}
