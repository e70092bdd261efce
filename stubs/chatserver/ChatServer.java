/*
 * Stand-in for the chat server the app talks to: a site's chat install, reached by form POSTs
 * (URL-encoded) under <site URL><install folder> and answering JSON. It binds 127.0.0.1 only,
 * keeps its users and sessions in memory, and serves only under its install folder, so that any
 * other folder gets a 404 (the app then tries the next usual folder).
 *
 * Endpoints (paths as in com.solberix.factories.URLFactory):
 *   login.php   username, password -> {"basedata":"<token>"}, or {"basedata":"0"} for wrong ones
 *   config.php  screen_type        -> the config (USECOMET "1" with comet on; naming the WebSync
 *                                     server calls use, see setWebSyncUrl), theme and English
 *                                     language strings (JsonPhp)
 *   phone_register.php, create_profile.php, contacts.php: see RegistrationEndpoints
 *   receive.php, send.php, add_buddy.php, translate.php, chatroom_receive.php, chatroom_send.php:
 *   see MessagingEndpoints
 *   upload_image.php, upload_video.php, uploads/: see ChatEndpoints
 *   user_name.php, status_message.php, upload_avatar.php, avatars/, block.php, blocked_users.php,
 *   unblock.php, report_token.php, report_conversation.php, avchat.php, logout.php: see SettingsEndpoints
 *   chatroom_join.php, chatroom_leave.php, chatroom_create.php, chatroom_invite.php: see ChatroomEndpoints
 *
 * With comet on, it starts a PubNub stand-in (pubnub.PubNubServer) on any free port and publishes
 * every message through it as well; the app's PubNub client is pointed at its origin.
 *
 * Alone: java -cp <classes> chatserver.ChatServer [port] [folder] [comet] [user:password ...]
 * (defaults: port 0 = any free port, folder "cometchat/", comet off, user demo:demo); it prints
 * the site URL (and the PubNub stand-in's origin).
 */
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import pubnub.PubNubServer;

public class ChatServer {

	/** An endpoint: the request's form params and the user its basedata token belongs to
	 * (null when the token is missing or unknown) give the JSON answer. */
	public interface Endpoint {
		String answer(Map<String, String> params, String user);
	}

	private static final String CONFIG = """
			{"config": {"KEYA": "demo-publish", "KEYB": "demo-subscribe", "KEYC": "demo-secret", "USECOMET": "%USECOMET%", "WEBSYNCURL": "%WEBSYNCURL%"},
			 "css": {"tab_title_background": "#2A6496"},
			 "mobile_theme": {"login_button_pressed": "#1B4F72", "login_foreground": "#FFFFFF"},
			 "lang": {
			  "mobile": {"24": "Please check your internet connection", "32": "Cancel", "35": "Online",
			   "48": "Invalid URL", "49": "Check your username", "50": "Check your password",
			   "51": "Please check the URL", "63": "Read More", "64": "Read Less",
			   "67": "Please select a user to unblock", "69": "Error while blocking error",
			   "70": "Error while unblocking error", "71": "Cannot send empty message.",
			   "73": "No contacts found.", "80": "Unblock"},
			  "chatrooms": {"21": "Please select users to invite", "23": "Invalid password",
			   "26": "Please enter a password", "32": "Password", "36": "You have been kicked from this chatroom",
			   "37": "You have been banned from this chatroom", "38": "Unable to create the chatroom",
			   "50": "Please enter a chatroom name", "55": "This chatroom no longer exists",
			   "56": "Unable to join the chatroom"},
			  "core": {"41": "Loading..."},
			  "block": {"3": "Unblock users", "6": "You have not blocked anyone"}},
			 "new_mobile": {
			  "common": {"complete_action": "Complete action using"},
			  "verify": {"verify_button": "Verify", "resend_button": "Resend code",
			   "field_hint": "Verification code", "actionbar": "Verification"},
			  "phone": {"loader": "Registering phone number.", "invalid_phone": "Phone number can not be short than 8 numbers"},
			  "profile": {"loader": "Creating your profile.", "err_username": "Please enter a username"},
			  "invite": {"contacts_hint": "Type a name"}}}
			""";

	private final HttpServer server;
	/** The WebSync server the config names for calls; by default the one README starts alone */
	private volatile String webSyncUrl = "http://127.0.0.1:8081/websync";
	private final String folder;
	private final Map<String, Endpoint> endpoints = new HashMap<>();
	private final Map<String, String> passwords = new ConcurrentHashMap<>();
	/** basedata token -> user */
	private final Map<String, String> sessions = new ConcurrentHashMap<>();
	private final SecureRandom random = new SecureRandom();
	/** Phone registration: the codes sent by SMS, the profiles made, the contacts sent */
	public final RegistrationEndpoints registration = new RegistrationEndpoints(endpoints, this::newSession);
	/** Buddies, messages, chatrooms, announcements, status and translation */
	public final MessagingEndpoints messaging = new MessagingEndpoints(endpoints);
	/** Names, status messages, avatars, blocks, reports, call requests and logout */
	public final SettingsEndpoints settings;
	/** The PubNub stand-in messages go through with comet on, else null */
	public final PubNubServer pubnub;

	/**
	 * @param folder the install folder, "" (site root) or ending in "/", e.g. "cometchat/"
	 */
	public ChatServer(int port, String folder) throws IOException {
		this(port, folder, false);
	}

	/**
	 * @param comet whether the config says USECOMET "1" and messages go through a PubNub stand-in too
	 */
	public ChatServer(int port, String folder, boolean comet) throws IOException {
		this.folder = folder;
		pubnub = comet ? new PubNubServer(0) : null;
		messaging.setPubNub(pubnub);
		endpoints.put("login.php", this::login);
		endpoints.put("config.php", (params, user) -> CONFIG.replace("%WEBSYNCURL%", webSyncUrl)
				.replace("%USECOMET%", comet ? "1" : "0"));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		new ChatEndpoints(server, folder, endpoints, sessions::get);
		settings = new SettingsEndpoints(server, folder, endpoints, sessions, messaging);
		messaging.settings = settings;
		new ChatroomEndpoints(endpoints, messaging);
		server.start();
	}

	public void setWebSyncUrl(String url) {
		webSyncUrl = url;
	}

	public void addUser(String name, String password) {
		passwords.put(name, password);
		messaging.addUser(name);
	}

	/** The site URL (without the install folder), as a user types it into the app. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
		if (pubnub != null) {
			pubnub.stop();
		}
	}

	private String login(Map<String, String> params, String user) {
		String name = params.get("username");
		String password = passwords.get(name);
		if (password == null || !password.equals(params.get("password"))) {
			return "{\"basedata\":\"0\"}";
		}
		return "{\"basedata\":\"" + newSession(name) + "\"}";
	}

	/** Opens a session for a user and gives its basedata token */
	private String newSession(String user) {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder token = new StringBuilder();
		for (byte b : bytes) {
			token.append(String.format("%02x", b));
		}
		sessions.put(token.toString(), user);
		return token.toString();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		Endpoint endpoint = path.startsWith(folder) ? endpoints.get(path.substring(folder.length())) : null;
		byte[] body;
		if (endpoint == null) {
			body = "<html><body><h1>404 Not Found</h1></body></html>".getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			exchange.sendResponseHeaders(404, body.length);
		} else {
			Map<String, String> params = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String token = params.get("basedata");
			body = endpoint.answer(params, token == null ? null : sessions.get(token)).getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
			exchange.sendResponseHeaders(200, body.length);
		}
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private static Map<String, String> parseForm(String form) {
		Map<String, String> params = new HashMap<>();
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}

	public static void main(String[] args) throws IOException {
		boolean comet = args.length > 2 && args[2].equals("comet");
		ChatServer server = new ChatServer(args.length > 0 ? Integer.parseInt(args[0]) : 0,
				args.length > 1 ? args[1] : "cometchat/", comet);
		if (args.length > (comet ? 3 : 2)) {
			for (int i = comet ? 3 : 2; i < args.length; i++) {
				String[] user = args[i].split(":", 2);
				server.addUser(user[0], user[1]);
			}
		} else {
			server.addUser("demo", "demo");
		}
		System.out.println("Chat server at " + server.getUrl() + " (install folder \"" + server.folder + "\")");
		if (comet) {
			System.out.println("PubNub stand-in at " + server.pubnub.getOrigin());
		}
	}
}
