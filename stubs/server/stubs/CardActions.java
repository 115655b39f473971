// Replacement service server's recharge-card actions on /vc/ (VcRechargeFragment, ListVCActivity, BonusRequester, DialFragment): offers, orders, card stock, bonus cards, shortcut codes.
package stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.helpers.AppUtils;
import app.helpers.DecimalMath;
import app.helpers.DesCipher;

public class CardActions {

	// countryCode;rate (local money for 1 CNY);credit from which a paid order earns a bonus card
	private static final String[] COUNTRIES = {"612;75;10000", "624;78;10000"};
	// countryCode;operator;face values;cardType (last digit: balance top-up code, the one before: data code)
	private static final String[] OFFERS = {"612;MTN;1000,2000,5000;11", "612;Orange;500,1000,2000;01", "612;MOOV;1000,5000;10",
			"624;MTN;500,1000;01", "624;Orange;1000,3000;11"};
	// countryCode;operatorName;action;ussd ("充值码" stands for the card number)
	private static final String[] SHORTCUTS = {"612;MTN;查询余额;#100#", "612;MTN;buyBalance;*155*充值码#", "612;MTN;buyData;*155*2*充值码#",
			"612;Orange;查询余额;#122#", "612;Orange;buyBalance;#123*充值码#", "612;MOOV;查询余额;*100#", "612;MOOV;buyData;*303*充值码#",
			"624;MTN;查询余额;*155#", "624;MTN;buyBalance;*155*1*充值码#", "624;Orange;buyBalance;#150*充值码#", "624;Orange;buyData;#150*2*充值码#"};
	static final int STOCK = 20;

	static void register() {
		Store s = ServiceServer.store;
		// registered again when a sandbox takes the ports back: the data is kept, not seeded twice
		for (String line : s.table("vcCountries").isEmpty() ? COUNTRIES : new String[0]) {
			String[] f = line.split(";");
			s.table("vcCountries").add(CountryServer.row("countryCode", f[0], "rate", f[1], "bonusCredit", f[2], "invoiceVersion", "1",
					"wechatMaxMoney", "3000", "wechatLimit", "微信单笔限额3000元", "alipayMaxMoney", "5000", "alipayLimit", "支付宝单笔限额5000元"));
		}
		for (String line : s.table("vcOffers").isEmpty() ? OFFERS : new String[0]) {
			String[] f = line.split(";");
			s.table("vcOffers").add(CountryServer.row("countryCode", f[0], "operator", f[1], "faceValues", f[2]));
			for (String faceValue : f[2].split(","))
				for (int i = 0; i < STOCK; i++)
					s.table("vcStock").add(CountryServer.row("countryCode", f[0], "operator", f[1], "faceValue", faceValue, "cardType", f[3],
							"vcNumber", String.format("%s%06d%08d", f[0], Integer.parseInt(faceValue), s.nextId()), "sold", "0"));
		}
		for (String line : s.table("shortcut").isEmpty() ? SHORTCUTS : new String[0]) {
			String[] f = line.split(";");
			s.table("shortcut").add(CountryServer.row("countryCode", f[0], "operatorName", f[1], "action", f[2], "ussd", f[3]));
		}

		ServiceServer.on("vc", "getVCConfig", r -> {
			Map<String, String> country = r.store.find("vcCountries", "countryCode", r.get("countryCode"));
			if (country == null)
				return "e,该国家暂不销售充值卡";
			Map<String, String> reply = new LinkedHashMap<>(country);
			reply.remove("bonusCredit");
			reply.remove("invoiceVersion");
			reply.put("currency1", "CNY");
			int i = 1;
			for (Map<String, String> offer : rows(r.store, "vcOffers", "countryCode", r.get("countryCode")))
				reply.put("operator" + i++, offer.get("operator") + "_" + offer.get("faceValues"));
			return "0," + Servers.query(reply);
		});
		ServiceServer.on("vc", "createOrder", r -> {
			Map<String, String> country = r.store.find("vcCountries", "countryCode", r.get("countryCode"));
			Map<String, String> offer = null;
			for (Map<String, String> o : rows(r.store, "vcOffers", "countryCode", r.get("countryCode")))
				if (o.get("operator").equals(r.get("operator")))
					offer = o;
			if (country == null || offer == null)
				return "e,该运营商暂不销售充值卡";
			String orderId = r.get("countryCode") + System.currentTimeMillis() / 1000 + r.store.nextId();
			List<Map<String, String>> cards = new ArrayList<>();
			String credit = "0";
			for (int n = 1; r.get("faceValue" + n) != null; n++) {
				String[] fc = r.get("faceValue" + n).split("_");
				if (!("," + offer.get("faceValues") + ",").contains("," + fc[0] + ",") || Integer.parseInt(fc[1]) <= 0)
					return "e,没有这种面值的充值卡:" + fc[0];
				for (int k = 0; k < Integer.parseInt(fc[1]); k++)
					cards.add(CountryServer.row("id", orderId + "-" + (cards.size() + 1), "orderId", orderId, "faceValue", fc[0]));
				credit = DecimalMath.add(credit, DecimalMath.multiply(fc[0], fc[1]));
			}
			if (cards.isEmpty())
				return "e,还未输入购买充值卡的数量";
			String payment = DecimalMath.divide(credit, country.get("rate"));
			if (country.get(r.get("way") + "MaxMoney") != null && Float.parseFloat(payment) > Float.parseFloat(country.get(r.get("way") + "MaxMoney")))
				return "e," + country.get(r.get("way") + "Limit");
			Map<String, String> order = CountryServer.row("orderId", orderId, "countryCode", r.get("countryCode"), "operator", r.get("operator"),
					"credit", credit, "rate", country.get("rate"), "payment", payment, "createTime", "" + System.currentTimeMillis() / 1000,
					"status", "1", "way", r.get("way"), "invoiceVersion", country.get("invoiceVersion"));
			r.store.table("vcOrders").add(order);
			r.store.table("vcCards").addAll(cards);
			Map<String, String> reply = new LinkedHashMap<>(order);
			reply.put("orderInfo", orderInfo(order));
			int i = 1;
			for (Map<String, String> card : cards) {
				reply.put("id" + i, card.get("id"));
				reply.put("faceValue" + i++, card.get("faceValue"));
			}
			return "0," + Servers.query(reply);
		});
		ServiceServer.on("vc", "pay", r -> {
			Map<String, String> order = r.store.find("vcOrders", "orderId", r.get("orderId"));
			if (order == null)
				return "e,订单不存在";
			if ("4".equals(order.get("status")))
				return "0," + Servers.query(cardsOf(r.store, order, false));
			if (Long.parseLong(order.get("createTime")) < System.currentTimeMillis() / 1000 - 7 * 24 * 3600)
				return "e,订单已超过7天，不能再支付";
			return "0," + Servers.query("orderId", order.get("orderId"), "way", order.get("way"), "orderInfo", orderInfo(order));
		});
		ServiceServer.on("vc", "getVCs", r -> {
			Map<String, String> order = r.store.find("vcOrders", "orderId", r.get("orderId"));
			if (order == null || !"4".equals(order.get("status")))
				return "e,订单还未支付";
			Map<String, String> reply = cardsOf(r.store, order, false);
			if ("1".equals(r.get("isCheckBonus")) && bonusFaceValue(r.store, order) != null) {
				reply.put("bonusFaceValue", bonusFaceValue(r.store, order));
				reply.put("message", "分享到朋友圈即可获赠一张" + bonusFaceValue(r.store, order) + "的" + order.get("operator") + "充值卡");
				reply.put("url", "http://www.rechargeservice.example/vc/?orderId=" + order.get("orderId"));
				reply.put("title", "出国充值卡，扫码即买");
			}
			return "0," + Servers.query(reply);
		});
		ServiceServer.on("vc", "synStatus", r -> {
			Map<String, String> reply = new LinkedHashMap<>();
			int i = 1;
			for (String orderId : r.get("orderIds").split(",")) {
				Map<String, String> order = r.store.find("vcOrders", "orderId", orderId);
				if (order == null || !"4".equals(order.get("status")))
					continue;
				cardsOf(r.store, order, false);
				for (Map<String, String> card : rows(r.store, "vcCards", "orderId", orderId)) {
					reply.put("id" + i, card.get("id"));
					reply.put("vcNumber" + i, card.get("vcNumber"));
					reply.put("cardType" + i, card.get("cardType"));
					reply.put("orderId" + i++, orderId);
				}
			}
			return "0," + Servers.query(reply);
		});
		ServiceServer.on("vc", "bonus", r -> {
			Map<String, String> order = r.store.find("vcOrders", "orderId", r.get("orderId"));
			if (order == null || !"4".equals(order.get("status")) || !r.get("faceValue").equals(bonusFaceValue(r.store, order)))
				return "e,该订单没有赠送的充值卡";
			Map<String, String> bonus = new LinkedHashMap<>(order);
			bonus.put("orderId", order.get("orderId") + "B");
			bonus.put("credit", r.get("faceValue"));
			bonus.put("payment", "0");
			bonus.put("createTime", "" + System.currentTimeMillis() / 1000);
			bonus.put("way", "bonus");
			order.put("bonusOrderId", bonus.get("orderId"));
			r.store.table("vcOrders").add(bonus);
			r.store.table("vcCards").add(CountryServer.row("id", bonus.get("orderId") + "-1", "orderId", bonus.get("orderId"), "faceValue", r.get("faceValue")));
			Map<String, String> reply = cardsOf(r.store, bonus, true);
			reply.putAll(bonus);
			return "0," + Servers.query(reply);
		});
		ServiceServer.on("vc", "shortcut", r -> {
			Map<String, String> reply = new LinkedHashMap<>();
			int i = 0;
			for (Map<String, String> row : rows(r.store, "shortcut", "countryCode", r.get("countryCode"))) {
				for (String column : new String[]{"countryCode", "operatorName", "action", "ussd"})
					reply.put(column + "_" + i, row.get(column));
				i++;
			}
			return "0," + Servers.query(reply);
		});
	}

	/** The payment provider's notice that an order was paid (what a real payment would send the server); only tests call it. */
	public static void paid(String orderId) {
		ServiceServer.store.find("vcOrders", "orderId", orderId).put("status", "4");
	}

	/** The pay string the app hands to Alipay or WeChat, DES-encrypted with the order id. */
	private static String orderInfo(Map<String, String> order) {
		String pay;
		if ("wechat".equals(order.get("way"))) {
			String time = "" + System.currentTimeMillis() / 1000;
			pay = Servers.query("appid", "wxrechargecards", "partnerid", "1900000109", "prepayid", "wx" + order.get("orderId"), "package", "Sign=WXPay",
					"noncestr", AppUtils.md5HexOfString(order.get("orderId") + time), "timestamp", time);
			pay += "sign=" + AppUtils.md5HexOfString(pay).toUpperCase();
		} else {
			pay = "out_trade_no=" + order.get("orderId") + "&total_amount=" + order.get("payment") + "&subject=" + order.get("operator");
		}
		return DesCipher.encryptToHex(pay.getBytes(), order.get("orderId"));
	}

	/** The bonus face value a paid order earns (its operator's smallest card) while its credit reaches the country's mark and none was taken. */
	private static String bonusFaceValue(Store s, Map<String, String> order) {
		Map<String, String> country = s.find("vcCountries", "countryCode", order.get("countryCode"));
		if ("bonus".equals(order.get("way")) || order.get("bonusOrderId") != null
				|| Float.parseFloat(order.get("credit")) < Float.parseFloat(country.get("bonusCredit")))
			return null;
		String least = null;
		for (Map<String, String> o : rows(s, "vcOffers", "countryCode", order.get("countryCode")))
			if (o.get("operator").equals(order.get("operator")))
				for (String v : o.get("faceValues").split(","))
					if (least == null || Integer.parseInt(v) < Integer.parseInt(least))
						least = v;
		return least;
	}

	/** Gives each card of a paid order a number from stock (none left: it stays without), and lists them as the app reads them. */
	private static Map<String, String> cardsOf(Store s, Map<String, String> order, boolean withFaceValues) {
		Map<String, String> reply = CountryServer.row("orderId", order.get("orderId"), "operator", order.get("operator"));
		int i = 1;
		for (Map<String, String> card : rows(s, "vcCards", "orderId", order.get("orderId"))) {
			synchronized (s.table("vcStock")) {
				for (Map<String, String> stock : s.table("vcStock"))
					if (card.get("vcNumber") == null && "0".equals(stock.get("sold")) && stock.get("countryCode").equals(order.get("countryCode"))
							&& stock.get("operator").equals(order.get("operator")) && stock.get("faceValue").equals(card.get("faceValue"))) {
						stock.put("sold", "1");
						card.put("vcNumber", stock.get("vcNumber"));
						card.put("cardType", stock.get("cardType"));
					}
			}
			reply.put("id" + i, card.get("id"));
			if (withFaceValues)
				reply.put("faceValue" + i, card.get("faceValue"));
			reply.put("vcNumber" + i, card.get("vcNumber"));
			reply.put("cardType" + i++, card.get("cardType"));
		}
		return reply;
	}

	private static List<Map<String, String>> rows(Store s, String table, String column, String value) {
		List<Map<String, String>> found = new ArrayList<>();
		synchronized (s.table(table)) {
			for (Map<String, String> row : s.table(table))
				if (row.get(column).equals(value))
					found.add(row);
		}
		return found;
	}
}
