/*
 * Checks that a ReliableDataStream link between two loopback conferences carries a string, a byte
 * array and an empty string to the other peer, in the order they were sent. Each conference has
 * one channel; only the receiving side listens. Signalling is cross-wired both ways before a links
 * to b.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import fm.SingleAction;
import fm.icelink.Candidate;
import fm.icelink.Conference;
import fm.icelink.LinkCandidateArgs;
import fm.icelink.LinkOfferAnswerArgs;
import fm.icelink.LinkUpArgs;
import fm.icelink.OfferAnswer;
import fm.icelink.VirtualAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Two Conferences on 127.0.0.1 with a ReliableDataStream each (SCTP over DTLS), one channel.
 */
public class ReliableDataChannelTest
{
    private final List<Conference> conferences = new ArrayList<Conference>();
    /**
     * Both conferences add to this queue, so two polls wait for both ends of the link.
     */
    private final BlockingQueue<Object> linksUp = new LinkedBlockingQueue<Object>();

    @After
    public void stop()
    {
        for (Conference conference : conferences)
        {
            conference.unlinkAll();
        }
    }

    private Conference conference(ReliableDataChannel channel)
    {
        // The single channel passed in is the only one this conference's stream carries.
        Conference conference = new Conference(new ReliableDataStream(channel));
        conference.setVirtualAdapters(new VirtualAdapter[] { new VirtualAdapter("127.0.0.1") });
        conference.addOnLinkUp(new SingleAction<LinkUpArgs>() { public void invoke(LinkUpArgs e) { linksUp.add(e); } });
        conferences.add(conference);
        return conference;
    }

    private static void signal(final Conference from, final String fromId, final Conference to)
    {
        // Offers, answers and candidates go through a JSON round trip and are labelled with fromId
        // for the receiver.
        from.addOnLinkOfferAnswer(new SingleAction<LinkOfferAnswerArgs>() { public void invoke(LinkOfferAnswerArgs e) { to.receiveOfferAnswer(OfferAnswer.fromJson(OfferAnswer.toJson(e.getOfferAnswer())), fromId); } });
        from.addOnLinkCandidate(new SingleAction<LinkCandidateArgs>() { public void invoke(LinkCandidateArgs e) { to.receiveCandidate(Candidate.fromJson(Candidate.toJson(e.getCandidate())), fromId); } });
    }

    @Test
    public void aStringAndBytesReachTheOtherPeer() throws Exception
    {
        // The two sides build matching channels with the same label and protocol.
        ReliableDataChannel sending = new ReliableDataChannel(false, "chat", "text");
        ReliableDataChannel receiving = new ReliableDataChannel(false, "chat", "text");
        final BlockingQueue<ReliableDataReceiveArgs> received = new LinkedBlockingQueue<ReliableDataReceiveArgs>();
        // The callback lives on b's channel, so every message that reaches b lands in this queue.
        receiving.setOnReceive(new SingleAction<ReliableDataReceiveArgs>() { public void invoke(ReliableDataReceiveArgs e) { received.add(e); } });
        Conference a = conference(sending);
        Conference b = conference(receiving);
        signal(a, "a", b);
        signal(b, "b", a);
        a.link("b");
        assertTrue(linksUp.poll(20, TimeUnit.SECONDS) != null && linksUp.poll(20, TimeUnit.SECONDS) != null);

        // Each send returns true once the link is up. The order of the three sends matters,
        // because the polls below expect the messages back in that order.
        assertTrue(ConferenceExtensions.sendReliableString(a, sending, "héllo", "b"));
        assertTrue(ConferenceExtensions.sendReliableBytes(a, sending, new byte[] { 1, 2, 3 }, "b"));
        // An empty string is still sent, and it must arrive as an empty string.
        assertTrue(ConferenceExtensions.sendReliableString(a, sending, "", "b"));

        ReliableDataReceiveArgs text = received.poll(10, TimeUnit.SECONDS);
        assertNotNull(text);
        assertEquals("héllo", text.getDataString());
        // The link on the receive args names a as the sender.
        assertEquals("a", text.getLink().getPeerId());
        ReliableDataReceiveArgs bytes = received.poll(10, TimeUnit.SECONDS);
        assertArrayEquals(new byte[] { 1, 2, 3 }, bytes.getDataBytes());
        assertEquals("", received.poll(10, TimeUnit.SECONDS).getDataString());
    }
}
