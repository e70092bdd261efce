/*
 * Exercises the FEC classes in two ways. It repeats the check suites for the context, producer and
 * receiver. It also runs one end-to-end case: FecProducer builds RED-wrapped ULPFEC packets for a
 * three-packet frame, and FecReceiver rebuilds the one media packet that never arrived.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fm.SingleAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class FecTest
{
    @Test
    public void theFirstCommitFecChecksPass()
    {
        // their inputs are random, so a few rounds
        for (int i = 0; i < 20; i++)
        {
            // The three suites run in this order in every round.
            FecContextTest.runAll();
            FecProducerTest.runAll();
            FecReceiverTest.runAll();
        }
    }

    @Test
    public void aLostMediaPacketIsRecoveredFromRedUlpfec()
    {
        FecProducer producer = new FecProducer(new FecContext());
        FecProtectionParameters parameters = new FecProtectionParameters();
        parameters.setFecRate(255);
        parameters.setMaxFecFrames(1);
        // The protection parameters are set before any media packet reaches the producer.
        producer.setFecParameters(parameters, 0);

        final List<byte[]> delivered = new ArrayList<byte[]>();
        FecReceiver receiver = new FecReceiver(new SingleAction<FecRawPacket>()
        {
            public void invoke(FecRawPacket packet)
            {
                delivered.add(Arrays.copyOf(packet.getData(), packet.getLength()));
            }
        });

        // one frame of three packets of different lengths; the middle one is lost
        FrameGenerator generator = new FrameGenerator();
        // A frame of three packets; the packets differ in length, so the rebuilt packet's length
        // is checked as well as its bytes.
        generator.newFrame(3);
        FecRtpPacket[] media = new FecRtpPacket[3];
        for (int i = 0; i < 3; i++)
        {
            media[i] = generator.nextPacket(i * 40, 20 + 30 * i);
            // All three packets go into the producer, including the one that will be dropped, so
            // the FEC covers it.
            assertTrue(producer.addRtpPacketAndGenerateFec(media[i].getData(), media[i].getLength() - 12, 12));
            // Packet 1 is never handed to the receiver, which leaves it for recovery.
            if (i != 1)
            {
                FecRedPacket red = producer.buildRedPacket(media[i].getData(), media[i].getLength() - 12, 12, 97);
                assertTrue(receiver.addReceivedRedPacket(12, FrameGenerator.getRtpSequenceNumber(red.getData()), red.getData(), red.getLength(), 96));
            }
        }
        // Drains every FEC packet the producer has. Each one is given the sequence number that
        // follows the media packets.
        while (producer.getFecAvailable())
        {
            FecRedPacket fec = producer.getFecPacket(97, 96, generator.nextSeqNum(), 12);
            assertTrue(receiver.addReceivedRedPacket(12, FrameGenerator.getRtpSequenceNumber(fec.getData()), fec.getData(), fec.getLength(), 96));
        }
        // Recovery happens in this call, after the media and the FEC have both been received.
        assertTrue(receiver.processReceivedFec());

        // The two received packets come out first, in order, and the recovered packet 1 comes out
        // last.
        assertEquals(3, delivered.size());
        assertArrayEquals(Arrays.copyOf(media[0].getData(), media[0].getLength()), delivered.get(0));
        assertArrayEquals(Arrays.copyOf(media[2].getData(), media[2].getLength()), delivered.get(1));
        assertArrayEquals(Arrays.copyOf(media[1].getData(), media[1].getLength()), delivered.get(2));
        assertEquals(1, receiver.getNumRecoveredPackets());
    }
}
