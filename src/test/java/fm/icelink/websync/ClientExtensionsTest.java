/*
 * Checks that ClientExtensions joins conferences over WebSync channels and links their peers. The
 * tests cover a second joiner being linked and RTP arriving, other messages reaching the receive
 * callback, leaving and seeing the links go down, shouldLink vetoing both offering and answering,
 * and joins against a stopped server failing through the callbacks. A new server is started before
 * each test. Every client connected through ClientTest is kept in clients so the @After method can
 * stop them all. The link-up, link-down and RTP events from every conference go into one queue,
 * and next pulls the next event of a wanted type from it.
 */
package fm.icelink.websync;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
import fm.websync.ClientTest;
import fm.websync.Events;

import java.util.ArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import websync.WebSyncServer;

/**
 * Conferences signalled through the stand-in WebSync server on 127.0.0.1; the links run on the
 * in-process network.
 */
public class ClientExtensionsTest
{
    private WebSyncServer server;
    private final ArrayList<Client> clients = new ArrayList<Client>();
    private final ArrayList<Conference> conferences = new ArrayList<Conference>();
    /**
     * Shared by every conference; next skips over entries of other types.
     */
    private final LinkedBlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
    /**
     * Every join in a test uses this one receive callback.
     */
    private final Events received = new Events();

    @Before
    public void start() throws Exception
    {
        server = new WebSyncServer(0, 0, 1000);
    }

    @After
    public void stop() throws Exception
    {
        for (Conference conference : conferences)
        {
            conference.unlinkAll();
        }
        // Conferences are unlinked first; then the server and every connected client are handed to
        // ClientTest.stop.
        ClientTest.stop(server, clients);
    }

    private Conference conference()
    {
        // An opus RTP audio stream with EncryptionMode.Null; only the payload and the link events
        // are checked.
        Conference conference = new Conference(Stream.createRtpStream(StreamType.Audio, new StreamFormat(111, "opus", 48000, "2"), EncryptionMode.Null));
        conference.setVirtualAdapters(new VirtualAdapter[] { new VirtualAdapter("127.0.0.1") });
        conference.addOnLinkUp(new SingleAction<LinkUpArgs>() { public void invoke(LinkUpArgs e) { events.add(e); } });
        conference.addOnLinkDown(new SingleAction<LinkDownArgs>() { public void invoke(LinkDownArgs e) { events.add(e); } });
        conference.addOnLinkReceiveRTP(new SingleAction<LinkReceiveRTPArgs>() { public void invoke(LinkReceiveRTPArgs e) { events.add(e); } });
        conferences.add(conference);
        return conference;
    }

    /**
     * Blocks until the join succeeds and returns the success args.
     */
    private JoinConferenceSuccessArgs join(Client client, Conference conference, ShouldLinkCallback shouldLink) throws Exception
    {
        Events joined = new Events();
        JoinConferenceArgs args = new JoinConferenceArgs("/conference", conference);
        args.setOnSuccess(joined);
        args.setShouldLink(shouldLink);
        args.setOnReceive(received);
        ClientExtensions.joinConference(client, args);
        return joined.next();
    }

    @SuppressWarnings("unchecked")
    private <T> T next(Class<T> type) throws Exception
    {
        Object event;
        do
        {
            event = events.poll(20, TimeUnit.SECONDS);
            assertNotNull("no " + type.getSimpleName(), event);
        }
        while (!type.isInstance(event));
        return (T)event;
    }

    /**
     * A joins, then B: A offers to B over the websync channels and both links come up. Returns
     * A's instance id as B's link knows it.
     */
    private String linkedPair(Conference a, Conference b) throws Exception
    {
        // A joins first and sees no other users.
        assertEquals(0, join(ClientTest.connect(server, clients, false, null), a, null).getUsers().length);
        JoinConferenceSuccessArgs bJoined = join(ClientTest.connect(server, clients, false, null), b, null);
        assertEquals("/conference", bJoined.getChannel());
        // The only user in B's join result is A, and its user id is the peer id B's link uses.
        String aId = bJoined.getUsers()[0].getUserId();
        // One link-up comes from each side.
        next(LinkUpArgs.class);
        next(LinkUpArgs.class);
        assertTrue(b.isLinked(aId));
        // A made the offer, so its link is the controlling one.
        assertTrue(a.getLinks()[0].getControlling());
        return aId;
    }

    @Test
    public void secondPeerIsLinkedByTheFirstAndDataArrives() throws Exception
    {
        Conference a = conference();
        Conference b = conference();
        String aId = linkedPair(a, b);

        RTPPacket packet = new RTPPacket(new byte[] { 1, 2, 3 });
        packet.setPayloadType((byte)111);
        // RTP sent by b to aId must show up as a receive event on a.
        b.sendRTP(b.getStreams()[0], b.getStreams()[0].getFormats()[0], packet, aId);
        LinkReceiveRTPArgs rtp = next(LinkReceiveRTPArgs.class);
        assertEquals(a, rtp.getConference());
        assertArrayEquals(new byte[] { 1, 2, 3 }, rtp.getPacket().getPayload());

        // What is not signalling goes to the receive callback, with the peer that published it.
        ClientTest.publish(clients.get(1), "/conference", "{\"text\":\"hi\"}");
        // Published data that is not signalling reaches the receive callback given at join.
        JoinConferenceReceiveArgs message = received.next();
        assertEquals("{\"text\":\"hi\"}", message.getDataJson());
        // The publishing peer is identified by the same instance id that a's link uses for b.
        assertEquals(a.getLinks()[0].getPeerId(), message.getPublishingPeer().getInstanceId());
    }

    @Test
    public void leavingUnlinksAllPeersAndTheOtherSideSeesTheLinkGoDown() throws Exception
    {
        Conference a = conference();
        Conference b = conference();
        linkedPair(a, b);

        Events left = new Events();
        LeaveConferenceArgs leave = new LeaveConferenceArgs("/conference");
        leave.setOnSuccess(left);
        // clients.get(1) is B's client, the second one connected.
        ClientExtensions.leaveConference(clients.get(1), leave);
        assertEquals("/conference", left.<LeaveConferenceSuccessArgs>next().getChannel());
        LinkDownArgs first = next(LinkDownArgs.class);
        LinkDownArgs second = next(LinkDownArgs.class);
        // A link-down event comes from each conference, and afterwards neither has any link left.
        assertTrue(first.getConference() != second.getConference());
        assertEquals(0, a.getLinks().length + b.getLinks().length);

        // Leaving again: the conference is no longer joined, which still counts as a success.
        ClientExtensions.leaveConference(clients.get(1), leave);
        assertEquals("/conference", left.<LeaveConferenceSuccessArgs>next().getChannel());
    }

    @Test
    public void shouldLinkReturningFalseVetoesTheOfferAndTheAnswer() throws Exception
    {
        final LinkedBlockingQueue<ShouldLinkArgs> asked = new LinkedBlockingQueue<ShouldLinkArgs>();
        ShouldLinkCallback refuse = new ShouldLinkCallback()
        {
            public boolean invoke(ShouldLinkArgs args)
            {
                asked.add(args);
                return false;
            }
        };
        // A refuses to offer to B; then A refuses to offer to C, and C refuses to answer B's offer.
        Conference a = conference();
        Conference c = conference();
        // A joins with the refusing callback; the B joined next is the conference with no
        // callback.
        join(ClientTest.connect(server, clients, false, null), a, refuse);
        join(ClientTest.connect(server, clients, false, null), conference(), null);
        ShouldLinkArgs aAboutB = asked.poll(10, TimeUnit.SECONDS);
        // A is asked about B as the side that would make the offer.
        assertTrue(aAboutB.getInitiator());
        // C's join makes A ask about C as initiator, and C ask about B's offer as answerer. The
        // order of the two is not fixed, so the non-initiator is picked out.
        join(ClientTest.connect(server, clients, false, null), c, refuse);
        ShouldLinkArgs first = asked.poll(10, TimeUnit.SECONDS);
        ShouldLinkArgs second = asked.poll(10, TimeUnit.SECONDS);
        ShouldLinkArgs cAboutB = first.getInitiator() ? second : first;
        assertFalse(cAboutB.getInitiator());
        // Both refusals involving B name the same joined peer.
        assertEquals(aAboutB.getJoinedPeer().getInstanceId(), cAboutB.getJoinedPeer().getInstanceId());

        // No link-up, link-down or RTP event appears in 2 s, and no conference holds a link.
        assertNull(events.poll(2, TimeUnit.SECONDS));
        assertEquals(0, a.getLinks().length + c.getLinks().length);
    }

    @Test
    public void joiningThroughAStoppedServerFailsThroughTheCallbackAndBadArgumentsThrow() throws Exception
    {
        Client client = ClientTest.connect(server, clients, false, null);
        // The stopped server's URL is only used as the request URL for the join.
        WebSyncServer stopped = new WebSyncServer(0, 0, 1000);
        stopped.stop();
        Events failed = new Events();
        Events completed = new Events();
        JoinConferenceArgs args = new JoinConferenceArgs("/conference", conference());
        args.setRequestUrl(stopped.getUrl());
        args.setOnFailure(failed);
        args.setOnComplete(completed);
        ClientExtensions.joinConference(client, args);
        JoinConferenceFailureArgs failure = failed.next();
        assertEquals("/conference", failure.getChannel());
        assertTrue(failure.getException().getMessage(), failure.getException().getMessage().startsWith("Join failed"));
        // The complete callback also fires after the failure, and it reports that this was not a
        // rejoin.
        assertFalse(completed.<JoinConferenceCompleteArgs>next().getIsRejoin());

        // An empty channel and a null conference each make joinConference throw straight away
        // instead of going through the callbacks.
        for (JoinConferenceArgs bad : new JoinConferenceArgs[] { new JoinConferenceArgs("", conference()), new JoinConferenceArgs("/conference", null) })
        {
            try
            {
                ClientExtensions.joinConference(client, bad);
                fail();
            }
            catch (Exception e)
            {
                assertTrue(e.getMessage(), e.getMessage().endsWith("cannot be null."));
            }
        }
    }

    @Test
    public void aJoinRetriedFromTheFailureCallbackStillReportsItsOutcome() throws Exception
    {
        Client client = ClientTest.connect(server, clients, false, null);
        WebSyncServer stopped = new WebSyncServer(0, 0, 1000);
        stopped.stop();
        final Events failed = new Events();
        final AtomicBoolean retried = new AtomicBoolean();
        JoinConferenceArgs args = new JoinConferenceArgs("/conference", conference());
        args.setRequestUrl(stopped.getUrl());
        args.setOnFailure(new SingleAction<JoinConferenceFailureArgs>()
        {
            public void invoke(JoinConferenceFailureArgs e)
            {
                // Retry is requested only on the first failure, so the failure callback is
                // expected exactly twice.
                e.setRetry(!retried.getAndSet(true));
                failed.invoke(e);
            }
        });
        ClientExtensions.joinConference(client, args);
        // Two failures must arrive, showing that the retried join still reports its outcome.
        failed.<JoinConferenceFailureArgs>next();
        failed.<JoinConferenceFailureArgs>next();
    }
}
