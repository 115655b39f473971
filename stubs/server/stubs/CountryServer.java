// Replacement for the per-country recharge servers (http://<xx>.topup.example:8080/recharge/): decodes i, t, d, runs the action registered for t on that country's store, replies in DES hex.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.helpers.DesCipher;

public class CountryServer {

	private static final Map<String, CountryAction> actions = new ConcurrentHashMap<>();
	private static final Map<String, Store> stores = new ConcurrentHashMap<>();
	private static final Map<String, String> hostCodes = new HashMap<>();

	// code, host, currency, phoneLength, prefixLength, minMoney, maxMoney, rate (local money for 1 CNY)
	private static final String[] COUNTRIES = {
			"630,drc,USD,9,2,1,200,0.14", "636,eth,ETB,9,0,10,5000,5.5", "612,ivc,XOF,10,0,200,40000,75",
			"624,cam,XAF,9,0,200,40000,78", "610,mal,XOF,8,0,200,40000,75", "620,gha,GHS,9,0,3,500,0.76",
			"619,sil,NLE,8,0,3,600,1.65", "628,gab,XAF,8,0,200,100000,78", "611,gui,GNF,9,0,3000,1000000,1200",
			"618,lib,USD,9,1,1,200,0.14", "640,tan,TZS,9,2,1000,170000,340", "631,ang,AON,9,0,500,40000,105",
			"645,zam,ZMW,9,0,1,1000,2.9", "615,tog,XOF,8,0,200,40000,75", "608,sen,XOF,9,0,200,40000,75",
			"629,cog,XAF,9,0,200,40000,78", "659,ssd,SSP,9,0,100,100000,65", "614,nig,XOF,8,0,200,40000,75",
			"616,ben,XOF,10,0,200,40000,75", "648,zim,USD,9,0,1,100,0.14", "641,ugd,UGX,9,0,1000,250000,520",
			"623,car,XAF,8,0,200,40000,78", "460,ivc,CNY,11,0,0,0,1"};
	// operator -> '|'-wrapped prefixes, for the countries whose numbers are checked by prefix
	private static final String[] PREFIXES = {
			"630", "Orange=|84|85|89|&VodaCom=|81|82|83|&Airtel=|97|98|99|&Africell=|90|",
			"618", "Lonestar=|8|&Orange=|7|",
			"640", "Vodacom=|74|75|76|&Airtel=|68|69|78|&Tigo=|65|67|71|"};
	// code;operatorName;bundleName;credit;remark;prefixes
	private static final String[] BUNDLES = {
			"630;VodaCom;1GB;5;(30天);81|82|83", "630;Orange;3GB;10;(30天);84|85|89", "612;MTN;1Go;1000;(7天);",
			"612;Orange;5Go;5000;(30天);", "636;埃塞电信;2GB;200;(30天);", "620;MTN;2GB;20;(30天);", "641;MTN;1GB;5000;(30天);"};
	// code;operatorName;action;ussd
	private static final String[] SHORTCUTS = {
			"630;Orange;查询余额;*211#", "630;Orange;购买流量;*101*2#", "630;VodaCom;查询余额;*1100#", "630;Airtel;查询余额;*565#",
			"612;MTN;查询余额;#100#", "612;Orange;查询余额;#122#", "636;埃塞电信;查询余额;*804#"};

	static {
		for (String line : COUNTRIES) {
			String[] f = line.split(",");
			hostCodes.putIfAbsent(f[1], f[0]);
			Store s = store(f[0]);
			s.settings.put("countryCode", f[0]);
			s.settings.put("currency2", f[2]);
			s.settings.put("phoneLength", f[3]);
			s.settings.put("prefixLength", f[4]);
			s.settings.put("minMoney", f[5]);
			s.settings.put("maxMoney", f[6]);
			s.settings.put("rate", f[7]);
			s.settings.put("systemNumbers", ",");
			s.settings.put("deviceIds", ",");
			s.settings.put("invoiceVersion", f[0].equals("636") ? "0" : "1");
		}
		for (int i = 0; i < PREFIXES.length; i += 2)
			store(PREFIXES[i]).settings.put("prefixes", PREFIXES[i + 1]);
		for (String line : BUNDLES) {
			String[] f = line.split(";", -1);
			store(f[0]).table("bundles").add(row("bundleId", "" + store(f[0]).nextId(), "operatorName", f[1], "bundleName", f[2],
					"credit", f[3], "remark", f[4], "prefixes", f[5]));
		}
		for (String line : SHORTCUTS) {
			String[] f = line.split(";");
			store(f[0]).table("shortcut").add(row("countryCode", f[0], "operatorName", f[1], "action", f[2], "ussd", f[3]));
		}
	}

	/** Registers the action run for requests with this t. */
	public static void on(String t, CountryAction action) {
		actions.put(t, action);
	}

	/** The store of a country, by its 3-digit code. */
	public static Store store(String code) {
		return stores.computeIfAbsent(code, c -> new Store());
	}

	/** A row of string columns, from name, value pairs. */
	public static Map<String, String> row(String... pairs) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i + 1 < pairs.length; i += 2)
			m.put(pairs[i], pairs[i + 1]);
		return m;
	}

	static void handle(HttpExchange ex) throws IOException {
		Map<String, String> form = Servers.parseQuery(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String i = form.get("i"), t = form.get("t"), d = form.get("d");
		if (i == null || d == null) {
			Servers.send(ex, 400, "");
			return;
		}
		String key = Servers.keyOf(i);
		byte[] plain = DesCipher.decryptHex(d, key);
		if (plain == null) {
			Servers.send(ex, 400, "");
			return;
		}
		Map<String, String> params = Servers.parseQuery(new String(plain, StandardCharsets.UTF_8));
		String host = ex.getRequestHeaders().getFirst("Host");
		host = host == null ? "" : host.split("[.:]")[0];
		String reply;
		CountryAction action = actions.get(t);
		if (action == null) {
			reply = "e," + t;
		} else {
			try {
				reply = action.handle(new CountryRequest(countryOf(host, params), host, t, params));
			} catch (Exception e) {
				e.printStackTrace();
				reply = "e," + e;
			}
		}
		Servers.send(ex, 200, Servers.encrypt(reply, key));
	}

	private static String countryOf(String host, Map<String, String> params) {
		for (String name : new String[]{"countryCode", "country", "reqId", "batchId"}) {
			String v = params.get(name);
			if (v != null && v.length() >= 3 && stores.containsKey(v.substring(0, 3)))
				return v.substring(0, 3);
		}
		return hostCodes.getOrDefault(host, host);
	}
}
