/*
 * Stand-in for PubNub, the publish/subscribe cloud service behind the app's comet transport (the
 * com.pubnub:pubnub 3.7 client, whose origin a test points here). It speaks the client's HTTP
 * protocol (subscribe v2) on 127.0.0.1: a publish reaches every subscriber of its channel; a
 * subscribe with timetoken 0 answers at once with the current timetoken, a later one waits until a
 * message newer than its timetoken is published on one of its channels (long poll), or answers
 * empty after WAIT_MILLIS.
 *
 *   GET /publish/<pub key>/<sub key>/<signature>/<channel>/0/<message JSON>  -> [1,"Sent","<tt>"]
 *   GET /v2/subscribe/<sub key>/<channel,...>/0?tt=<tt>
 *       -> {"t":{"t":"<tt>","r":1},"m":[{"c":"<channel>","b":"<channel>","d":<message>},...]}
 *   GET /v2/presence/sub_key/<sub key>/channel/<channel,...>/leave  -> {"status":200,...}
 *
 * Alone: java -cp <classes> pubnub.PubNubServer [port]
 */
package pubnub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PubNubServer {

	/**
	 * A subscribe with nothing to deliver is held for 20 seconds here before the empty answer.
	 * PubNub's own service holds it for several minutes.
	 */
	static final long WAIT_MILLIS = 20000;

	private record Published(String channel, String message, long timetoken) {
	}

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private volatile boolean stopped;
	private final List<Published> published = new ArrayList<>();
	/** Every channel a subscribe asked for */
	private final Set<String> subscribed = ConcurrentHashMap.newKeySet();
	private long timetoken = System.currentTimeMillis() * 10000;

	public PubNubServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		// Subscribers wait in their handlers, so each request gets a thread.
		server.setExecutor(executor);
		server.start();
	}

	/** The origin to give the client, e.g. http://127.0.0.1:4711 */
	public String getOrigin() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void stop() {
		stopped = true;
		server.stop(0);
		executor.shutdown();
		synchronized (published) {
			published.notifyAll();
		}
	}

	/**
	 * @param message a JSON value
	 * @return its timetoken
	 */
	public long publish(String channel, String message) {
		synchronized (published) {
			// Timetokens here start from the clock at construction and then go up by one per
			// publish, so later ones drift from real time. PubNub stamps each message with its
			// publish time in units of 100 ns.
			published.add(new Published(channel, message, ++timetoken));
			published.notifyAll();
			return timetoken;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String[] path = exchange.getRequestURI().getRawPath().substring(1).split("/");
		String body;
		int status = 200;
		try {
			// The publish and subscribe keys and the signature in the path are never checked, so
			// any keys are accepted. PubNub answers unknown or invalid keys with an error.
			if (path[0].equals("publish") && path.length >= 7) {
				body = "[1,\"Sent\",\"" + publish(decode(path[4]), decode(path[6])) + "\"]";
			} else if (path[0].equals("v2") && path[1].equals("subscribe") && path.length >= 4) {
				String query = exchange.getRequestURI().getQuery();
				Matcher tt = Pattern.compile("(^|&)tt=(\\d+)").matcher(query == null ? "" : query);
				body = subscribe(Arrays.asList(decode(path[3]).split(",")), tt.find() ? Long.parseLong(tt.group(2)) : 0);
			} else if (path[0].equals("v2") && path[path.length - 1].equals("leave")) {
				body = "{\"status\":200,\"message\":\"OK\",\"action\":\"leave\",\"service\":\"Presence\"}";
			} else {
				status = 404;
				body = "{\"status\":404,\"message\":\"Not Found\"}";
			}
		} catch (InterruptedException e) {
			status = 500;
			body = "{\"status\":500,\"message\":\"stopped\"}";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/javascript; charset=UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** How many channels have been subscribed to; a publish after the first subscribe reaches the channel's subscribers */
	public int subscribedChannels() {
		return subscribed.size();
	}

	private String subscribe(List<String> channels, long since) throws InterruptedException {
		subscribed.addAll(channels);
		synchronized (published) {
			List<String> messages = new ArrayList<>();
			long last = since == 0 ? timetoken : since;
			long deadline = System.currentTimeMillis() + WAIT_MILLIS;
			while (since != 0 && messages.isEmpty() && !stopped && System.currentTimeMillis() < deadline) {
				for (Published p : published) {
					if (p.timetoken > since && channels.contains(p.channel)) {
						messages.add("{\"c\":\"" + p.channel + "\",\"b\":\"" + p.channel + "\",\"d\":" + p.message + "}");
						last = p.timetoken;
					}
				}
				if (messages.isEmpty()) {
					published.wait(Math.max(1, deadline - System.currentTimeMillis()));
				}
			}
			return "{\"t\":{\"t\":\"" + last + "\",\"r\":1},\"m\":" + messages + "}";
		}
	}

	private static String decode(String part) {
		return URLDecoder.decode(part, StandardCharsets.UTF_8);
	}

	public static void main(String[] args) throws IOException {
		PubNubServer server = new PubNubServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("PubNub stand-in at " + server.getOrigin());
	}
}
