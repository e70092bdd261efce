/*
 * Runs two conference peers against one in-process WebSync server and lets the JUnit thread wait
 * on their callbacks through three latches. Each peer gets its own Conference with one text stream
 * and handlers for link up, receive and link down. It also gets a client that connects and joins
 * one channel. A joins first, so B's join finds A already there and the link forms between them.
 */
package fm.icelink.websync;

import fm.SingleAction;
import fm.icelink.Conference;
import fm.icelink.EncryptionMode;
import fm.icelink.LinkDownArgs;
import fm.icelink.LinkReceiveRTPArgs;
import fm.icelink.LinkUpArgs;
import fm.icelink.RTPPacket;
import fm.icelink.Stream;
import fm.icelink.StreamFormat;
import fm.icelink.StreamType;
import fm.icelink.VirtualAdapter;
import fm.websync.Client;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import websync.WebSyncServer;

/**
 * The SDK's short example, for a person to read and run: two peers join one conference through
 * the stand-in WebSync server, the second is linked by the first, and each sends the other a line
 * of real-time text (RTP, t140) over the link; then one leaves and both links go down.
 * Run with: mvn -q test -Dtest=ConferenceExample
 */
public class ConferenceExample {

	/**
	 * Every successful join counts this down, but only A's is awaited, because B is started after
	 * it.
	 */
	private final CountDownLatch joined = new CountDownLatch(1);
	/**
	 * Two packets are expected, one sent each way on link up, and the receiving peer's handler
	 * counts each one once.
	 */
	private final CountDownLatch received = new CountDownLatch(2);
	private final CountDownLatch down = new CountDownLatch(2);

	private Client peer(final String name, WebSyncServer server) {
		// Payload type 98 in this format must match the payload type set on each packet when the
		// link comes up.
		final Conference conference = new Conference(Stream.createRtpStream(StreamType.Text, new StreamFormat(98, "t140", 1000), EncryptionMode.Null));
		// The links run on the in-process network at 127.0.0.1, so the example needs no network.
		conference.setVirtualAdapters(new VirtualAdapter[] { new VirtualAdapter("127.0.0.1") });
		conference.addOnLinkUp(new SingleAction<LinkUpArgs>() {
			public void invoke(LinkUpArgs e) {
				System.out.println(name + ": link up with " + e.getLink().getPeerId());
				// The conference was built with a single stream, so index 0 is that stream and its
				// first format is the t140 one.
				Stream stream = conference.getStreams()[0];
				RTPPacket packet = new RTPPacket(("hello from " + name).getBytes(StandardCharsets.UTF_8));
				packet.setPayloadType((byte)98);
				conference.sendRTP(stream, stream.getFormats()[0], packet, e.getLink().getPeerId());
			}
		});
		conference.addOnLinkReceiveRTP(new SingleAction<LinkReceiveRTPArgs>() {
			public void invoke(LinkReceiveRTPArgs e) {
				System.out.println(name + ": received \"" + new String(e.getPacket().getPayload(), StandardCharsets.UTF_8) + "\"");
				received.countDown();
			}
		});
		conference.addOnLinkDown(new SingleAction<LinkDownArgs>() {
			public void invoke(LinkDownArgs e) {
				System.out.println(name + ": link down");
				down.countDown();
			}
		});

		Client client = new Client(server.getUrl(), server.getWebSocketUrl());
		client.connect();
		JoinConferenceArgs args = new JoinConferenceArgs("/conference/example", conference);
		args.setOnSuccess(new SingleAction<JoinConferenceSuccessArgs>() {
			public void invoke(JoinConferenceSuccessArgs e) {
				System.out.println(name + ": joined " + e.getChannel() + " with " + e.getUsers().length + " peer(s) there");
				joined.countDown();
			}
		});
		ClientExtensions.joinConference(client, args);
		return client;
	}

	@Test
	public void run() throws Exception {
		WebSyncServer server = new WebSyncServer(0, 0, 25000);
		System.out.println("WebSync server at " + server.getUrl());
		Client a = peer("A", server);
		// The await result is ignored, so B starts after 10 seconds even if A has not joined.
		joined.await(10, TimeUnit.SECONDS);
		Client b = peer("B", server);
		if (!received.await(20, TimeUnit.SECONDS))
			throw new Exception("the text did not arrive");

		// The test expects B's leave to bring the link down on both peers, which counts the latch
		// down twice.
		ClientExtensions.leaveConference(b, new LeaveConferenceArgs("/conference/example"));
		if (!down.await(20, TimeUnit.SECONDS))
			throw new Exception("the links did not go down");
		a.disconnect();
		b.disconnect();
		server.stop();
	}
}
