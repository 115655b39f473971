// Accounts of the replacement service server: users per country and phone, SMS codes (kept in smsCodes and logged, not sent), login, register, reset and change of password, profile, delete, WeChat login.
package stubs;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class AccountActions {

	/** The last code "sent" to each phone, by country code + phone; a test or the start command's log reads it. */
	public static final Map<String, String> smsCodes = new ConcurrentHashMap<>();
	/** The codes WeChat would hand the app after a user agreed, to that user's openId; only a test's own call puts one. */
	public static final Map<String, String> wechatCodes = new ConcurrentHashMap<>();
	/** The portrait of an account that uploaded none. */
	static final String DEFAULT_PORTRAIT = "portrait.png";
	private static final Random random = new Random();

	static void register() throws IOException {
		BufferedImage picture = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
		int[] grey = new int[64 * 64];
		Arrays.fill(grey, 0x9e9e9e);
		picture.setRGB(0, 0, 64, 64, grey, 0, 64);
		ImageIO.write(picture, "png", ServiceServer.image(DEFAULT_PORTRAIT).toFile());
		ServiceServer.on("vc", "validateCode", r -> sendCode(r.get("countryCode"), r.get("phone")));
		CountryServer.on("validateCode", r -> sendCode("86".equals(r.get("internationalCallPrefix")) ? "460" : r.country, r.get("phone")));
		ServiceServer.on("map", "getUser", r -> {
			Map<String, String> user = user(r.get("countryCode"), r.get("phone"));
			return user == null ? "e,该手机号码还没有注册" : "0," + Servers.query("userId", user.get("userId"), "phone", user.get("phone"), "countryCode", user.get("countryCode"));
		});
		ServiceServer.on("map", "login", r -> {
			Map<String, String> user = user(r.get("countryCode"), r.get("phone"));
			if (user == null)
				return "e,该手机号码还没有注册";
			return Objects.equals(user.get("password"), r.get("password")) ? reply(user) : "e,密码错误";
		});
		ServiceServer.on("map", "wechatLogin", r -> {
			String openId = r.get("code") == null ? null : wechatCodes.remove(r.get("code"));
			if (openId == null)
				return "e,微信授权已失效，请重新登录";
			synchronized (users()) {
				Map<String, String> user = ServiceServer.store.find("users", "openId", openId);
				if (user == null)
					user = newUser(null, null, null, "微信用户", DEFAULT_PORTRAIT, "2", openId);
				return reply(user);
			}
		});
		ServiceServer.on("map", "register", r -> {
			if (!useCode(r.get("countryCode"), r.get("phone"), r.get("validateCode")))
				return "e,验证码错误";
			synchronized (users()) {
				if (user(r.get("countryCode"), r.get("phone")) != null)
					return "e,该手机号码已经注册";
				String portrait = r.files.getOrDefault("portrait", DEFAULT_PORTRAIT);
				newUser(r.get("countryCode"), r.get("phone"), r.get("password"), r.get("nickName"), portrait, "1", null);
			}
			return "0,注册成功";
		});
		ServiceServer.on("map", "updatePassword", r -> {
			Map<String, String> user = ServiceServer.store.find("users", "userId", r.get("userId"));
			if (user == null)
				return "e,用户不存在";
			if (r.get("newPassword") != null) {
				if (!Objects.equals(user.get("password"), r.get("password")))
					return "e,原密码错误";
				user.put("password", r.get("newPassword"));
			} else {
				if (!Objects.equals(user.get("phone"), r.get("phone")) || !useCode(user.get("countryCode"), user.get("phone"), r.get("validateCode")))
					return "e,验证码错误";
				user.put("password", r.get("password"));
			}
			return "0,密码修改成功";
		});
		ServiceServer.on("map", "profile", r -> {
			Map<String, String> user = ServiceServer.store.find("users", "userId", r.get("userId"));
			if (user == null)
				return "e,用户不存在";
			synchronized (users()) {
				if (r.get("phone") != null) {
					Map<String, String> other = user(r.get("countryCode"), r.get("phone"));
					if (other != null && other != user)
						return "e,该手机号码已经注册";
					if (!useCode(r.get("countryCode"), r.get("phone"), r.get("validateCode")))
						return "e,验证码错误";
					user.put("countryCode", r.get("countryCode"));
					user.put("phone", r.get("phone"));
				}
				user.put("nickName", r.get("nickName"));
				if (r.files.containsKey("portrait"))
					user.put("portrait", r.files.get("portrait"));
			}
			return reply(user);
		});
		ServiceServer.on("map", "delUser", r -> {
			Map<String, String> user = ServiceServer.store.find("users", "userId", r.get("userId"));
			if (user == null)
				return "e,用户不存在";
			users().remove(user);
			return "0,注销成功";
		});
	}

	private static List<Map<String, String>> users() {
		return ServiceServer.store.table("users");
	}

	/** The account of a phone in a country, or null. */
	public static Map<String, String> user(String countryCode, String phone) {
		synchronized (users()) {
			for (Map<String, String> u : users())
				if (countryCode != null && countryCode.equals(u.get("countryCode")) && phone != null && phone.equals(u.get("phone")))
					return u;
		}
		return null;
	}

	/** A new account; password is the hash the app sends. */
	public static Map<String, String> newUser(String countryCode, String phone, String password, String nickName, String portrait, String userType, String openId) {
		Map<String, String> user = CountryServer.row("userId", "" + ServiceServer.store.nextId(), "countryCode", countryCode, "phone", phone,
				"password", password, "nickName", nickName, "portrait", portrait, "userType", userType, "isAdmin", "0", "openId", openId);
		users().add(user);
		return user;
	}

	private static String reply(Map<String, String> user) {
		return "0," + info(user);
	}

	/** What the app keeps as its "user" preference. */
	public static String info(Map<String, String> user) {
		return Servers.query("userId", user.get("userId"), "nickName", user.get("nickName"), "portrait", user.get("portrait"),
				"phone", user.get("phone"), "countryCode", user.get("countryCode"), "isAdmin", user.get("isAdmin"), "userType", user.get("userType"));
	}

	private static String sendCode(String countryCode, String phone) {
		if (phone == null || phone.isEmpty())
			return "e,请输入手机号码";
		String code = String.format("%06d", random.nextInt(1000000));
		smsCodes.put(countryCode + phone, code);
		System.out.println("SMS code to " + countryCode + " " + phone + ": " + code);
		return "0,验证码已发送";
	}

	/** True, and the code is used up, when it is the one last sent to that phone. */
	private static boolean useCode(String countryCode, String phone, String code) {
		return code != null && smsCodes.remove(countryCode + phone, code);
	}
}
