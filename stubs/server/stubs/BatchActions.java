// Replacement country server's batch actions (PaymentTask, BatchStatusRefreshTask): addBatch and queryBatch on the country's requests, cash by agent devices, and the file server's blank invoice forms.
package stubs;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import app.helpers.AppUtils;
import app.helpers.DesCipher;

public class BatchActions {

	static void register() {
		CountryServer.on("addBatch", BatchActions::addBatch);
		CountryServer.on("queryBatch", BatchActions::queryBatch);
	}

	/** Lets a device of an agent pay batches in cash with this password: its hash joins the country's deviceIds, as getRate sends them. */
	public static void addAgent(String country, String deviceId, String password) {
		Store store = CountryServer.store(country);
		store.table("agents").add(CountryServer.row("deviceId", deviceId, "devicePWD", AppUtils.md5HexOfString(password).toUpperCase()));
		store.settings.merge("deviceIds", AppUtils.md5HexOfString(deviceId + country).toUpperCase() + ",", String::concat);
	}

	/** One request per phone_i/money_i in the country's "requests" (as RechargeActions keeps them); a cash batch needs an agent's device and password and is paid at once. */
	static String addBatch(CountryRequest r) {
		boolean cash = "cash".equals(r.get("way"));
		if (cash) {
			Map<String, String> agent = r.store.find("agents", "deviceId", r.get("deviceId"));
			if (agent == null || !agent.get("devicePWD").equals(r.get("devicePWD")))
				return "e,设备或密码不对，不能现金支付";
		}
		String rate = r.store.settings.get("rate");
		String batchId = r.country + String.format("%08d", r.store.nextId());
		String createTime = "" + System.currentTimeMillis() / 1000;
		Map<String, String> reply = new LinkedHashMap<>();
		reply.put("type", "addBatch");
		reply.put("batchId", batchId);
		reply.put("createTime", createTime);
		BigDecimal total = BigDecimal.ZERO;
		int count = Integer.parseInt(r.get("count"));
		for (int i = 1; i <= count; i++) {
			String reqId = r.country + String.format("%08d", r.store.nextId());
			BigDecimal pay = new BigDecimal(r.get("money_" + i)).divide(new BigDecimal(rate), 2, RoundingMode.HALF_UP);
			total = total.add(pay);
			Map<String, String> order = CountryServer.row("reqId", reqId, "countryCode", r.country, "batchId", batchId,
					"phone", r.get("phone_" + i), "money", r.get("money_" + i), "currency", r.get("currency"), "rate", rate,
					"way", r.get("way"), "createTime", createTime, "status", "1", "statusName", "未支付",
					"operatorName", RechargeActions.operatorOf(r.store, r.get("phone_" + i)), "retryTimes", "0", "refundTimes", "0",
					"commission", "0", "discount", "0", "bonus", "0", "creditName", r.store.settings.get("currency2"),
					"invoiceVersion", r.store.settings.get("invoiceVersion"), "pay", pay.toPlainString());
			r.store.table("requests").add(order);
			if (cash)
				RechargeActions.paid(reqId);
			for (String column : new String[]{"reqId", "operatorName", "invoiceVersion", "pay", "discount"})
				reply.put(column + "_" + i, order.get(column));
		}
		reply.put("way", r.get("way"));
		String info = "alipay".equals(r.get("way"))
				? Servers.query("out_trade_no", batchId, "total_amount", total.toPlainString(), "subject", "批量充值")
				: Servers.query("appid", "YOUR_WECHAT_APP_ID", "partnerid", "stub", "prepayid", batchId, "package", "Sign=WXPay",
						"noncestr", createTime, "timestamp", createTime, "sign", AppUtils.md5HexOfString(batchId + total));
		reply.put("orderInfo", DesCipher.encryptToHex(info.getBytes(StandardCharsets.UTF_8), batchId));
		return "0," + Servers.query(reply);
	}

	/** Every request of the batch with its status and retry and refund counts. */
	static String queryBatch(CountryRequest r) {
		Map<String, String> reply = new LinkedHashMap<>();
		int i = 0;
		synchronized (r.store.table("requests")) {
			for (Map<String, String> row : r.store.table("requests")) {
				if (!r.get("batchId").equals(row.get("batchId")))
					continue;
				i++;
				for (String column : new String[]{"reqId", "status", "retryTimes", "retryTime", "refundTimes", "refundTime"})
					reply.put(column + "_" + i, row.get(column));
			}
		}
		return i == 0 ? "e,没有这个批量" : "0," + Servers.query(reply);
	}

	/** The blank invoice form the file server hands out as invoice/template_<country>_<operator>_<version>.png. */
	static byte[] invoiceTemplate() throws IOException {
		BufferedImage image = new BufferedImage(640, 800, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 640, 800);
		g.setColor(new Color(0x1565C0));
		g.drawRect(20, 20, 600, 760);
		for (int y = 100; y < 760; y += 30)
			g.drawLine(40, y, 600, y);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}
}
