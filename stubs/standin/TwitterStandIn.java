/*
 * Twitter stand-in: Twitter's servers can't be had here, so this small HTTP server on 127.0.0.1
 * serves what the MIDlet asks of them. The MIDlet reaches it through the JVM proxy setting
 * (http.proxyHost/http.proxyPort), so the code's own URLs stay as written. Sign-in is not rebuilt:
 * any non-empty user and password pass.
 *
 *   POST /statuses/update.xml                       keeps the status, answers it as status XML
 *   POST (the path of AppConfig.twitpicUrl)         the photo gateway: keeps status and picture, "ok"
 *   GET  /statuses/user_timeline.xml?screen_name=U  U's statuses, newest first
 *   GET  /trends.json                               trends counted from the statuses kept
 *
 * main starts it on the port of http.proxyPort, then runs the main class named by the first
 * argument with the other arguments (MicroEmulator and the MIDlet).
 */
package standin;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import unnamed.AppConfig;
import unnamed.RecordStoreHelper;

public class TwitterStandIn {

	/** A status kept by the stand-in; picture is null for a text-only tweet. */
	public static class Status {
		public final long id;
		public final String user;
		public final String text;
		public final Date createdAt;
		public final BufferedImage picture;

		Status(long id, String user, String text, BufferedImage picture) {
			this.id = id;
			this.user = user;
			this.text = text;
			this.createdAt = new Date();
			this.picture = picture;
		}
	}

	private final HttpServer server;
	private final List<Status> statuses = new ArrayList<>();

	public TwitterStandIn(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The statuses of the user, newest first. */
	public synchronized List<Status> statuses(String user) {
		List<Status> result = new ArrayList<>();
		for (int i = statuses.size() - 1; i >= 0; i--) {
			if (statuses.get(i).user.equals(user)) {
				result.add(statuses.get(i));
			}
		}
		return result;
	}

	private synchronized Status keep(String user, String text, BufferedImage picture) {
		// Ids run 1, 2, 3 in the order kept, unlike Twitter's own status ids.
		Status status = new Status(statuses.size() + 1, user, text, picture);
		statuses.add(status);
		return status;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			String method = exchange.getRequestMethod();
			if (method.equals("POST") && path.equals("/statuses/update.xml")) {
				update(exchange);
			} else if (method.equals("POST") && path.equals(URI.create(AppConfig.twitpicUrl).getPath())) {
				gateway(exchange);
			} else if (method.equals("GET") && path.equals("/statuses/user_timeline.xml")) {
				String user = query(exchange.getRequestURI()).getOrDefault("screen_name", "");
				StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<statuses type=\"array\">\n");
				for (Status status : statuses(user)) {
					xml.append(statusXml(status));
				}
				respond(exchange, 200, "application/xml", xml.append("</statuses>\n").toString());
			} else if (method.equals("GET") && path.equals("/trends.json")) {
				respond(exchange, 200, "application/json", trends());
			} else {
				respond(exchange, 404, "text/plain", "Not found");
			}
		} catch (RuntimeException e) {
			respond(exchange, 500, "text/plain", e.toString());
		}
	}

	private void update(HttpExchange exchange) throws IOException {
		String[] account = basicAccount(exchange.getRequestHeaders().getFirst("Authorization"));
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
		String text = form(body, StandardCharsets.UTF_8).get("status");
		if (account == null) {
			respond(exchange, 401, "text/plain", "Could not authenticate you.");
		} else if (text == null || text.isEmpty()) {
			respond(exchange, 403, "text/plain", "Status is missing.");
		} else {
			Status status = keep(account[0], text, null);
			respond(exchange, 200, "application/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + statusXml(status));
		}
	}

	/** The photo gateway: answers exactly "ok", or an error text. */
	private void gateway(HttpExchange exchange) throws IOException {
		// TweetPoster writes "%XX" for each char code of 128..255, one byte each: Latin-1.
		String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.ISO_8859_1);
		Map<String, String> fields = form(body, StandardCharsets.ISO_8859_1);
		RecordStoreHelper cipher = new RecordStoreHelper();
		String user = cipher.decode(fields.getOrDefault("ti", ""));
		String password = cipher.decode(fields.getOrDefault("tp", ""));
		String error = null;
		BufferedImage picture = null;
		if (!"twitter".equals(fields.get("function"))) {
			error = "error: unknown function";
		} else if (fields.get("msg") == null) {
			error = "error: missing msg";
		} else if (user.isEmpty() || password.isEmpty()) {
			error = "error: could not authenticate you";
		} else if (fields.getOrDefault("type", "").isEmpty()) {
			error = "error: missing type";
		} else {
			// The base64 data is sent as it is: its '+' must not become a space.
			String data = rawField(body, "data").replaceAll("\\s", "");
			try {
				picture = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(data)));
			} catch (IllegalArgumentException e) {
				picture = null;
			}
			if (picture == null) {
				error = "error: data is not a picture";
			}
		}
		if (error == null) {
			keep(user, fields.get("msg"), picture);
		}
		respond(exchange, 200, "text/plain", error == null ? "ok" : error);
	}

	private String trends() {
		Map<String, Integer> tags = new HashMap<>();
		Map<String, Integer> words = new HashMap<>();
		synchronized (this) {
			for (Status status : statuses) {
				Matcher m = Pattern.compile("#?[\\p{L}\\p{N}_]{3,}").matcher(status.text);
				while (m.find()) {
					String token = m.group().toLowerCase(Locale.ROOT);
					(token.startsWith("#") ? tags : words).merge(token, 1, Integer::sum);
				}
			}
		}
		List<String> names = new ArrayList<>(byCount(tags));
		names.addAll(byCount(words));
		String list = names.stream().limit(10)
			.map(n -> "{\"name\":\"" + n + "\",\"url\":\"http://search.twitter.com/search?q=" + n.replace("#", "%23") + "\"}")
			.collect(Collectors.joining(","));
		return "{\"trends\":[" + list + "],\"as_of\":\"" + format(new Date()) + "\"}";
	}

	private static List<String> byCount(Map<String, Integer> counts) {
		return counts.entrySet().stream()
			.sorted((a, b) -> a.getValue().equals(b.getValue()) ? a.getKey().compareTo(b.getKey()) : b.getValue() - a.getValue())
			.map(Map.Entry::getKey).collect(Collectors.toList());
	}

	private static String statusXml(Status status) {
		return "<status>\n<created_at>" + format(status.createdAt) + "</created_at>\n<id>" + status.id + "</id>\n<text>"
			+ escape(status.text) + "</text>\n<user>\n<screen_name>" + escape(status.user) + "</screen_name>\n</user>\n</status>\n";
	}

	private static String format(Date date) {
		SimpleDateFormat format = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(date);
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/** The user and password of a Basic authorization, or null when either is empty. */
	private static String[] basicAccount(String header) {
		if (header == null || !header.startsWith("Basic ")) {
			return null;
		}
		try {
			String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
			int colon = pair.indexOf(':');
			return colon > 0 && colon < pair.length() - 1 ? new String[] { pair.substring(0, colon), pair.substring(colon + 1) } : null;
		} catch (IllegalArgumentException e) {
			return null;
		}
	}

	private static Map<String, String> form(String body, java.nio.charset.Charset charset) {
		Map<String, String> fields = new LinkedHashMap<>();
		for (String pair : body.trim().split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				try {
					fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), charset.name()));
				} catch (IOException | IllegalArgumentException e) {
					fields.put(pair.substring(0, eq), pair.substring(eq + 1));
				}
			}
		}
		return fields;
	}

	private static String rawField(String body, String name) {
		for (String pair : body.split("&")) {
			if (pair.startsWith(name + "=")) {
				return pair.substring(name.length() + 1);
			}
		}
		return "";
	}

	private static Map<String, String> query(URI uri) {
		return uri.getRawQuery() == null ? new HashMap<>() : form(uri.getRawQuery(), StandardCharsets.UTF_8);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}

	private static void respond(HttpExchange exchange, int code, String type, String text) throws IOException {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(code, data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	public static void main(String[] args) throws Exception {
		TwitterStandIn standIn = new TwitterStandIn(Integer.parseInt(System.getProperty("http.proxyPort", "8089")));
		System.out.println("Twitter stand-in on 127.0.0.1:" + standIn.port());
		if (args.length > 0) {
			Class.forName(args[0]).getMethod("main", String[].class).invoke(null, (Object) Arrays.copyOfRange(args, 1, args.length));
		}
	}
}
