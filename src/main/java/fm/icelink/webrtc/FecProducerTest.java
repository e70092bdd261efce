/*
 * Self-checking tests for FecProducer, run by runAll. Each test runs on a fresh instance, so
 * producer and generator state never carries over between tests. FrameGenerator supplies RTP
 * packets with 10-byte payloads. The tests feed those packets to the producer, check its FEC
 * availability flag, and verify the RTP and RED header fields of the result through verifyHeader.
 * Any failed check throws out of runAll.
 */
package fm.icelink.webrtc;

import fm.ArrayListExtensions;
import fm.icelink.RTPPacket;

import java.util.ArrayList;

/**
 * For testing the FEC producer.
 */
public class FecProducerTest
{
    private FecContext _fec_;
    private FecProducer _producer_;
    private FrameGenerator _generator_;

    /**
     * Throws a plain checked Exception through sneakyThrow so that no test needs a throws clause;
     * the RuntimeException return type only lets the call appear after throw.
     */
    private static void assertIsTrue(boolean value)
    {
        if (!value)
        {
            throw FecProducerTest.<RuntimeException>sneakyThrow(new Exception("Assertion failed."));
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        // T is inferred as RuntimeException at the call site and the cast is erased, so the
        // original checked exception is thrown unchanged.
        throw (T) thrown;
    }

    /**
     * Run all of the FecProducer tests.
     */
    public static void runAll()
    {

        new FecProducerTest().testOneFrameFec();
        new FecProducerTest().testTwoFrameFec();
        new FecProducerTest().testBuildRedPacket();
    }

    /**
     * Creates a new instance of the FecProducerTest class.
     */
    public FecProducerTest()
    {
        _fec_ = new FecContext();
        _producer_ = new FecProducer(_fec_);
        _generator_ = new FrameGenerator();
    }

    public void testBuildRedPacket()
    {
        // A one-packet frame: packet index 0 with a 10-byte payload.
        _generator_.newFrame(1);
        FecRtpPacket packet = _generator_.nextPacket(0, 10);

        // The payload length is the total length minus the RTP header length; 97 is the payload
        // type that the RED packet's header must carry.
        FecRedPacket red_packet = _producer_.buildRedPacket(packet.getData(), packet.getLength() - RTPPacket.getHeaderLength(), RTPPacket.getHeaderLength(), 97);

        // RED wrapping must add exactly one byte after the RTP header, so a packet of length L
        // becomes L + 1.
        assertIsTrue((packet.getLength() + 1) == red_packet.getLength());

        // The original sequence number and timestamp must be kept, the marker bit must be set, and
        // the original payload type must sit in the byte after the header.
        verifyHeader(FrameGenerator.getRtpSequenceNumber(packet.getData()), FrameGenerator.getRtpTimestamp(packet.getData()),
            97, FrameGenerator.getRtpPayloadType(packet.getData()), red_packet, true);

        // Payload byte j is expected to hold j, now found one byte further on because of the
        // inserted RED byte.
        for (int j = 0; j < 10; j++)
        {
            assertIsTrue(j == red_packet.getData()[RTPPacket.getHeaderLength() + 1 + j]);
        }
    }

    public void testOneFrameFec()
    {
        // Setup the FEC production parameters.
        FecProtectionParameters params;
        params = new FecProtectionParameters();
        // These are the same parameters as in testTwoFrameFec: rate 0x0F, no UEP, and at most
        // three FEC frames.
        params.setFecRate(0x0F);
        params.setUseUepProtection(false);
        params.setMaxFecFrames(3);

        ArrayList<FecRtpPacket> packets;
        packets = new ArrayList<FecRtpPacket>();

        _generator_.newFrame(4);

        _producer_.setFecParameters(params, 0);

        long rtp_timestamp = 0L;

        for (int i = 0; i < 4; i++)
        {
            FecRtpPacket packet;
            packet = _generator_.nextPacket(i, 10);

            packets.add(packet);

            // Every add must report success; a false return fails the test at that packet.
            assertIsTrue(_producer_.addRtpPacketAndGenerateFec(packet.getData(), packet.getLength(), RTPPacket.getHeaderLength()));

            // Keeps the last media packet's timestamp, which the FEC packet must carry.
            rtp_timestamp = FrameGenerator.getRtpTimestamp(packet.getData());
        }

        assertIsTrue(_producer_.getFecAvailable());

        int seq_num = _generator_.nextSeqNum();

        // 97 goes into the RTP header and 96 into the byte after it; seq_num is the generator's
        // next number after the four media packets.
        FecRedPacket fec_packet = _producer_.getFecPacket(97, 96, seq_num, RTPPacket.getHeaderLength());

        // Fetching the FEC packet must clear the availability flag.
        assertIsTrue(!_producer_.getFecAvailable());
        assertIsTrue(fec_packet != null);

        // Unlike the RED-wrapped media packet in testBuildRedPacket, the FEC packet must have its
        // marker bit clear.
        verifyHeader(seq_num, rtp_timestamp, 97, 96, fec_packet, false);

        while (ArrayListExtensions.getCount(packets) != 0)
        {
            ArrayListExtensions.removeAt(packets, 0);
        }
    }

    public void testTwoFrameFec()
    {
        // Setup the FEC production parameters.
        FecProtectionParameters params;
        params = new FecProtectionParameters();
        params.setFecRate(0x0F);
        params.setUseUepProtection(false);
        params.setMaxFecFrames(3);

        ArrayList<FecRtpPacket> packets;
        packets = new ArrayList<FecRtpPacket>();

        _producer_.setFecParameters(params, 0);

        long rtp_timestamp = 0L;

        for (int j = 0; j < 2; j++)
        {
            // Each pass starts a new two-packet frame. The indices i + j*2 run 0, 1, then 2, 3, so
            // the four packets stay distinct across both frames.
            _generator_.newFrame(2);

            for (int i = 0; i < 2; i++)
            {
                FecRtpPacket packet = _generator_.nextPacket((i + (j * 2)), 10);

                packets.add(packet);

                assertIsTrue(_producer_.addRtpPacketAndGenerateFec(packet.getData(), packet.getLength(), RTPPacket.getHeaderLength()));

                rtp_timestamp = FrameGenerator.getRtpTimestamp(packet.getData());
            }
        }

        // FEC must be available once both frames are added, and the packet must carry the second
        // frame's last timestamp.
        assertIsTrue(_producer_.getFecAvailable());

        int seq_num = _generator_.nextSeqNum();

        FecRedPacket fec_packet = _producer_.getFecPacket(97, 96, seq_num, RTPPacket.getHeaderLength());

        assertIsTrue(!_producer_.getFecAvailable());
        assertIsTrue(fec_packet != null);

        verifyHeader(seq_num, rtp_timestamp, 97, 96, fec_packet, false);

        while (ArrayListExtensions.getCount(packets) != 0)
        {
            ArrayListExtensions.removeAt(packets, 0);
        }
    }

    /**
     * The length check guarantees at least one byte after the RTP header, and that byte is
     * compared with fec_payload_type; mark chooses whether the marker bit must be set or clear.
     */
    private void verifyHeader(int seq_num, long rtp_timestamp, int payload_type, int fec_payload_type, FecRedPacket packet, boolean mark)
    {
        assertIsTrue(packet.getLength() > RTPPacket.getHeaderLength());
        assertIsTrue(packet.getData() != null);

        if (mark)
        {
            assertIsTrue(FrameGenerator.getRtpMarkerBit(packet.getData()));
        }
        else
        {
            assertIsTrue(!FrameGenerator.getRtpMarkerBit(packet.getData()));
        }

        assertIsTrue(payload_type == FrameGenerator.getRtpPayloadType(packet.getData()));
        assertIsTrue(seq_num == FrameGenerator.getRtpSequenceNumber(packet.getData()));
        assertIsTrue(rtp_timestamp == FrameGenerator.getRtpTimestamp(packet.getData()));
        assertIsTrue(fec_payload_type == packet.getData()[RTPPacket.getHeaderLength()]);
    }
}
