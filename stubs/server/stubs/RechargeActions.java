// Replacement country server's actions for single recharges and bundles: request, pay, query, recharge (retry), refund, bonus, getBundles, sendAlarm.
package stubs;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import app.helpers.AppUtils;
import app.helpers.DesCipher;

/**
 * Orders live in the country's table "requests". Status: 1 created (unpaid), 4 paid, 5 recharged, 7 failed (retry),
 * 8 failed three times (retry or refund), 9 refunded, 12 red packet not paid out. An order becomes paid only through
 * {@link #paid}, the payment provider's notice, which tests call; the operator then tops the number up unless the
 * number is in the country's setting "failPhones" (",p1,p2,"); for one in "slowPhones" the operator's answer (6) comes
 * with the next query. A country's setting "bonus" (a share type, default "0") is offered with each recharged order and
 * paid out by "bonus" as "bonusMoney" yuan from "bonusFund" once shared with a WeChat openId.
 */
public class RechargeActions {

	static void register() {
		CountryServer.on("request", r -> {
			Map<String, String> order = CountryServer.row("reqId", r.country + (100000000L + r.store.nextId()), "countryCode", r.country,
					"phone", r.get("phone"), "money", r.get("money"), "currency", r.get("currency"), "rate", r.store.settings.get("rate"),
					"way", r.get("way"), "createTime", "" + System.currentTimeMillis() / 1000, "status", "1", "statusName", "未支付",
					"operatorName", r.get("operatorName") != null ? r.get("operatorName") : operatorOf(r.store, r.get("phone")),
					"bundleId", r.get("bundleId"), "bundleName", r.get("bundleName"), "retryTimes", "0", "refundTimes", "0",
					"commission", "0", "discount", "0", "bonus", "0", "creditName", r.store.settings.get("currency2"),
					"invoiceVersion", r.store.settings.get("invoiceVersion"));
			if (order.get("phone") == null || order.get("phone").length() != Integer.parseInt(r.store.settings.get("phoneLength")))
				return "e,号码位数不对";
			r.store.table("requests").add(order);
			return payReply("request", r.store, order);
		});
		CountryServer.on("pay", r -> {
			Map<String, String> order = order(r);
			if (Integer.parseInt(order.get("status")) > 3)
				return "0," + Servers.query(order);
			return payReply("pay", r.store, order);
		});
		CountryServer.on("query", r -> {
			Map<String, String> order = order(r);
			if (order.get("status").equals("6"))
				topUp(r.store, order);
			return "0," + Servers.query(order);
		});
		CountryServer.on("recharge", r -> {
			Map<String, String> order = order(r);
			String status = order.get("status");
			if (status.equals("4") || status.equals("7") || status.equals("8"))
				topUp(r.store, order);
			return "0," + Servers.query(order);
		});
		CountryServer.on("refund", r -> {
			Map<String, String> order = order(r);
			String status = order.get("status");
			if (!status.equals("8") && !status.equals("11"))
				return "e,此订单不能退款";
			order.put("refundTimes", "" + (Integer.parseInt(order.get("refundTimes")) + 1));
			order.put("refundTime", "" + System.currentTimeMillis() / 1000);
			setStatus(order, "9", "退款成功");
			return "0," + Servers.query(order);
		});
		CountryServer.on("bonus", r -> {
			Map<String, String> order = order(r);
			if (order.get("bonus").equals("0") || !order.get("status").equals("5") && !order.get("status").equals("12"))
				return "e,此订单没有分享红包";
			BigDecimal money = new BigDecimal(r.store.settings.getOrDefault("bonusMoney", "1"));
			BigDecimal fund = new BigDecimal(r.store.settings.getOrDefault("bonusFund", "100"));
			if (r.get("openId") == null || r.get("openId").isEmpty() || fund.compareTo(money) < 0) {
				setStatus(order, "12", "红包发放失败");
			} else {
				r.store.settings.put("bonusFund", fund.subtract(money).toPlainString());
				order.put("discount", money.toPlainString());
				order.put("bonus", "0");
				setStatus(order, "5", "红包已发放");
			}
			return "0," + Servers.query(order);
		});
		CountryServer.on("getBundles", r -> {
			Map<String, String> reply = CountryServer.row("countryCode", r.country, "phoneLength", r.store.settings.get("phoneLength"),
					"currency1", "CNY", "rate", r.store.settings.get("rate"));
			List<Map<String, String>> bundles = r.store.table("bundles");
			synchronized (bundles) {
				for (int i = 0; i < bundles.size(); i++)
					for (Map.Entry<String, String> e : bundles.get(i).entrySet())
						reply.put(e.getKey() + (i + 1), e.getValue());
			}
			return "0," + Servers.query(reply);
		});
		CountryServer.on("sendAlarm", r -> {
			r.store.table("alarms").add(CountryServer.row("alarm", r.get("alarm"), "reason", r.get("reason"), "solution", r.get("solution")));
			return "0,";
		});
	}

	/** The payment provider's notice that an order was paid: the order is paid and the number topped up. */
	public static void paid(String reqId) {
		Store store = CountryServer.store(reqId.substring(0, 3));
		Map<String, String> order = store.find("requests", "reqId", reqId);
		if (order.get("status").equals("1")) {
			setStatus(order, "4", "已支付");
			topUp(store, order);
		}
	}

	private static Map<String, String> order(CountryRequest r) {
		Map<String, String> order = r.store.find("requests", "reqId", r.get("reqId"));
		if (order == null)
			throw new IllegalArgumentException("没有此订单");
		return order;
	}

	private static void topUp(Store store, Map<String, String> order) {
		if (store.settings.getOrDefault("failPhones", ",").contains("," + order.get("phone") + ",")) {
			int tries = Integer.parseInt(order.get("retryTimes")) + 1;
			order.put("retryTimes", "" + tries);
			order.put("retryTime", "" + System.currentTimeMillis() / 1000);
			setStatus(order, tries >= 3 ? "8" : "7", "充值失败");
		} else if (!order.get("status").equals("6") && store.settings.getOrDefault("slowPhones", ",").contains("," + order.get("phone") + ",")) {
			setStatus(order, "6", "充值中");
		} else {
			order.put("bonus", store.settings.getOrDefault("bonus", "0"));
			if (!order.get("bonus").equals("0")) {
				order.put("message", "分享到朋友圈领取红包");
				order.put("url", "http://www.rechargeservice.example/share/" + order.get("reqId"));
				order.put("title", "话费充值");
			}
			setStatus(order, "5", "充值成功");
		}
	}

	private static void setStatus(Map<String, String> order, String status, String statusName) {
		order.put("status", status);
		order.put("statusName", statusName);
	}

	/** The order and its payment data: the pay string for Alipay or the prepay fields for WeChat, DES with the reqId as key. */
	private static String payReply(String type, Store store, Map<String, String> order) {
		String reqId = order.get("reqId");
		BigDecimal money = new BigDecimal(order.get("money"));
		String total = (order.get("currency").equals("CNY") ? money
				: money.divide(new BigDecimal(store.settings.get("rate")), 2, RoundingMode.HALF_UP)).toPlainString();
		String info = order.get("way").equals("wechat")
				? Servers.query("appid", "YOUR_WECHAT_APP_ID", "partnerid", "1900000109", "prepayid", "wx" + reqId, "package", "Sign=WXPay",
						"noncestr", AppUtils.md5HexOfString(reqId), "timestamp", order.get("createTime"), "sign", AppUtils.md5HexOfString(reqId + total))
				: "out_trade_no=" + reqId + "&total_amount=" + total + "&subject=" + order.get("phone") + "&sign=" + AppUtils.md5HexOfString(reqId + total);
		Map<String, String> reply = new LinkedHashMap<>(order);
		reply.put("type", type);
		reply.put("creditBase", "1");
		reply.put("orderInfo", DesCipher.encryptToHex(info.getBytes(StandardCharsets.UTF_8), reqId));
		return "0," + Servers.query(reply);
	}

	static String operatorOf(Store store, String phone) {
		String prefixes = store.settings.get("prefixes");
		if (prefixes == null || phone == null)
			return null;
		for (Map.Entry<String, String> e : Servers.parseQuery(prefixes).entrySet())
			for (String p : e.getValue().split("\\|"))
				if (!p.isEmpty() && phone.startsWith(p))
					return e.getKey();
		return null;
	}
}
