// Replacement service server's addService and getService actions (AddServiceActivity, MapFragment): stores services and lists them nearest first.
package stubs;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServiceActions {

	static final int PAGE = 10;

	static void register() {
		ServiceServer.on("map", "addService", r -> {
			Map<String, String> service = r.get("serviceId") == null ? null : r.store.find("services", "serviceId", r.get("serviceId"));
			if (service == null) {
				if (r.get("serviceId") != null)
					return "e," + r.get("serviceId");
				service = new LinkedHashMap<>();
				service.put("serviceId", "" + r.store.nextId());
				service.put("isTop", "0");
				service.put("commentCount", "0");
				service.put("goodsCount", "0");
				service.put("createTime", "" + System.currentTimeMillis() / 1000);
				service.put("cover", "");
				r.store.table("services").add(service);
			}
			for (String key : new String[]{"userId", "title", "categoryName", "introduce", "expireDate", "latitude", "longitude", "countryCode", "phone"})
				service.put(key, r.get(key));
			Map<String, String> user = r.store.find("users", "userId", r.get("userId"));
			service.put("nickName", user == null ? "" : user.get("nickName"));
			service.put("portrait", user == null ? "" : user.get("portrait"));
			if (r.files.containsKey("cover"))
				service.put("cover", r.files.get("cover"));
			// photoN is a kept file name or an uploaded part, numbered on from the kept ones
			List<String> photos = new ArrayList<>();
			for (int i = 1; r.get("photo" + i) != null || r.files.containsKey("photo" + i); i++)
				photos.add(r.files.containsKey("photo" + i) ? r.files.get("photo" + i) : r.get("photo" + i));
			service.put("photos", String.join(",", photos));
			return "0," + Servers.query(service);
		});
		ServiceServer.on("map", "getService", r -> {
			double lat = Double.parseDouble(r.get("latitude")), lng = Double.parseDouble(r.get("longitude"));
			String key = r.get("searchKey") == null ? "" : r.get("searchKey");
			String ids = r.get("serviceIds");
			List<Map<String, String>> found = new ArrayList<>();
			synchronized (r.store.table("services")) {
				for (Map<String, String> s : r.store.table("services"))
					if ((ids == null || ids.contains("," + s.get("serviceId") + ","))
							&& (String.valueOf(s.get("title")).contains(key) || String.valueOf(s.get("introduce")).contains(key)))
						found.add(new LinkedHashMap<>(s));
			}
			double cos = Math.cos(Math.toRadians(lat));
			found.sort(Comparator.comparing((Map<String, String> s) -> !"1".equals(s.get("isTop"))).thenComparingDouble(s -> {
				double dLat = Double.parseDouble(s.get("latitude")) - lat, dLng = (Double.parseDouble(s.get("longitude")) - lng) * cos;
				return dLat * dLat + dLng * dLng;
			}));
			int start = Math.min(found.size(), Integer.parseInt(r.get("limitStart")));
			return "0," + Servers.json("services", found.subList(start, Math.min(found.size(), start + PAGE)));
		});
	}
}
