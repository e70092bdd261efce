/*
 * Checks that an RTP data channel message reaches only the peer's channel with the same label. Two
 * loopback conferences each get a DataChannelStream with channels "chat" and "other". Receive
 * queues are attached to the DataChannelInfo objects before the conferences are built; then
 * signalling is cross-wired and a links to b. After that, messages are sent each way and their
 * arrival args are inspected.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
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
 * Two Conferences on 127.0.0.1 with a DataChannelStream each (RTP data channels), channels "chat"
 * and "other" on both sides.
 */
public class DataChannelTest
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

    private Conference conference(DataChannelInfo[] channels)
    {
        // The channels array passed in becomes the full set of channels this conference's stream
        // carries.
        Conference conference = new Conference(new DataChannelStream(channels));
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

    /**
     * Registers a listener on the channel that puts every received message in a fresh queue and
     * returns that queue.
     */
    private static BlockingQueue<DataChannelReceiveArgs> received(DataChannelInfo channel)
    {
        final BlockingQueue<DataChannelReceiveArgs> received = new LinkedBlockingQueue<DataChannelReceiveArgs>();
        channel.setOnReceive(new SingleAction<DataChannelReceiveArgs>() { public void invoke(DataChannelReceiveArgs e) { received.add(e); } });
        return received;
    }

    @Test
    public void aTextReachesThePeersChannelOfTheSameLabel() throws Exception
    {
        // Each side has its own DataChannelInfo objects; only the labels match.
        DataChannelInfo chatA = new DataChannelInfo("chat"), otherA = new DataChannelInfo("other");
        DataChannelInfo chatB = new DataChannelInfo("chat"), otherB = new DataChannelInfo("other");
        // otherA gets no queue because this test never sends anything toward a's "other" channel.
        BlockingQueue<DataChannelReceiveArgs> atChatA = received(chatA), atChatB = received(chatB), atOtherB = received(otherB);
        Conference a = conference(new DataChannelInfo[] { chatA, otherA });
        Conference b = conference(new DataChannelInfo[] { chatB, otherB });
        signal(a, "a", b);
        signal(b, "b", a);
        a.link("b");
        assertTrue(linksUp.poll(20, TimeUnit.SECONDS) != null && linksUp.poll(20, TimeUnit.SECONDS) != null);

        // sendData returns a count; this test only requires it to be positive once the link is up.
        assertTrue(ConferenceExtensions.sendData(a, chatA, "héllo b", "b") > 0);
        DataChannelReceiveArgs atB = atChatB.poll(10, TimeUnit.SECONDS);
        assertNotNull(atB);
        // The text includes a non-ASCII character, so this also checks that the string arrives
        // intact.
        assertEquals("héllo b", atB.getData());
        // The receive args point at b's own channel object and conference, and the link names a as
        // the peer.
        assertSame(chatB, atB.getChannelInfo());
        assertSame(b, atB.getConference());
        assertEquals("a", atB.getLink().getPeerId());

        assertTrue(ConferenceExtensions.sendData(b, chatB, "hello a", "a") > 0);
        DataChannelReceiveArgs atA = atChatA.poll(10, TimeUnit.SECONDS);
        assertNotNull(atA);
        assertEquals("hello a", atA.getData());
        assertEquals("b", atA.getLink().getPeerId());

        // A message on "other" has to show up on b's "other" channel, and chat gets nothing for
        // 500 ms.
        assertTrue(ConferenceExtensions.sendData(a, otherA, "elsewhere", "b") > 0);
        assertEquals("elsewhere", atOtherB.poll(10, TimeUnit.SECONDS).getData());
        assertNull(atChatB.poll(500, TimeUnit.MILLISECONDS));

        // Sending to a peer id that has no link returns -1.
        assertEquals(-1, ConferenceExtensions.sendData(a, chatA, "nobody", "c"));
    }
}
