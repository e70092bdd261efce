/*
 * Stand-in for the chat server's file sharing, part of ChatServer (which registers these
 * endpoints on its HTTP server). A picture or video sent to a buddy is kept in memory, served back
 * over HTTP and passed on as a message through send.php (MessagingEndpoints), whose text is the
 * file's URL in an <img> tag (pictures) or an <a> link (videos).
 *
 *   upload_image.php, upload_video.php  multipart: basedata, to, Filedata (the file)
 *                                       -> the message id, -1 when the buddy blocked the sender,
 *                                          0 with no session or file
 *   uploads/<name>                      GET -> the file
 *
 * A user with no picture of their own gets the site's default one (uploads/default_avatar.png)
 * in the buddy lists of receive.php and add_buddy.php, as on a real site.
 */
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatEndpoints {

	private static final Pattern PART = Pattern.compile("name=\"([^\"]*)\"(?:; filename=\"([^\"]*)\")?");

	private final Map<String, ChatServer.Endpoint> endpoints;
	private final Function<String, String> sessions;
	private final String base;
	private final AtomicLong ids = new AtomicLong();
	/** Uploaded files by name, as served under uploads/ */
	private final Map<String, byte[]> files = new ConcurrentHashMap<>();

	/**
	 * @param sessions basedata token -> user, null for none
	 */
	ChatEndpoints(HttpServer server, String folder, Map<String, ChatServer.Endpoint> endpoints,
			Function<String, String> sessions) {
		this.endpoints = endpoints;
		this.sessions = sessions;
		this.base = "/" + folder;
		server.createContext(base + "upload_image.php", exchange -> upload(exchange, true));
		server.createContext(base + "upload_video.php", exchange -> upload(exchange, false));
		server.createContext(base + "uploads/", this::download);
		files.put("default_avatar.png", Base64.getDecoder().decode(
				"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGOYN28eAAO4AdvqohIbAAAAAElFTkSuQmCC"));
		String avatar = "\"a\":\"http://127.0.0.1:" + server.getAddress().getPort() + base + "uploads/default_avatar.png\"";
		for (String path : new String[] { "receive.php", "add_buddy.php" }) {
			ChatServer.Endpoint endpoint = endpoints.get(path);
			endpoints.put(path, (params, user) -> endpoint.answer(params, user).replace("\"a\":\"\"", avatar));
		}
	}

	private void upload(HttpExchange exchange, boolean image) throws IOException {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = exchange.getRequestBody().readAllBytes();
		Map<String, String> fields = new HashMap<>();
		byte[] file = null;
		String fileName = null;
		String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
		// ISO-8859-1 keeps one char per byte, so the file's bytes come back unchanged
		String text = new String(body, StandardCharsets.ISO_8859_1);
		for (String part : text.split(Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			Matcher name = PART.matcher(split < 0 ? "" : part.substring(0, split));
			if (name.find() && part.endsWith("\r\n")) {
				String value = part.substring(split + 4, part.length() - 2);
				if (name.group(2) == null) {
					fields.put(name.group(1), value);
				} else {
					fileName = name.group(2).replaceAll("[^A-Za-z0-9._-]", "_");
					file = value.getBytes(StandardCharsets.ISO_8859_1);
				}
			}
		}
		String user = sessions.apply(fields.getOrDefault("basedata", ""));
		String answer = "0";
		if (user != null && file != null) {
			String name = ids.incrementAndGet() + "_" + fileName;
			String url = "http://127.0.0.1:" + exchange.getLocalAddress().getPort() + base + "uploads/" + name;
			Map<String, String> message = new HashMap<>();
			message.put("to", fields.get("to"));
			message.put("message", image ? "<img src=\"" + url + "\"/>" : "<a href=\"" + url + "\">" + fileName + "</a>");
			String sent = endpoints.get("send.php").answer(message, user);
			answer = sent.replaceAll("\\{\"id\":(-?\\d+).*", "$1");
			if (!answer.equals("-1")) {
				files.put(name, file);
			}
		}
		send(exchange, 200, answer.getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
	}

	private void download(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().substring(base.length() + "uploads/".length());
		byte[] file = files.get(name);
		if (file == null) {
			send(exchange, 404, new byte[0], "text/plain");
		} else {
			send(exchange, 200, file, name.endsWith(".png") ? "image/png"
					: name.endsWith(".jpg") ? "image/jpeg" : "application/octet-stream");
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
