/*
 * Stand-in for the chat server's phone registration, part of ChatServer (which registers these
 * endpoints). A phone number gets a temporary id and a code "sent by SMS": the code is printed and
 * kept here (sentCodes), where tests and the launcher read it. The right code verifies the number,
 * a profile then makes it a user with a session (its name and picture set as SettingsEndpoints
 * sets them), and a user's contact numbers are kept.
 *
 *   phone_register.php  action=register, phone, phone_hash -> {"temp_id":"<id>"}
 *                       action=resend_code, phone, temp_id -> {"result":"1"} and a new code, or "0"
 *                       action=verify, temp_id, code       -> {"result":"1"} (right code) or "0"
 *   create_profile.php  temp_id (verified), name, avatar (base64), avatar_name, mobile, email,
 *                       company                            -> {"result":"1","basedata":"<token>"} or "0"
 *   contacts.php        contacts (JSON array of numbers)   -> {"result":"1"}, or "0" with no session
 */
package chatserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class RegistrationEndpoints {

	private static final String OK = "{\"result\":\"1\"}";
	private static final String FAILED = "{\"result\":\"0\"}";

	/** A phone number on its way to an account */
	private static class Registration {
		final String phone;
		boolean verified;

		Registration(String phone) {
			this.phone = phone;
		}
	}

	/** A user that registration made */
	public static class Profile {
		public final String name;
		public final String avatarName;
		public final byte[] avatar;

		Profile(String name, String avatarName, byte[] avatar) {
			this.name = name;
			this.avatarName = avatarName;
			this.avatar = avatar;
		}
	}

	private final Map<String, ChatServer.Endpoint> endpoints;
	private final Function<String, String> newSession;
	private final SecureRandom random = new SecureRandom();
	/** temp id -> registration */
	private final Map<String, Registration> registrations = new ConcurrentHashMap<>();
	/** phone -> codes sent, oldest first */
	private final Map<String, List<String>> sentCodes = new ConcurrentHashMap<>();
	/** phone -> profile */
	private final Map<String, Profile> profiles = new ConcurrentHashMap<>();
	/** user -> contact numbers */
	private final Map<String, List<String>> contacts = new ConcurrentHashMap<>();

	/**
	 * @param newSession opens a session for a user and gives its basedata token
	 */
	RegistrationEndpoints(Map<String, ChatServer.Endpoint> endpoints, Function<String, String> newSession) {
		this.endpoints = endpoints;
		this.newSession = newSession;
		endpoints.put("phone_register.php", this::phoneRegister);
		endpoints.put("create_profile.php", this::createProfile);
		endpoints.put("contacts.php", this::contacts);
	}

	/** The codes sent by SMS to a phone number (country code and number), oldest first; the last is valid */
	public List<String> sentCodes(String phone) {
		return sentCodes.getOrDefault(phone, List.of());
	}

	public Profile profile(String phone) {
		return profiles.get(phone);
	}

	/** The contact numbers a user sent; registered users are named by their phone number */
	public List<String> contacts(String user) {
		return contacts.getOrDefault(user, List.of());
	}

	private String phoneRegister(Map<String, String> params, String user) {
		String phone = params.getOrDefault("phone", "");
		Registration registration = registrations.get(params.getOrDefault("temp_id", ""));
		switch (params.getOrDefault("action", "")) {
		case "register":
			String tempId = UUID.randomUUID().toString();
			registrations.put(tempId, new Registration(phone));
			sendCode(phone);
			return "{\"temp_id\":\"" + tempId + "\"}";
		case "resend_code":
			if (registration == null || !registration.phone.equals(phone)) {
				return FAILED;
			}
			sendCode(phone);
			return OK;
		case "verify":
			List<String> codes = registration == null ? List.of() : sentCodes(registration.phone);
			if (codes.isEmpty() || !codes.get(codes.size() - 1).equals(params.get("code"))) {
				return FAILED;
			}
			registration.verified = true;
			return OK;
		default:
			return FAILED;
		}
	}

	private void sendCode(String phone) {
		String code = String.format("%06d", random.nextInt(1000000));
		sentCodes.computeIfAbsent(phone, p -> new CopyOnWriteArrayList<>()).add(code);
		System.out.println("SMS to " + phone + ": your code is " + code);
	}

	private String createProfile(Map<String, String> params, String user) {
		Registration registration = registrations.get(params.getOrDefault("temp_id", ""));
		if (registration == null || !registration.verified || params.getOrDefault("name", "").isEmpty()) {
			return FAILED;
		}
		registrations.remove(params.get("temp_id"));
		String avatar = params.get("avatar");
		profiles.put(registration.phone, new Profile(params.get("name"), params.get("avatar_name"),
				avatar == null ? null : Base64.getDecoder().decode(avatar)));
		endpoints.get("user_name.php").answer(params, registration.phone);
		endpoints.get("upload_avatar.php").answer(params, registration.phone);
		return "{\"result\":\"1\",\"basedata\":\"" + newSession.apply(registration.phone) + "\"}";
	}

	private String contacts(Map<String, String> params, String user) {
		if (user == null) {
			return FAILED;
		}
		List<String> numbers = new ArrayList<>();
		for (String number : params.getOrDefault("contacts", "[]").replaceAll("[\\[\\]\"]", "").split(",")) {
			if (!number.isEmpty()) {
				numbers.add(number);
			}
		}
		contacts.put(user, numbers);
		return OK;
	}
}
