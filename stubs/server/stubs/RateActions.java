// Replacement country server's getRate action (RateRefreshThread): the country's stored rate, limits and number rules.
package stubs;

import java.util.LinkedHashMap;
import java.util.Map;

public class RateActions {

	static void register() {
		CountryServer.on("getRate", r -> {
			Map<String, String> reply = new LinkedHashMap<>(r.store.settings);
			reply.put("currency1", "CNY");
			return "0," + Servers.query(reply);
		});
	}
}
