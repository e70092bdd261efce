package fm.icelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fm.SingleAction;
import fm.SingleFunction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Two Conferences on the in-process network at 127.0.0.1, their signalling passed by hand.
 */
public class ConferenceTest
{
    private Server server;
    private final List<Conference> conferences = new ArrayList<Conference>();
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();
    /**
     * Candidate callbacks arrive on other threads, hence the synchronized list. Each entry is the
     * sender id, a space, then the SDP candidate attribute.
     */
    private final List<String> candidates = Collections.synchronizedList(new ArrayList<String>());
    /**
     * While non-null, offers and answers are parked here instead of delivered. It is volatile
     * because callback threads read it.
     */
    private volatile List<Runnable> heldOffers;

    @After
    public void stop()
    {
        for (Conference conference : conferences)
        {
            conference.unlinkAll();
        }
        if (server != null)
        {
            server.stop();
        }
    }

    private Conference conference()
    {
        Conference conference = new Conference(Stream.createRtpStream(StreamType.Audio, new StreamFormat(111, "opus", 48000, "2"), EncryptionMode.Null));
        conference.setVirtualAdapters(new VirtualAdapter[] { new VirtualAdapter("127.0.0.1") });
        conference.addOnLinkUp(new SingleAction<LinkUpArgs>() { public void invoke(LinkUpArgs e) { events.add(e); } });
        conference.addOnLinkDown(new SingleAction<LinkDownArgs>() { public void invoke(LinkDownArgs e) { events.add(e); } });
        conference.addOnLinkReceiveRTP(new SingleAction<LinkReceiveRTPArgs>() { public void invoke(LinkReceiveRTPArgs e) { events.add(e); } });
        conference.addOnLinkReceiveRTCP(new SingleAction<LinkReceiveRTCPArgs>() { public void invoke(LinkReceiveRTCPArgs e) { events.add(e); } });
        conference.setTimeout(8000);
        conferences.add(conference);
        return conference;
    }

    /**
     * Hands the offers, answers and candidates of one side to the other, under the sender's id.
     */
    private void signal(final Conference from, final String fromId, final Conference to)
    {
        from.addOnLinkOfferAnswer(new SingleAction<LinkOfferAnswerArgs>() { public void invoke(final LinkOfferAnswerArgs e)
        {
            // The JSON round trip makes every delivery pass through toJson and fromJson, so a
            // field those methods lose would break the link.
            Runnable delivery = new Runnable() { public void run() { to.receiveOfferAnswer(OfferAnswer.fromJson(OfferAnswer.toJson(e.getOfferAnswer())), fromId); } };
            if (heldOffers != null)
            {
                heldOffers.add(delivery);
            }
            else
            {
                delivery.run();
            }
        } });
        from.addOnLinkCandidate(new SingleAction<LinkCandidateArgs>() { public void invoke(LinkCandidateArgs e)
        {
            candidates.add(fromId + " " + e.getCandidate().getSdpCandidateAttribute());
            to.receiveCandidate(Candidate.fromJson(Candidate.toJson(e.getCandidate())), fromId);
        } });
    }

    private Conference[] pair()
    {
        Conference a = conference();
        Conference b = conference();
        signal(a, "a", b);
        // Each side signals the other under its own id, so a links to "b" and b sees its peer as
        // "a".
        signal(b, "b", a);
        return new Conference[] { a, b };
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

    @Test
    public void linkComesUpOnBothSidesAndUnlinkTakesBothDown() throws Exception
    {
        Conference[] c = pair();
        c[0].link("b");
        // Both LinkUp events come from the one queue in either order.
        assertBothPeers(next(LinkUpArgs.class), next(LinkUpArgs.class));
        assertTrue(c[0].isLinked("b") && c[1].isLinked("a"));

        c[0].unlink("b");
        assertBothPeers(next(LinkDownArgs.class), next(LinkDownArgs.class));
        assertFalse(c[0].isLinked("b") || c[1].isLinked("a"));
    }

    /**
     * Concatenates the two peer ids. The pair is valid when there is one event from each side, in
     * either order: "ab" or "ba".
     */
    private static void assertBothPeers(BaseLinkArgs first, BaseLinkArgs second)
    {
        String peers = first.getLink().getPeerId() + second.getLink().getPeerId();
        assertTrue(peers, peers.equals("ab") || peers.equals("ba"));
    }

    @Test
    public void rtpAndRtcpSentByOnePeerArriveAtTheOther() throws Exception
    {
        Conference[] c = pair();
        c[0].link("b");
        next(LinkUpArgs.class);
        next(LinkUpArgs.class);

        Stream stream = c[0].getStreams()[0];
        RTPPacket rtp = new RTPPacket(new byte[] { 1, 2, 3, 4 });
        rtp.setPayloadType((byte)111);
        rtp.setTimestamp(48000000);
        // The test expects the return value to equal the 4 payload bytes.
        assertEquals(4, c[0].sendRTP(stream, stream.getFormats()[0], rtp, "b"));
        LinkReceiveRTPArgs received = next(LinkReceiveRTPArgs.class);
        assertEquals("a", received.getLink().getPeerId());
        assertArrayEquals(new byte[] { 1, 2, 3, 4 }, received.getPacket().getPayload());
        assertEquals(48000000, received.getPacket().getTimestamp());
        assertEquals("opus", received.getStreamFormat().getEncodingName());

        // the sender's report carries the stream's RTP timestamp
        c[0].sendRTCP(stream, new RTCPPacket[] { new RTCPPliPacket(1234) }, "b");
        // Sending a PLI from a is expected to deliver a sender report first at b. Only the first
        // packet of the first RTCP event is checked.
        RTCPPacket report = next(LinkReceiveRTCPArgs.class).getPackets()[0];
        assertTrue(report instanceof RTCPSrPacket);
        // Offset 16 of a sender report is its RTP timestamp field, after the 4-byte header, 4-byte
        // SSRC and 8-byte NTP time. It is read as a 32-bit network-order value.
        long rtpTimestamp = fm.BitAssistant.toLongFromIntegerNetwork(report.getBytes(), 16);
        // 48000 ticks per second times 20 is 960000, so the report's timestamp must fall between
        // 48000000 and 48960000.
        assertTrue(Long.toString(rtpTimestamp), rtpTimestamp >= 48000000 && rtpTimestamp < 48000000 + 48000 * 20);

        c[1].sendRTCP(c[1].getStreams()[0], new RTCPPacket[] { new RTCPPliPacket(1234) }, "a");
        boolean pli = false;
        // An RTCP event can hold several packets, so the loop scans every packet of each event
        // until it finds the PLI. Every event seen along the way must come from peer b.
        while (!pli)
        {
            LinkReceiveRTCPArgs rtcp = next(LinkReceiveRTCPArgs.class);
            assertEquals("b", rtcp.getLink().getPeerId());
            for (RTCPPacket packet : rtcp.getPackets())
            {
                pli |= packet instanceof RTCPPliPacket;
            }
        }
    }

    @Test
    public void linkReturnsWhenItsOnlyRtpPortIsTaken() throws Exception
    {
        java.net.DatagramSocket taken = new java.net.DatagramSocket(0);
        // Ports are drawn until an even one turns up, which then serves as both the RTP minimum
        // and maximum.
        while (taken.getLocalPort() % 2 == 1)
        {
            taken.close();
            taken = new java.net.DatagramSocket(0);
        }
        final Conference c = new Conference(Stream.createRtpStream(StreamType.Audio, new StreamFormat(111, "opus", 48000, "2"), EncryptionMode.Null));
        c.setCandidateMode(CandidateMode.Early);
        c.setRtpPortMin(taken.getLocalPort());
        c.setRtpPortMax(taken.getLocalPort());
        // link() runs on a daemon thread that is joined for at most 10 seconds, so a link() that
        // never returned fails the test instead of hanging it.
        Thread link = new Thread(new Runnable() { public void run() { c.link("nobody"); } });
        link.setDaemon(true);
        link.start();
        link.join(10000);
        taken.close();
        assertFalse("link() never returns", link.isAlive());
        c.unlinkAll();
    }

    @Test
    public void serverReflexiveCandidateIsGatheredAndLinkComesUpThroughTurnRelay() throws Exception
    {
        server = new Server();
        server.setVirtualAdapter(new VirtualAdapter("127.0.0.1"));
        server.enableRelay(new SingleFunction<RelayAuthenticateArgs, RelayAuthenticateResult>()
        {
            public RelayAuthenticateResult invoke(RelayAuthenticateArgs args)
            {
                // Only the username alice gets a password; any other username gets null.
                return "alice".equals(args.getUsername()) ? new RelayAuthenticateResult("secret") : null;
            }
        });
        // Port 0 binds an ephemeral port, which is read back with getLocalPort() to build each
        // conference's server address.
        server.start("127.0.0.1", 0);
        Conference[] c = pair();
        for (Conference conference : c)
        {
            conference.setServerAddress("127.0.0.1:" + server.getLocalPort());
        }
        c[0].setRelayUsername("alice");
        c[0].setRelayPassword("secret");
        // a suppresses both private and public candidates, leaving only relayed ones. b suppresses
        // only private ones, so it can still send server reflexive candidates.
        c[0].setSuppressPrivateCandidates(true);
        c[0].setSuppressPublicCandidates(true);
        c[1].setSuppressPrivateCandidates(true);

        c[0].link("b");
        next(LinkUpArgs.class);
        next(LinkUpArgs.class);
        // Entries look like "b a=candidate:... typ srflx ...". These patterns check that b sent a
        // server reflexive candidate and a sent a relay one.
        assertTrue(candidates.toString(), candidates.toString().matches(".*b a=candidate:.* typ srflx .*"));
        assertTrue(candidates.toString(), candidates.toString().matches(".*a a=candidate:.* typ relay .*"));
        assertTrue(c[0].getLink("b").getIsRelayed());
    }

    @Test
    public void badOfferRoleConflictAndSilentPeerEndTheLink() throws Exception
    {
        Conference[] c = pair();
        OfferAnswer bad = new OfferAnswer();
        bad.setIsOffer(true);
        bad.setTieBreaker("1");
        bad.setSdpMessage("v=0\r\nnot sdp\r\n");
        // The offer comes from an id no conference has linked to. Its unparsable SDP ends a link
        // to "x" with an exception.
        c[1].receiveOfferAnswer(bad, "x");
        LinkDownArgs down = next(LinkDownArgs.class);
        assertEquals("x", down.getLink().getPeerId());
        assertNotNull(down.getException());

        // Both link at once: the offers cross, the side with the lower tie-breaker switches to
        // answering and the link still comes up.
        heldOffers = new ArrayList<Runnable>();
        // With heldOffers set, both offers are parked, so each side starts as offerer before it
        // sees the other's offer.
        c[0].link("b");
        c[1].link("a");
        // The list is taken and the field cleared before delivery, so answers produced while
        // running the held offers are delivered directly.
        List<Runnable> offers = heldOffers;
        heldOffers = null;
        for (Runnable offer : offers)
        {
            offer.run();
        }
        // The switch shows up as a LinkDown flagged as switching roles, after which both sides
        // still come up.
        assertTrue(next(LinkDownArgs.class).getIsSwitchingRoles());
        assertBothPeers(next(LinkUpArgs.class), next(LinkUpArgs.class));

        // Made without signal(), so its offer reaches no one and the link can only time out after
        // 1000.
        Conference silent = conference();
        silent.setTimeout(1000);
        silent.link("nobody");
        down = next(LinkDownArgs.class);
        assertEquals("nobody", down.getLink().getPeerId());
        assertTrue(down.getTimedOut());
    }
}
