/*
 * Runs two ICESctpManagers over an in-process DTLS pair. The DTLS ends are placed straight into
 * the ICEComponent fields after their handshake, and only then are the managers built and opened.
 * Each manager's first action counts down initialized, and every delivered message is queued with
 * its stream id for assertArrives to compare against what was sent. The client's callback can drop
 * large application-data datagrams, which forces a retransmission. The second test gives a manager
 * no transport at all and feeds it an ABORT, checking that its second action runs.
 */
package fm.icelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fm.DoubleAction;
import fm.EmptyAction;
import fm.SingleAction;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/**
 * Two associations over a DTLS pair whose datagrams go straight across, unless the test drops
 * one on the way to the listening side.
 */
public class ICESctpManagerTest
{
    /**
     * How many large application-data datagrams are still to be dropped on the way to the server;
     * each drop uses one, and at zero or below everything passes.
     */
    private final AtomicInteger drop = new AtomicInteger();
    /**
     * Each entry is the message followed by its stream id, the order assertArrives reads them in.
     */
    private final BlockingQueue<Object[]> received = new LinkedBlockingQueue<Object[]>();
    /**
     * Two, one per manager; the test sends nothing until both managers have called their first
     * action.
     */
    private final CountDownLatch initialized = new CountDownLatch(2);

    private ICESctpManager manager(ICEComponent component)
    {
        // The second action is the one the abort test uses to detect failure; here it does
        // nothing.
        ICESctpManager manager = new ICESctpManager(component, 16, 16, 100L,
            new EmptyAction() { public void invoke() { initialized.countDown(); } },
            new EmptyAction() { public void invoke() { } });
        manager.setOnSCTPMessage(new DoubleAction<SCTPMessage, Integer>()
        {
            public void invoke(SCTPMessage message, Integer streamId) { received.add(new Object[] { message, streamId }); }
        });
        manager.open();
        return manager;
    }

    private static SendSCTPArgs message(int streamId, int length, long payloadType)
    {
        byte[] payload = new byte[length];
        for (int i = 0; i < length; i++)
        {
            payload[i] = (byte)(i * 7 + length);
        }
        SCTPMessage message = new SCTPMessage(payload);
        message.setPayloadType(payloadType);
        // The stream id given here is what getChannelIndex returns, and assertArrives compares it
        // with the id the receiver gets.
        return new SendSCTPArgs((Stream)null, streamId, message);
    }

    private void assertArrives(SendSCTPArgs sent) throws InterruptedException
    {
        // After 10 seconds poll returns null and next[0] throws, so a lost message fails the test
        // instead of hanging it.
        Object[] next = received.poll(10, TimeUnit.SECONDS);
        assertArrayEquals(sent.getMessage().getPayload(), ((SCTPMessage)next[0]).getPayload());
        assertEquals(sent.getMessage().getPayloadType(), ((SCTPMessage)next[0]).getPayloadType());
        assertEquals(sent.getChannelIndex(), next[1]);
    }

    @Test
    public void messagesArriveWholeInOrderAndLostPacketsAreSentAgain() throws Exception
    {
        Certificate clientCertificate = Certificate.generateCertificate(), serverCertificate = Certificate.generateCertificate();
        final DTLSClient client = new DTLSClient(clientCertificate, "sha-256", serverCertificate.toX509().getSha256FingerprintString());
        final DTLSServer server = new DTLSServer(serverCertificate, "sha-256", clientCertificate.toX509().getSha256FingerprintString());
        ICEComponent clientComponent = new ICEComponent(1), serverComponent = new ICEComponent(1);
        // Each component carries only its own end: the client component gets the DTLS client, the
        // server component the DTLS server.
        clientComponent.__dtlsClient = client;
        serverComponent.__dtlsServer = server;
        final CountDownLatch opened = new CountDownLatch(1);
        new Thread(new Runnable()
        {
            public void run()
            {
                server.open(new SingleAction<byte[]>() { public void invoke(byte[] data) { client.receive(data); } });
                opened.countDown();
            }
        }).start();
        // The client opens on the test thread while the server opens on its own thread; the latch
        // shows that the server's open has returned as well.
        assertTrue(client.open(new SingleAction<byte[]>()
        {
            public void invoke(byte[] data)
            {
                // Only application data (content type 23) big enough to carry DATA is dropped, so
                // the handshake and the acknowledgements are whole.
                if (data[0] != 23 || data.length < 200 || drop.getAndDecrement() <= 0)
                {
                    server.receive(data);
                }
            }
        }));
        assertTrue(opened.await(10, TimeUnit.SECONDS));

        ICESctpManager serverManager = manager(serverComponent);
        ICESctpManager clientManager = manager(clientComponent);
        // Only the client initiates; the server's manager answers the setup.
        clientManager.initiate();
        assertTrue(initialized.await(10, TimeUnit.SECONDS));

        // large is three maximum DATA chunks plus 100 bytes, so it must be split into four chunks
        // and joined again; after follows it on stream 2 and must arrive after it; the payload
        // types 51 and 53 must come through unchanged.
        SendSCTPArgs small = message(1, 20, 51), large = message(2, 3 * SCTPConstants._maxDataChunkSize + 100, 53), after = message(2, 5, 51);
        clientManager.sendData(small);
        assertArrives(small);
        clientManager.sendData(large);
        clientManager.sendData(after);
        assertArrives(large);
        assertArrives(after);
        // The reverse direction, over the same association.
        serverManager.sendData(small);
        assertArrives(small);

        // Exactly one datagram is dropped, the first large one carrying the 300-byte message, so
        // the message can only arrive through a retransmission.
        drop.set(1);
        SendSCTPArgs lost = message(3, 300, 51);
        long start = System.nanoTime();
        clientManager.sendData(lost);
        assertArrives(lost);
        // The elapsed time must be at least _rtoMin, scaled by 1000000 from milliseconds to
        // nanoseconds, which shows delivery waited for the retransmission timer.
        assertTrue(System.nanoTime() - start >= SCTPConstants._rtoMin * 1000000L);
        clientManager.close();
        serverManager.close();
    }

    @Test
    public void anAbortBeforeTheAssociationIsUpReportsFailure() throws Exception
    {
        final CountDownLatch failed = new CountDownLatch(1);
        // This component has no DTLS end and the manager is never opened; it only initiates.
        ICESctpManager manager = new ICESctpManager(new ICEComponent(1), 16, 16, 100L,
            new EmptyAction() { public void invoke() { } },
            new EmptyAction() { public void invoke() { failed.countDown(); } });
        manager.initiate();
        // An ABORT that arrives while the association is still being set up must run the failure
        // action within a second.
        manager.processIncomingSCTPPacket(new SCTPPacket(SCTPConstants._defaultSourcePort, SCTPConstants._defaultDestinationPort, 0,
            new SCTPChunk[] { new SCTPAbortChunk(true, new SCTPErrorCause[0]) }));
        assertTrue(failed.await(1, TimeUnit.SECONDS));
    }
}
