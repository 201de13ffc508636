// Stand-in replacement of the bookstore server (ServerAction.host): an HTTP server on 127.0.0.1 that answers the app's
// POST calls at <host>/Name and serves covers, logos, avatars and book zips by GET (with Range) under /files/.
// Start: main(port), default 8080. Dynamic codes go to stdout instead of SMS or e-mail.
package bookserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BookServer {
	private static final String API = "/zh-CN/Mobile/Mobile/";
	private static BookServer running;

	private final String host;
	private final BookStore store;

	private BookServer(int port) throws Exception {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		String base = "http://127.0.0.1:" + http.getAddress().getPort();
		host = base + API;
		store = new BookStore(base + "/files/", new String(Files.readAllBytes(seed()), StandardCharsets.UTF_8));
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "bookserver");
			t.setDaemon(true);
			return t;
		}));
		http.start();
		System.out.println("[bookserver] listening, ServerAction.host = " + host);
	}

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		Thread.currentThread().join();
	}

	/** Starts the server once per class loader (port 0: a free port); returns its host URL, the shape of ServerAction.host. */
	public static synchronized String start(int port) throws Exception {
		if (running == null) running = new BookServer(port);
		return running.host;
	}

	/** The last dynamic code made for this user name, or null. */
	public static synchronized String lastCode(String username) {
		return running == null ? null : running.store.lastCode(username);
	}

	/** Publishes a station message as the operator would (JSON with uid, Title, MessageContent, optional Resources); returns its MessageId. */
	public static synchronized int publish(String message) throws Exception {
		return running.store.publish(new JSONObject(message));
	}

	private static Path seed() throws Exception {
		Path p = Paths.get("stubs/server/seed.json");
		if (Files.exists(p)) return p;
		Path classes = Paths.get(BookServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		return classes.resolve("../../stubs/server/seed.json").normalize();
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			if (path.startsWith("/files/")) {
				sendFile(ex, store.file(path.substring(7)));
				return;
			}
			JSONObject r = null;
			if (path.startsWith(API)) {
				Map<String, String> p = form(ex.getRequestURI().getRawQuery());
				p.putAll(form(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8)));
				r = store.call(path.substring(path.lastIndexOf('/') + 1), p);
			}
			if (r == null) send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			else send(ex, 200, "application/json; charset=utf-8", r.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static void sendFile(HttpExchange ex, byte[] d) throws IOException {
		if (d == null) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		int from = 0, to = d.length - 1, code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range != null && range.startsWith("bytes=")) {
			String[] r = range.substring(6).split(",")[0].split("-", 2);
			try {
				if (r[0].trim().isEmpty()) {
					from = Math.max(0, d.length - Integer.parseInt(r[1].trim()));
				} else {
					from = Integer.parseInt(r[0].trim());
					if (r.length > 1 && !r[1].trim().isEmpty()) to = Math.min(to, Integer.parseInt(r[1].trim()));
				}
			} catch (NumberFormatException e) {
				from = d.length;
			}
			if (from >= d.length || from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + d.length);
				ex.sendResponseHeaders(416, -1);
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + d.length);
		}
		String name = ex.getRequestURI().getPath();
		byte[] part = new byte[to - from + 1];
		System.arraycopy(d, from, part, 0, part.length);
		send(ex, code, name.endsWith(".zip") ? "application/zip" : "image/png", part);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		if (ex.getRequestMethod().equals("HEAD")) {
			ex.getResponseHeaders().set("Content-Length", body.length + "");
			ex.sendResponseHeaders(code, -1);
			return;
		}
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private static Map<String, String> form(String s) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		if (s == null || s.isEmpty()) return p;
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			if (pair.isEmpty()) continue;
			p.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), "UTF-8"));
		}
		return p;
	}

	private static byte[] read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) out.write(buf, 0, n);
		return out.toByteArray();
	}
}
