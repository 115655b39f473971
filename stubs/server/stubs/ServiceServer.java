// Replacement for the service server (http://www.rechargeservice.example/map/ and /vc/): finds the client's key, stores uploaded files, runs the action registered for path and t; serves stored images at /img/<first 6 characters>/<name>.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import app.helpers.DesCipher;

public class ServiceServer {

	public static final Store store = new Store();
	private static final Map<String, ServiceAction> actions = new ConcurrentHashMap<>();
	private static Path images;

	/** Registers the action run for requests to /path/ with this t. */
	public static void on(String path, String t, ServiceAction action) {
		actions.put(path + "/" + t, action);
	}

	/** Where a stored upload lies. */
	public static synchronized Path image(String name) throws IOException {
		if (images == null)
			images = Files.createTempDirectory("stubs-img");
		return images.resolve(name);
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		if (path.startsWith("/img/")) {
			String[] p = path.split("/");
			Path file = p.length == 4 && p[3].startsWith(p[2]) && p[2].length() == 6 ? image(p[3]) : null;
			if (file == null || !Files.isRegularFile(file))
				Servers.send(ex, 404, "");
			else
				Servers.send(ex, 200, "image/jpeg", Files.readAllBytes(file));
			return;
		}
		Map<String, String> fields = new LinkedHashMap<>();
		Map<String, String> files = new LinkedHashMap<>();
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("multipart/"))
			readParts(body, type.substring(type.indexOf("boundary=") + 9), fields, files);
		else
			fields.putAll(Servers.parseQuery(new String(body, StandardCharsets.UTF_8)));
		// the client posts its request id and data under blank names, so only the data arrives; its key is found from the clock
		String d = fields.containsKey("d") ? fields.get("d") : fields.get("");
		String key = d == null ? null : fields.containsKey("i") ? Servers.keyOf(fields.get("i")) : findKey(d);
		byte[] plain = key == null ? null : DesCipher.decryptHex(d, key);
		if (plain == null) {
			Servers.send(ex, 400, "");
			return;
		}
		Map<String, String> params = Servers.parseQuery(new String(plain, StandardCharsets.UTF_8));
		String t = params.containsKey("t") ? params.get("t") : params.get("");
		String dir = path.replace("/", "");
		ServiceAction action = actions.get(dir + "/" + t);
		String reply;
		if (action == null) {
			reply = "e," + t;
		} else {
			try {
				reply = action.handle(new ServiceCall(dir, t, params, files));
			} catch (Exception e) {
				e.printStackTrace();
				reply = "e," + e;
			}
		}
		Servers.send(ex, 200, Servers.encrypt(reply, key));
	}

	/** Tries the ids the client's clock gave in the last five minutes, newest first, until one decrypts d to a query. */
	static String findKey(String d) {
		try {
			Cipher block = Cipher.getInstance("DES/ECB/NoPadding"), whole = Cipher.getInstance("DES");
			byte[] data = hexToBytes(d);
			long now = System.currentTimeMillis();
			for (long ms = now; ms > now - 300000 && data.length >= 8; ms--) {
				SecretKeySpec key = new SecretKeySpec(Servers.keyOf(String.format("%08d", ms % 100000000)).getBytes(StandardCharsets.US_ASCII), "DES");
				block.init(Cipher.DECRYPT_MODE, key);
				if (!printable(block.doFinal(data, 0, 8)))
					continue;
				whole.init(Cipher.DECRYPT_MODE, key);
				try {
					byte[] plain = whole.doFinal(data);
					if (printable(plain) && new String(plain, StandardCharsets.US_ASCII).contains("version="))
						return new String(key.getEncoded(), StandardCharsets.US_ASCII);
				} catch (GeneralSecurityException e) {
					// bad padding: not this id
				}
			}
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			e.printStackTrace();
		}
		return null;
	}

	private static boolean printable(byte[] b) {
		for (byte c : b)
			if (c < 0x20 || c > 0x7e)
				return false;
		return true;
	}

	private static byte[] hexToBytes(String hex) {
		byte[] data = new byte[hex.length() / 2];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
		return data;
	}

	/** Splits a multipart body: plain parts go to fields, file parts are stored and their new names go to files. */
	private static void readParts(byte[] body, String boundary, Map<String, String> fields, Map<String, String> files) throws IOException {
		byte[] sep = ("--" + boundary.replace("\"", "")).getBytes(StandardCharsets.US_ASCII);
		int start = indexOf(body, sep, 0);
		while (start >= 0) {
			int next = indexOf(body, sep, start + sep.length);
			if (next < 0)
				break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.US_ASCII), start);
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headEnd + 4, next - 2);
			String name = attribute(head, "name");
			String fileName = attribute(head, "filename");
			if (fileName == null)
				fields.put(name, new String(content, StandardCharsets.UTF_8));
			else
				files.put(name, store(fileName, content));
			start = next;
		}
	}

	/** Stores an upload under a new name: yyyyMM first (the image folder), "_" and width*100/height before the extension. */
	private static String store(String fileName, byte[] content) throws IOException {
		int dot = fileName.lastIndexOf('.');
		String name = new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + store.nextId();
		BufferedImage picture = ImageIO.read(new ByteArrayInputStream(content));
		if (picture != null)
			name += "_" + picture.getWidth() * 100 / picture.getHeight();
		name += dot < 0 ? ".jpg" : fileName.substring(dot);
		Files.write(image(name), content);
		return name;
	}

	private static String attribute(String head, String name) {
		int i = head.indexOf("; " + name + "=\"");
		if (i < 0)
			return null;
		i += name.length() + 4;
		return head.substring(i, head.indexOf('"', i));
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++)
				if (a[i + j] != b[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
