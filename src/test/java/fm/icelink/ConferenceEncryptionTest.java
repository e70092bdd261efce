package fm.icelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import fm.SingleAction;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Two Conferences at 127.0.0.1 with encrypted streams, their signalling passed by hand.
 */
public class ConferenceEncryptionTest
{
    private final List<Conference> conferences = new ArrayList<Conference>();
    /**
     * Filled from callback threads. A blocking queue lets next() wait with a timeout.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

    @After
    public void stop()
    {
        for (Conference conference : conferences)
        {
            conference.unlinkAll();
        }
    }

    private Conference conference(Stream stream)
    {
        Conference conference = new Conference(stream);
        conference.setVirtualAdapters(new VirtualAdapter[] { new VirtualAdapter("127.0.0.1") });
        conference.addOnLinkUp(new SingleAction<LinkUpArgs>() { public void invoke(LinkUpArgs e) { events.add(e); } });
        conference.addOnLinkReceiveRTP(new SingleAction<LinkReceiveRTPArgs>() { public void invoke(LinkReceiveRTPArgs e) { events.add(e); } });
        conference.addOnLinkReceiveSCTP(new SingleAction<LinkReceiveSCTPArgs>() { public void invoke(LinkReceiveSCTPArgs e) { events.add(e); } });
        conference.setTimeout(15000);
        conferences.add(conference);
        return conference;
    }

    private Conference[] link(Stream a, Stream b) throws Exception
    {
        final Conference[] c = new Conference[] { conference(a), conference(b) };
        for (int i = 0; i < 2; i++)
        {
            // c[1 - i] is the opposite side. fromId is the id the receiver knows the sender by,
            // matching the peer id passed to link().
            final Conference to = c[1 - i];
            final String fromId = i == 0 ? "a" : "b";
            c[i].addOnLinkOfferAnswer(new SingleAction<LinkOfferAnswerArgs>() { public void invoke(LinkOfferAnswerArgs e) { to.receiveOfferAnswer(e.getOfferAnswer(), fromId); } });
            c[i].addOnLinkCandidate(new SingleAction<LinkCandidateArgs>() { public void invoke(LinkCandidateArgs e) { to.receiveCandidate(e.getCandidate(), fromId); } });
        }
        c[0].link("b");
        next(LinkUpArgs.class);
        next(LinkUpArgs.class);
        return c;
    }

    @SuppressWarnings("unchecked")
    private <T> T next(Class<T> type) throws Exception
    {
        Object event;
        do
        {
            // Each wait is limited to 20 seconds, and a missing event fails with its type name.
            event = events.poll(20, TimeUnit.SECONDS);
            assertNotNull("no " + type.getSimpleName(), event);
        }
        while (!type.isInstance(event));
        return (T)event;
    }

    private static Stream audio(boolean dtls)
    {
        Stream stream = Stream.createRtpStream(StreamType.Audio, new StreamFormat(111, "opus", 48000, "2"), EncryptionMode.Default);
        // The flag selects whether DTLS is offered, and the test runs both settings.
        stream.setOfferDtls(dtls);
        return stream;
    }

    @Test
    public void rtpArrivesDecryptedWithDtlsSrtpAndWithSdesSrtp() throws Exception
    {
        for (boolean dtls : new boolean[] { true, false })
        {
            Conference[] c = link(audio(dtls), audio(dtls));
            Stream stream = c[0].getStreams()[0];
            RTPPacket rtp = new RTPPacket(new byte[] { 1, 2, 3, 4 });
            rtp.setPayloadType((byte)111);
            rtp.setTimestamp(960);
            // The test expects the return value to equal the 4 payload bytes.
            assertEquals(4, c[0].sendRTP(stream, stream.getFormats()[0], rtp, "b"));
            assertArrayEquals(new byte[] { 1, 2, 3, 4 }, next(LinkReceiveRTPArgs.class).getPacket().getPayload());
            // Unlinks this pair and forgets it, so the next iteration starts with fresh
            // conferences and @After finds nothing left from the first round.
            stop();
            conferences.clear();
        }
    }

    @Test
    public void sctpMessagesArriveWholeAndInOrder() throws Exception
    {
        Conference[] c = link(Stream.createSctpStream(), Stream.createSctpStream());
        byte[] large = new byte[5000];
        for (int i = 0; i < large.length; i++)
        {
            large[i] = (byte)i;
        }
        // The 5000-byte message must reach the receiver whole, with its payload type and channel
        // index 3 intact.
        SCTPMessage first = new SCTPMessage(large);
        first.setPayloadType(53);
        c[0].sendSCTP(new SendSCTPArgs(c[0].getStreams()[0], 3, first), "b");
        c[0].sendSCTP(new SendSCTPArgs(c[0].getStreams()[0], 3, new SCTPMessage("after".getBytes())), "b");
        LinkReceiveSCTPArgs received = next(LinkReceiveSCTPArgs.class);
        assertArrayEquals(large, received.getMessage().getPayload());
        assertEquals(53, received.getMessage().getPayloadType());
        assertEquals(3, received.getChannelIndex());
        // The short message sent afterwards on the same channel is expected only after the large
        // one.
        assertArrayEquals("after".getBytes(), next(LinkReceiveSCTPArgs.class).getMessage().getPayload());
    }
}
