/*
 * Stand-in for the chat server's account settings, blocking, reports, call requests and logout,
 * part of ChatServer (which registers these endpoints). Names, status messages and avatars are
 * kept in memory, avatars served back over HTTP; blocks are MessagingEndpoints' (a blocked user
 * leaves the blocker's buddy list and cannot message them); a call request is passed on to the
 * buddy as a message through send.php.
 *
 *   user_name.php           name           -> {"result":"1"}
 *   status_message.php      statusmessage  -> {"result":"1"}
 *   upload_avatar.php       avatar (base64), avatar_name -> {"status":"1","avatar":"<url>"}, or "0"
 *   avatars/<name>          GET            -> the picture
 *   block.php               to (user id)   -> {"result":"1"}, or "0" for no such user
 *   blocked_users.php                      -> {"<id>":{"id":"<id>","name":"<name>"}, ...}
 *   unblock.php             to             -> {"result":"1"}, or "0" when not blocked
 *   report_token.php                       -> a token (plain text) for the next report
 *   report_conversation.php id, issue, rand (the token) -> {"result":"1"}, or "0" for a wrong token
 *   avchat.php              to, room, message, audio_only -> send.php's answer to the message
 *   logout.php                             -> {"result":"1"}; the session ends
 * Without a session every one of them answers {"result":"0"} (avatars: {"status":"0"}).
 */
package chatserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class SettingsEndpoints {

	private static final String OK = "{\"result\":\"1\"}";
	private static final String FAILED = "{\"result\":\"0\"}";

	/** A conversation reported: who reported whom, and why */
	public record Report(String user, String buddyId, String issue) {
	}

	/** A call asked for: caller, callee id, call room */
	public record Call(String user, String buddyId, String room, boolean audioOnly) {
	}

	private final String avatarBase;
	private final Map<String, String> names = new ConcurrentHashMap<>(), statusMessages = new ConcurrentHashMap<>(),
			avatarLinks = new ConcurrentHashMap<>(), reportTokens = new ConcurrentHashMap<>();
	private final Map<String, byte[]> avatars = new ConcurrentHashMap<>();
	public final List<Report> reports = new CopyOnWriteArrayList<>();
	public final List<Call> calls = new CopyOnWriteArrayList<>();

	/**
	 * @param sessions basedata token -> user; logout removes the token
	 */
	SettingsEndpoints(HttpServer server, String folder, Map<String, ChatServer.Endpoint> endpoints,
			Map<String, String> sessions, MessagingEndpoints messaging) {
		avatarBase = "/" + folder + "avatars/";
		server.createContext(avatarBase, this::avatar);
		endpoints.put("user_name.php", signedIn((params, user) -> keep(names, user, params.get("name"))));
		endpoints.put("status_message.php", signedIn((params, user) -> keep(statusMessages, user, params.get("statusmessage"))));
		endpoints.put("upload_avatar.php", (params, user) -> {
			if (user == null || params.get("avatar") == null) {
				return "{\"status\":\"0\"}";
			}
			String name = UUID.randomUUID() + "_" + params.getOrDefault("avatar_name", "").replaceAll("[^A-Za-z0-9._-]", "_");
			avatars.put(name, Base64.getDecoder().decode(params.get("avatar")));
			String link = "http://127.0.0.1:" + server.getAddress().getPort() + avatarBase + name;
			avatarLinks.put(user, link);
			return "{\"status\":\"1\",\"avatar\":" + MessagingEndpoints.quote(link) + "}";
		});
		endpoints.put("block.php", signedIn((params, user) -> messaging.blockById(user, params.get("to")) ? OK : FAILED));
		endpoints.put("blocked_users.php", signedIn((params, user) -> {
			StringBuilder list = new StringBuilder();
			messaging.blocked(user).forEach((id, name) -> list.append(list.length() == 0 ? "" : ",").append("\"").append(id)
					.append("\":{\"id\":\"").append(id).append("\",\"name\":").append(MessagingEndpoints.quote(name)).append("}"));
			return "{" + list + "}";
		}));
		endpoints.put("unblock.php", signedIn((params, user) -> messaging.unblock(user, params.get("to")) ? OK : FAILED));
		endpoints.put("report_token.php", signedIn((params, user) -> {
			String token = UUID.randomUUID().toString();
			reportTokens.put(user, token);
			return token;
		}));
		endpoints.put("report_conversation.php", signedIn((params, user) -> {
			String token = reportTokens.remove(user);
			if (token == null || !token.equals(params.get("rand"))) {
				return FAILED;
			}
			reports.add(new Report(user, params.get("id"), params.get("issue")));
			return OK;
		}));
		endpoints.put("avchat.php", signedIn((params, user) -> {
			calls.add(new Call(user, params.get("to"), params.get("room"), "1".equals(params.get("audio_only"))));
			Map<String, String> message = new HashMap<>();
			message.put("to", params.get("to"));
			message.put("message", params.getOrDefault("message", ""));
			return endpoints.get("send.php").answer(message, user);
		}));
		endpoints.put("logout.php", signedIn((params, user) -> {
			sessions.remove(params.get("basedata"));
			return OK;
		}));
	}

	/** The user name the user last set, or null */
	public String name(String user) {
		return names.get(user);
	}

	/** The status message the user last set, or null */
	public String statusMessage(String user) {
		return statusMessages.get(user);
	}

	/** The link of the user's avatar, or null */
	public String avatarLink(String user) {
		return avatarLinks.get(user);
	}

	private static ChatServer.Endpoint signedIn(ChatServer.Endpoint endpoint) {
		return (params, user) -> user == null ? FAILED : endpoint.answer(params, user);
	}

	private static String keep(Map<String, String> values, String user, String value) {
		if (value == null) {
			return FAILED;
		}
		values.put(user, value);
		return OK;
	}

	private void avatar(HttpExchange exchange) throws IOException {
		byte[] picture = avatars.get(exchange.getRequestURI().getPath().substring(avatarBase.length()));
		exchange.sendResponseHeaders(picture == null ? 404 : 200, picture == null ? -1 : picture.length);
		try (OutputStream out = exchange.getResponseBody()) {
			if (picture != null) {
				out.write(picture);
			}
		}
	}
}
