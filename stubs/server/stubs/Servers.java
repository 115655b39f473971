// Launcher of the replacement servers (stubs/): the country servers, the service server, the file server and GreenMail's SMTP, in this JVM.
package stubs;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import app.helpers.AppUtils;
import app.helpers.DesCipher;

public class Servers {

	private static Runnable stop;
	private static GreenMail greenMail;

	/**
	 * Starts every replacement once; later calls do nothing. Waits while another JVM holds the ports.
	 * A test sandbox with its own copy of these classes takes the ports over from the one that had them.
	 */
	public static synchronized void start() throws IOException {
		Object running = System.getProperties().get("stubs.servers.stop");
		if (running != null && running == stop)
			return;
		if (running instanceof Runnable)
			((Runnable) running).run();
		HttpServer country = bind(8080);
		country.createContext("/", CountryServer::handle);
		HttpServer web = bind(80);
		web.createContext("/", ex -> {
			String host = ex.getRequestHeaders().getFirst("Host");
			if (ex.getRequestURI().getPath().startsWith("/upload/") || host != null && host.startsWith("files.example"))
				FileServer.handle(ex);
			else
				ServiceServer.handle(ex);
		});
		country.start();
		web.start();
		// the mail provider takes the app's login: GreenMail checks no password
		GreenMail smtp = new GreenMail(new ServerSetup(25, "127.0.0.1", ServerSetup.PROTOCOL_SMTP))
				.withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
		smtp.start();
		greenMail = smtp;
		stop = () -> {
			country.stop(0);
			web.stop(0);
			smtp.stop();
		};
		System.getProperties().put("stubs.servers.stop", stop);
		// each issue's actions, one line each
		RateActions.register();
		ServiceActions.register();
		RechargeActions.register();
		BatchActions.register();
		AccountActions.register();
		TopActions.register();
		MapActions.register();
		CardActions.register();
		ShortcutActions.register();
		ShopActions.register();
	}

	/** GreenMail's SMTP server on port 25, standing for smtp.qq.com. */
	public static GreenMail mail() {
		return greenMail;
	}

	public static void main(String[] args) throws IOException {
		start();
		System.out.println("replacement servers listening: country :8080, service and files :80, smtp :25");
	}

	private static HttpServer bind(int port) throws IOException {
		InetSocketAddress address = new InetSocketAddress(InetAddress.getByAddress(new byte[]{127, 0, 0, 1}), port);
		for (int i = 0; ; i++) {
			try {
				HttpServer server = HttpServer.create(address, 0);
				server.setExecutor(Executors.newCachedThreadPool());
				return server;
			} catch (BindException e) {
				if (i == 1200)
					throw e;
				if (i == 0)
					System.err.println("port " + port + " is busy, waiting for it");
				AppUtils.sleepQuietly(1000);
			}
		}
	}

	/** The DES key the client derives from a request id: the last 8 characters of its md5 hex. */
	public static String keyOf(String id) {
		String md5 = AppUtils.md5HexOfString(id);
		return md5.substring(md5.length() - 8);
	}

	/** A reply as the client reads it: hex of DES(key, URL-encoded "flag,payload"). */
	public static String encrypt(String reply, String key) {
		return DesCipher.encryptToHex(URLEncoder.encode(reply, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_8), key);
	}

	/** A payload "k=v&..." with each value URL-encoded, as parseQueryToMap reads it back; null values are left out. */
	public static String query(Map<String, String> m) {
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> e : m.entrySet())
			if (e.getValue() != null)
				b.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8)).append('&');
		return b.toString();
	}

	public static String query(String... pairs) {
		Map<String, String> m = new LinkedHashMap<>();
		for (int i = 0; i + 1 < pairs.length; i += 2)
			m.put(pairs[i], pairs[i + 1]);
		return query(m);
	}

	/** A JSON object {"name":[{...},...]} of string values, as the client's JSON parsing reads it. */
	public static String json(String name, List<Map<String, String>> rows) {
		StringBuilder b = new StringBuilder("{\"").append(name).append("\":[");
		for (Map<String, String> row : rows) {
			b.append(b.charAt(b.length() - 1) == '[' ? "{" : ",{");
			for (Map.Entry<String, String> e : row.entrySet())
				if (e.getValue() != null)
					b.append(b.charAt(b.length() - 1) == '{' ? "" : ",").append(quote(e.getKey())).append(':').append(quote(e.getValue()));
			b.append('}');
		}
		return b.append("]}").toString();
	}

	private static String quote(String s) {
		StringBuilder b = new StringBuilder("\"");
		for (char c : s.toCharArray())
			if (c == '"' || c == '\\')
				b.append('\\').append(c);
			else if (c < 0x20)
				b.append(String.format("\\u%04x", (int) c));
			else
				b.append(c);
		return b.append('"').toString();
	}

	/** Parses "k=v&..." (URL-decoding values), keeping blank keys. */
	public static Map<String, String> parseQuery(String q) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String pair : q.split("&")) {
			if (pair.isEmpty())
				continue;
			int i = pair.indexOf('=');
			String k = i < 0 ? pair : pair.substring(0, i);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
		}
		return m;
	}

	static void send(HttpExchange ex, int code, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	static void send(HttpExchange ex, int code, String text) throws IOException {
		send(ex, code, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}
}
