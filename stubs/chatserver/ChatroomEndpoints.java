/*
 * Stand-in for the chat server's chatroom membership, part of ChatServer (which registers these
 * endpoints). The rooms, who is in them and their messages live in MessagingEndpoints; here users
 * join a room (with its password), leave it, make rooms and invite users, whose invitation comes
 * to them as a one-on-one message (send.php).
 *
 *   chatroom_join.php    currentroom, password -> {"s":"JOINED","push_channel":"chatroom_<id>",
 *                        "cometid":"<the room's channel>"}, or {"s":"INVALID_CHATROOM"},
 *                        {"s":"BANNED"}, {"s":"INVALID_PASSWORD"}
 *   chatroom_leave.php   currentroom, flag ("1" the user chose to leave, "0" went to another room)
 *                        -> {"result":"1"}
 *   chatroom_create.php  name, password, type ("1" with password) -> {"id":n}, or {"id":0} with no
 *                        name, or no password for type 1
 *   chatroom_invite.php  roomid, inviteid (the room's password; not needed here), roomname (base64),
 *                        invite[] (a user id) -> the answer of send.php
 */
package chatserver;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

public class ChatroomEndpoints {

	private final Map<String, ChatServer.Endpoint> endpoints;
	private final MessagingEndpoints messaging;

	ChatroomEndpoints(Map<String, ChatServer.Endpoint> endpoints, MessagingEndpoints messaging) {
		this.endpoints = endpoints;
		this.messaging = messaging;
		endpoints.put("chatroom_join.php", signedIn(this::join));
		endpoints.put("chatroom_leave.php", signedIn((params, user) -> {
			messaging.leaveChatroom(Long.parseLong(params.getOrDefault("currentroom", "0")), user);
			return "{\"result\":\"1\"}";
		}));
		endpoints.put("chatroom_create.php", signedIn(this::create));
		endpoints.put("chatroom_invite.php", signedIn(this::invite));
	}

	private static ChatServer.Endpoint signedIn(ChatServer.Endpoint endpoint) {
		return (params, user) -> user == null ? "{}" : endpoint.answer(params, user);
	}

	private String join(Map<String, String> params, String user) {
		long room = Long.parseLong(params.getOrDefault("currentroom", "0"));
		String out = messaging.outOf(room, user);
		// A kicked user may come back; a banned one may not
		if (out != null && !out.equals("KICKED")) {
			return "{\"s\":\"" + out + "\"}";
		}
		String password = messaging.chatroomPassword(room);
		if (!password.isEmpty() && !password.equals(params.get("password"))) {
			return "{\"s\":\"INVALID_PASSWORD\"}";
		}
		return "{\"s\":\"JOINED\",\"push_channel\":\"chatroom_" + room + "\",\"cometid\":"
				+ MessagingEndpoints.quote(messaging.chatroomChannel(room)) + "}";
	}

	private String create(Map<String, String> params, String user) {
		String name = params.getOrDefault("name", "").trim();
		String password = "1".equals(params.get("type")) ? params.getOrDefault("password", "") : "";
		if (name.isEmpty() || "1".equals(params.get("type")) && password.isEmpty()) {
			return "{\"id\":0}";
		}
		return "{\"id\":" + messaging.createChatroom(name, password, user) + "}";
	}

	private String invite(Map<String, String> params, String user) {
		String room = new String(Base64.getDecoder().decode(params.getOrDefault("roomname", "")), StandardCharsets.UTF_8);
		return endpoints.get("send.php").answer(Map.of("to", params.getOrDefault("invite[]", ""),
				"message", user + " invited you to join the chatroom " + room), user);
	}
}
