// Pinned services of the replacement service server: price and months left, pin orders with their Alipay order string DES-encrypted by the order id, payment status; a paid order pins its service (isTop).
package stubs;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import app.helpers.AppUtils;
import app.helpers.DecimalMath;
import app.helpers.DesCipher;

public class TopActions {

	static final long MONTH = 30 * 86400L;

	static void register() {
		Store store = ServiceServer.store;
		store.settings.putIfAbsent("topPrice", "30");
		store.settings.putIfAbsent("topMaxMonth", "12");
		ServiceServer.on("map", "getServiceTopInfo", r -> {
			Map<String, String> service = store.find("services", "serviceId", r.get("serviceId"));
			if (service == null)
				return "e,服务不存在";
			String price = store.settings.get("topPrice");
			return "0," + Servers.query("price", price, "code", quote(service, price), "maxMonth", "" + maxMonth(service));
		});
		ServiceServer.on("map", "createTopOrder", r -> {
			Map<String, String> service = store.find("services", "serviceId", r.get("serviceId"));
			if (service == null)
				return "e,服务不存在";
			String price = store.settings.get("topPrice");
			if (!price.equals(r.get("price")) || !quote(service, price).equals(r.get("code")))
				return "e,置顶价格已变化，请重新进入";
			int months = Integer.parseInt(r.get("months"));
			if (months < 1 || months > maxMonth(service))
				return "e,当前已达到最长最顶时间";
			long now = System.currentTimeMillis() / 1000;
			Map<String, String> order = CountryServer.row("orderId", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + store.nextId(),
					"serviceId", r.get("serviceId"), "price", price, "months", "" + months, "amount", DecimalMath.multiply(price, "" + months),
					"createTime", "" + now, "statusId", "1", "topStartTime", "0", "topEndTime", "0", "finishTime", "0");
			store.table("topOrders").add(order);
			Map<String, String> reply = new LinkedHashMap<>(order);
			reply.put("orderInfo", orderInfo(order));
			return "0," + Servers.query(reply);
		});
		ServiceServer.on("map", "payTop", r -> {
			Map<String, String> order = store.find("topOrders", "orderId", r.get("orderId"));
			if (order == null)
				return "e,订单不存在";
			if (order.get("statusId").equals("5"))
				return "0," + status(order, "");
			return "0," + Servers.query("orderId", order.get("orderId"), "orderInfo", orderInfo(order));
		});
		ServiceServer.on("map", "queryTopPayment", r -> {
			Map<String, String> order = store.find("topOrders", "orderId", r.get("orderId"));
			return order == null ? "e,订单不存在" : "0," + status(order, "");
		});
		ServiceServer.on("map", "synTopStatus", r -> {
			StringBuilder reply = new StringBuilder("0,");
			int i = 1;
			for (String orderId : r.get("orderIds").split(",")) {
				Map<String, String> order = store.find("topOrders", "orderId", orderId);
				if (order != null)
					reply.append(status(order, "" + i++));
			}
			return reply.toString();
		});
	}

	/** What Alipay's notice of a paid order does at the server: the order is finished and its service pinned for its months. */
	public static void paid(String orderId) {
		Map<String, String> order = ServiceServer.store.find("topOrders", "orderId", orderId);
		Map<String, String> service = ServiceServer.store.find("services", "serviceId", order.get("serviceId"));
		synchronized (service) {
			if (order.get("statusId").equals("5"))
				return;
			long now = System.currentTimeMillis() / 1000;
			long start = Math.max(now, Long.parseLong(service.getOrDefault("topEndTime", "0")));
			long end = start + Integer.parseInt(order.get("months")) * MONTH;
			order.put("topStartTime", "" + start);
			order.put("topEndTime", "" + end);
			order.put("finishTime", "" + now);
			order.put("statusId", "5");
			service.put("topEndTime", "" + end);
			service.put("isTop", "1");
		}
	}

	/** Months that may still be bought: the maximum less the months the service is already pinned for. */
	private static int maxMonth(Map<String, String> service) {
		long left = Long.parseLong(service.getOrDefault("topEndTime", "0")) - System.currentTimeMillis() / 1000;
		int pinned = left <= 0 ? 0 : (int) ((left + MONTH - 1) / MONTH);
		return Math.max(0, Integer.parseInt(ServiceServer.store.settings.get("topMaxMonth")) - pinned);
	}

	/** The code that ties a price to the service it was quoted for. */
	private static String quote(Map<String, String> service, String price) {
		return AppUtils.md5HexOfString(service.get("serviceId") + "," + price).substring(0, 8);
	}

	private static String orderInfo(Map<String, String> order) {
		String info = "biz_content={\"out_trade_no\":\"" + order.get("orderId") + "\",\"total_amount\":\"" + order.get("amount")
				+ "\",\"subject\":\"置顶" + order.get("months") + "个月\"}&charset=utf-8&method=alipay.trade.app.pay&version=1.0";
		return DesCipher.encryptToHex(info.getBytes(StandardCharsets.UTF_8), order.get("orderId"));
	}

	private static String status(Map<String, String> order, String index) {
		return Servers.query("orderId" + index, order.get("orderId"), "statusId" + index, order.get("statusId"), "topStartTime" + index,
				order.get("topStartTime"), "topEndTime" + index, order.get("topEndTime"), "finishTime" + index, order.get("finishTime"));
	}
}
