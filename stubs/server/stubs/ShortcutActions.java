// Replacement country server's shortcut action (DialFragment): the dial codes the country's server keeps, as countryCode_i, operatorName_i, action_i, ussd_i.
package stubs;

import java.util.LinkedHashMap;
import java.util.Map;

public class ShortcutActions {

	static void register() {
		CountryServer.on("shortcut", r -> {
			Map<String, String> reply = new LinkedHashMap<>();
			int i = 0;
			synchronized (r.store.table("shortcut")) {
				for (Map<String, String> row : r.store.table("shortcut")) {
					for (String column : new String[]{"countryCode", "operatorName", "action", "ussd"})
						reply.put(column + "_" + i, row.get(column));
					i++;
				}
			}
			return "0," + Servers.query(reply);
		});
	}
}
