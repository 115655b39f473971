// Replacement for the batch file server (http://files.example/upload/files/<name>): serves the files put there, whole or by HTTP Range.
package stubs;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

public class FileServer {

	private static Path dir;

	/** Where the file of that name lies (e.g. to write a batch file there before the app fetches it). */
	public static synchronized Path file(String name) throws IOException {
		if (dir == null)
			dir = Files.createTempDirectory("stubs-files");
		return dir.resolve(name);
	}

	public static void put(String name, byte[] content) throws IOException {
		Files.write(file(name), content);
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (!path.startsWith("/upload/files/") || name.isEmpty() || !Files.isRegularFile(file(name))) {
			Servers.send(ex, 404, "");
			return;
		}
		byte[] content = Files.readAllBytes(file(name));
		String range = ex.getRequestHeaders().getFirst("Range");
		if (range == null || !range.startsWith("bytes=")) {
			Servers.send(ex, 200, "application/octet-stream", content);
			return;
		}
		String[] r = range.substring(6).split("-", -1);
		int from = Integer.parseInt(r[0].trim());
		int to = r[1].trim().isEmpty() ? content.length - 1 : Math.min(Integer.parseInt(r[1].trim()), content.length - 1);
		if (from > to) {
			ex.getResponseHeaders().set("Content-Range", "bytes */" + content.length);
			Servers.send(ex, 416, "");
			return;
		}
		ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + content.length);
		Servers.send(ex, 206, "application/octet-stream", Arrays.copyOfRange(content, from, to + 1));
	}
}
