/*
 * Exercises FecReceiver end to end. FrameGenerator builds media frames and FecContext.generate
 * produces FEC packets over them. Each media or FEC packet is wrapped as a RED packet, given to
 * addReceivedRedPacket, and then processReceivedFec is called. Every packet the receiver hands
 * back, whether passed-through media or recovered media, reaches _callbackPackets through the
 * constructor callback. After each processing step, verifyReconstructedMediaPacket checks how many
 * packets came back and what they hold, then empties the list. The receiver, generator and
 * callback list are instance state, which is why runAll uses a new instance for each test.
 */
package fm.icelink.webrtc;

import fm.ArrayListExtensions;
import fm.BitAssistant;
import fm.SingleAction;
import fm.icelink.RTPPacket;

import java.util.ArrayList;

public class FecReceiverTest
{
	/**
	 * Throws a checked Exception when the condition is false and rethrows it through sneakyThrow,
	 * so callers need no throws clause.
	 */
	private static void assertIsTrue(boolean condition)
	{
		try
		{
			if (!condition)
			{
				throw new Exception("Assertion failed.");
			}
		}
		catch (Throwable thrown)
		{
			// sneakyThrow never returns normally; the throw only tells the compiler that this path
			// ends here.
			throw sneakyThrow(thrown);
		}
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// The cast to T is erased at run time, so it cannot fail and the original throwable is
		// thrown unchanged.
		throw (T)thrown;
	}

	////////////////////////////////////////////
	//  Fields
	////////////////////////////////////////////

	private ArrayList _callbackPackets = new ArrayList();
	private FecContext _fec_ = new FecContext();
	/**
	 * The receiver reports each packet it emits through this action, so passed-through media and
	 * recovered media both land in _callbackPackets in the order they were emitted.
	 */
	private FecReceiver _receiver_fec_ = new FecReceiver(new SingleAction<FecRawPacket>()
	{
		public void invoke(FecRawPacket packet)
		{
			rtpDataCallback(packet);
		}
	});
	/**
	 * Holds the frame state that newFrame sets up and nextPacket consumes, and also builds the RED
	 * wrappers for media and FEC packets.
	 */
	private FrameGenerator _generator_ = new FrameGenerator();

	////////////////////////////////////////////
	//  Helper functions
	////////////////////////////////////////////

	private void buildAndAddRedFecPacket(FecRawPacket fecPacket)
	{
		FecRtpPacket fecRedPacket = _generator_.buildFecRedPacket(fecPacket);
		// The sequence number is read back from the wrapped packet's bytes, and the add must
		// return true or the test fails.
		assertIsTrue(_receiver_fec_.addReceivedRedPacket(fecRedPacket.getRtpHeaderLength(), FrameGenerator.getRtpSequenceNumber(fecRedPacket.getData()), fecRedPacket.getData(), fecRedPacket.getLength(), 96 /* RED */));
	}

	private void buildAndAddRedMediaPacket(FecRtpPacket mediaPacket)
	{
		// Same path as for FEC packets, except that the RED payload carries a media packet.
		FecRtpPacket mediaRedPacket = _generator_.buildMediaRedPacket(mediaPacket);
		assertIsTrue(_receiver_fec_.addReceivedRedPacket(mediaRedPacket.getRtpHeaderLength(), FrameGenerator.getRtpSequenceNumber(mediaRedPacket.getData()), mediaRedPacket.getData(), mediaRedPacket.getLength(), 96 /* RED */));
	}

	/**
	 * Removes entries from the head until the list is empty; the packets are only dropped from
	 * this list.
	 */
	private void deletePackets(ArrayList packetList)
	{
		while (fm.ArrayListExtensions.getCount(packetList) != 0)
		{
			fm.ArrayListExtensions.removeAt(packetList, 0);
		}
	}

	private void generateFEC(ArrayList mediaPacketList, ArrayList fecPacketList, int numFecPackets)
	{
		// Integer division gives these factors: one FEC over 2 media is 255/2 = 127, two over 2 is
		// 255, and one over 48 is 5. An empty media list would throw ArithmeticException.
		int protectionFactor = (255 * numFecPackets / fm.ArrayListExtensions.getCount(mediaPacketList));  // note, integer trunc
		// Requires generate to succeed and to yield exactly the requested number of FEC packets;
		// every caller of this helper gets the same 0, false and Bursty arguments.
		assertIsTrue(_fec_.generate(mediaPacketList, protectionFactor, 0, false, FecMaskType.Bursty, fecPacketList));
		assertIsTrue(numFecPackets == fm.ArrayListExtensions.getCount(fecPacketList));
	}

	////////////////////////////////////////////
	//  Frame generation support
	////////////////////////////////////////////

	private void generateFrame(int numPackets, int startSeqNum, ArrayList packetList, ArrayList mediaPacketList)
	{
		// newFrame must come before the nextPacket calls for that frame.
		_generator_.newFrame(numPackets);
		for (int i = 0; i < numPackets; i++)
		{
			// Sequence numbers run upward from startSeqNum, and each packet is the RTP header
			// length plus 10 bytes long.
			packetList.add(_generator_.nextPacket(startSeqNum + i, RTPPacket.getHeaderLength() + 10));
			// The packet just appended to packetList is added to mediaPacketList too, so both
			// lists hold the same objects.
			mediaPacketList.add(fm.ArrayListExtensions.getItem(packetList).get(fm.ArrayListExtensions.getCount(packetList) - 1));
		}
	}

	////////////////////////////////////////////
	//  RTP callback
	////////////////////////////////////////////

	final void rtpDataCallback(FecRawPacket recoveredFecRawPacket)
	{
		// Called by the receiver; arrival order is kept so the checks can index into it.
		_callbackPackets.add(recoveredFecRawPacket);
	}

	////////////////////////////////////////////
	//  Tests
	////////////////////////////////////////////

	public static void runAll()
	{
		// A fresh instance for each test means no receiver history, counters or pending callbacks
		// carry over from one test to the next.
		FecReceiverTest e = new FecReceiverTest();
		e.testTwoMediaOneFec();

		e = new FecReceiverTest();
		e.testTwoMediaTwoFec();

		e = new FecReceiverTest();
		e.testTwoFramesOneFec();

		e = new FecReceiverTest();
		e.testOneCompleteOneUnrecoverableFrame();

		e = new FecReceiverTest();
		e.testMaxFramesOneFec();

		e = new FecReceiverTest();
		e.testTooManyFrames();

		e = new FecReceiverTest();
		e.testPacketNotDroppedTooEarly();

		e = new FecReceiverTest();
		e.testPacketDroppedWhenTooOld();

		e = new FecReceiverTest();
		e.testOldFecPacketDropped();
	}

	/**
	 * Builds 48 single-packet frames with sequence numbers 0 to 47, protected by one FEC packet
	 * (factor 255*1/48 = 5). Media packets 1 to 47 pass through one at a time, then the FEC packet
	 * alone restores packet 0.
	 */
	public void testMaxFramesOneFec()
	{
		int i;

		// Create 48 single packet frames
		ArrayList mediaPacketList = new ArrayList();
		ArrayList fullMediaPacketList = new ArrayList();
		for (i = 0; i < 48; i++)
		{
			generateFrame(1, i, mediaPacketList, fullMediaPacketList);
		}

		ArrayList fecPackets = new ArrayList();
		generateFEC(fullMediaPacketList, fecPackets, 1);

		// Receive all media packets except the first
		for (i = 1; i != fm.ArrayListExtensions.getCount(mediaPacketList); i++)
		{
			buildAndAddRedMediaPacket((FecRtpPacket)fm.ArrayListExtensions.getItem(mediaPacketList).get(i));
			assertIsTrue(_receiver_fec_.processReceivedFec());
			verifyReconstructedMediaPacket((FecRtpPacket)fm.ArrayListExtensions.getItem(mediaPacketList).get(i), 1);
		}

		// Receive the FEC packet, recovering the missing first media packet
		buildAndAddRedFecPacket((FecRawPacket)fm.ArrayListExtensions.getItem(fecPackets).get(0));
		assertIsTrue(_receiver_fec_.processReceivedFec());
		verifyReconstructedMediaPacket((FecRtpPacket)fm.ArrayListExtensions.getItem(mediaPacketList).get(0), 1);

		deletePackets(fullMediaPacketList);
	}

	/**
	 * Builds 49 two-packet frames, all reusing sequence numbers 0 and 1, and gives each one FEC
	 * packet that arrives alone. With both media packets missing nothing can be recovered, so no
	 * callbacks occur.
	 */
	public void testOldFecPacketDropped()
	{
		int i, j;

		// Create and cache FEC packets for 49 2 packet frames
		ArrayList fullMediaPacketList = new ArrayList();
		ArrayList fullMediaPacketList2 = new ArrayList();
		for (i = 0; i < 49; i++)
		{
			ArrayList mediaPacketList = new ArrayList();
			ArrayList mediaPacketList2 = new ArrayList();
			ArrayList fecPackets = new ArrayList();

			generateFrame(2, 0, mediaPacketList, mediaPacketList2);

			generateFEC(mediaPacketList2, fecPackets, 1);

			for (j = 0; j != fm.ArrayListExtensions.getCount(fecPackets); j++)
			{
				buildAndAddRedFecPacket((FecRawPacket)fm.ArrayListExtensions.getItem(fecPackets).get(j));
				assertIsTrue(_receiver_fec_.processReceivedFec());
				verifyReconstructedMediaPacket(null, 0);
			}

			fm.ArrayListExtensions.addRange(fullMediaPacketList2, mediaPacketList2);
			fm.ArrayListExtensions.addRange(fullMediaPacketList, mediaPacketList);
		}

		// Receive a media packet for the first frame
		buildAndAddRedMediaPacket((FecRtpPacket)fm.ArrayListExtensions.getItem(fullMediaPacketList).get(0));
		// When the first frame's first media packet finally arrives, only that packet comes back;
		// none of the 49 stored FEC packets yields a recovery.
		assertIsTrue(_receiver_fec_.processReceivedFec());
		verifyReconstructedMediaPacket(null, 1);


		deletePackets(fullMediaPacketList2);
	}

	/**
	 * A one-packet frame (sequence 0) and a two-packet frame (sequences 1 and 2) share one FEC
	 * packet (factor 255/3 = 85) that is never delivered. Packets 0 and 1 pass through with
	 * exactly one callback each, and packet 2 never appears.
	 */
	public void testOneCompleteOneUnrecoverableFrame()
	{
		ArrayList mediaPacketList = new ArrayList();
		ArrayList fullMediaPacketList = new ArrayList();

		generateFrame(1, 0, mediaPacketList, fullMediaPacketList);
		generateFrame(2, 1, mediaPacketList, fullMediaPacketList);

		ArrayList fecPackets = new ArrayList();
		generateFEC(fullMediaPacketList, fecPackets, 1);

		buildAndAddRedMediaPacket((FecRtpPacket)fm.ArrayListExtensions.getItem(mediaPacketList).get(0));
		assertIsTrue(_receiver_fec_.processReceivedFec());
		verifyReconstructedMediaPacket((FecRtpPacket)fm.ArrayListExtensions.getItem(mediaPacketList).get(0), 1);

		buildAndAddRedMediaPacket((FecRtpPacket)fm.ArrayListExtensions.getItem(mediaPacketList).get(1));
		assertIsTrue(_receiver_fec_.processReceivedFec());
		verifyReconstructedMediaPacket((FecRtpPacket)fm.ArrayListExtensions.getItem(mediaPacketList).get(1), 1);

		deletePackets(fullMediaPacketList);
	}

	/**
	 * Builds one two-packet frame whose FEC packet (factor 127) is held back. After media packet
	 * 0, 48 single-packet frames with sequence numbers 0 to 47 pass through. The late FEC packet
	 * then produces no callback, so packet 1 is not restored.
	 */
	public void testPacketDroppedWhenTooOld()
	{
		int i;

		ArrayList mediaPacketList = new ArrayList();
		ArrayList fullMediaPacketList = new ArrayList();
		generateFrame(2, 0, mediaPacketList, fullMediaPacketList);

		ArrayList fecPackets = new ArrayList();
		generateFEC(fullMediaPacketList, fecPackets, 1);


		buildAndAddRedMediaPacket((FecRtpPacket)fm.ArrayListExtensions.getItem(mediaPacketList).get(0));
		assertIsTrue(_receiver_fec_.processReceivedFec());
		// Null skips the content check, so only the single passed-through packet is counted.
		verifyReconstructedMediaPacket(null, 1);

		FecRawPacket fecPacket = (FecRawPacket)fm.ArrayListExtensions.getItem(fecPackets).get(0);


		// Receive 48 single packet frames
		ArrayList mediaPacketList2 = new ArrayList();
		ArrayList fullMediaPacketList2 = new ArrayList();
		for (i = 0; i < 48; i++)
		{
			generateFrame(1, i, mediaPacketList2, fullMediaPacketList2);
		}

		// Receive all the media packets
		for (i = 0; i != fm.ArrayListExtensions.getCount(mediaPacketList2); i++)
		{
			buildAndAddRedMediaPacket((FecRtpPacket)fm.ArrayListExtensions.getItem(mediaPacketList2).get(i));
			assertIsTrue(_receiver_fec_.processReceivedFec());
			verifyReconstructedMediaPacket(null, 1);
		}

		// Finally the FEC packet should be dropped
		buildAndAddRedFecPacket(fecPacket);
		assertIsTrue(_receiver_fec_.processReceivedFec());
		verifyReconstructedMediaPacket(null, 0);

		deletePackets(fullMediaPacketList);
		deletePackets(fullMediaPacketList2);
	}

	/**
	 * Runs the same steps as testPacketDroppedWhenTooOld but with only 46 intervening frames. Here
	 * the late FEC packet still restores one packet, whose contents are not compared.
	 */
	public void testPacketNotDroppedTooEarly()
	{
		int i;

		ArrayList mediaPacketList = new ArrayList();
		ArrayList fullMediaPacketList = new ArrayList();
		generateFrame(2, 0, mediaPacketList, fullMediaPacketList);

		ArrayList fecPackets = new ArrayList();
		generateFEC(fullMediaPacketList, fecPackets, 1);


		buildAndAddRedMediaPacket((FecRtpPacket)fm.ArrayListExtensions.getItem(mediaPacketList).get(0));
		assertIsTrue(_receiver_fec_.processReceivedFec());
		verifyReconstructedMediaPacket(null, 1);

		FecRawPacket fecPacket = (FecRawPacket)fm.ArrayListExtensions.getItem(fecPackets).get(0);


		// Receive 46 single packet frames
		ArrayList mediaPacketList2 = new ArrayList();
		ArrayList fullMediaPacketList2 = new ArrayList();
		for (i = 0; i < 46; i++)
		{
			generateFrame(1, i, mediaPacketList2, fullMediaPacketList2);
		}

		// Receive all the media packets
		for (i = 0; i != fm.ArrayListExtensions.getCount(mediaPacketList2); i++)
		{
			buildAndAddRedMediaPacket((FecRtpPacket)fm.ArrayListExtensions.getItem(mediaPacketList2).get(i));
			assertIsTrue(_receiver_fec_.processReceivedFec());
			verifyReconstructedMediaPacket(null, 1);
		}

		// Finally the FEC packet should not be dropped
		buildAndAddRedFecPacket(fecPacket);
		assertIsTrue(_receiver_fec_.processReceivedFec());
		verifyReconstructedMediaPacket(null, 1);

		deletePackets(fullMediaPacketList);
		deletePackets(fullMediaPacketList2);
	}

	/**
	 * One FEC packet over 49 packets with factor 5 (255/49 truncated) must make generate return
	 * false. generate is called directly because generateFEC would assert success.
	 */
	public void testTooManyFrames()
	{
		int i;

		// Create 49 single packet frames
		ArrayList mediaPacketList = new ArrayList();
		ArrayList fullMediaPacketList = new ArrayList();
		for (i = 0; i < 49; i++)
		{
			generateFrame(1, i, mediaPacketList, fullMediaPacketList);
		}

		ArrayList fecPackets = new ArrayList();
		assertIsTrue(!_fec_.generate(fullMediaPacketList, 5, 0, false, FecMaskType.Bursty, fecPackets));

		deletePackets(fullMediaPacketList);
	}

	/**
	 * Two one-packet frames (sequences 0 and 1) share one FEC packet (factor 127). After media
	 * packet 0 passes through, the FEC packet restores packet 1, so protection spans the frame
	 * boundary.
	 */
	public void testTwoFramesOneFec()
	{
		ArrayList mediaPacketList = new ArrayList();
		ArrayList fullMediaPacketList = new ArrayList();

		generateFrame(1, 0, mediaPacketList, fullMediaPacketList);
		generateFrame(1, 1, mediaPacketList, fullMediaPacketList);

		ArrayList fecPackets = new ArrayList();
		generateFEC(fullMediaPacketList, fecPackets, 1);

		buildAndAddRedMediaPacket((FecRtpPacket)fm.ArrayListExtensions.getItem(mediaPacketList).get(0));
		assertIsTrue(_receiver_fec_.processReceivedFec());
		verifyReconstructedMediaPacket((FecRtpPacket)fm.ArrayListExtensions.getItem(mediaPacketList).get(0), 1);

		buildAndAddRedFecPacket((FecRawPacket)fm.ArrayListExtensions.getItem(fecPackets).get(0));
		assertIsTrue(_receiver_fec_.processReceivedFec());
		verifyReconstructedMediaPacket((FecRtpPacket)fm.ArrayListExtensions.getItem(mediaPacketList).get(1), 1);

		deletePackets(fullMediaPacketList);
	}

	public void testTwoMediaOneFec()
	{
		ArrayList mediaPacketList = new ArrayList();
		ArrayList fullMediaPacketList = new ArrayList();

		generateFrame(2, 0, mediaPacketList, fullMediaPacketList);

		ArrayList fecPackets = new ArrayList();
		generateFEC(fullMediaPacketList, fecPackets, 1);

		buildAndAddRedMediaPacket((FecRtpPacket)fm.ArrayListExtensions.getItem(mediaPacketList).get(0));
		assertIsTrue(_receiver_fec_.processReceivedFec());
		verifyReconstructedMediaPacket((FecRtpPacket)fm.ArrayListExtensions.getItem(mediaPacketList).get(0), 1);

		buildAndAddRedFecPacket((FecRawPacket)fm.ArrayListExtensions.getItem(fecPackets).get(0));
		assertIsTrue(_receiver_fec_.processReceivedFec());
		verifyReconstructedMediaPacket((FecRtpPacket)fm.ArrayListExtensions.getItem(mediaPacketList).get(1), 1);

		// Two RED packets were added, one of them FEC, and one media packet was recovered.
		assertIsTrue(2 == _receiver_fec_.getNumPackets());
		assertIsTrue(1 == _receiver_fec_.getNumFecPackets());
		assertIsTrue(1 == _receiver_fec_.getNumRecoveredPackets());

		deletePackets(fullMediaPacketList);
	}

	/**
	 * Factor 255 gives two FEC packets for two media packets. With no media delivered, each FEC
	 * packet restores one media packet as it arrives: first packet 0, then packet 1.
	 */
	public void testTwoMediaTwoFec()
	{
		ArrayList mediaPacketList = new ArrayList();
		ArrayList fullMediaPacketList = new ArrayList();

		generateFrame(2, 0, mediaPacketList, fullMediaPacketList);

		ArrayList fecPackets = new ArrayList();
		generateFEC(fullMediaPacketList, fecPackets, 2);

		buildAndAddRedFecPacket((FecRawPacket)fm.ArrayListExtensions.getItem(fecPackets).get(0));
		assertIsTrue(_receiver_fec_.processReceivedFec());
		verifyReconstructedMediaPacket((FecRtpPacket)fm.ArrayListExtensions.getItem(mediaPacketList).get(0), 1);

		buildAndAddRedFecPacket((FecRawPacket)fm.ArrayListExtensions.getItem(fecPackets).get(1));
		assertIsTrue(_receiver_fec_.processReceivedFec());
		verifyReconstructedMediaPacket((FecRtpPacket)fm.ArrayListExtensions.getItem(mediaPacketList).get(1), 1);

		deletePackets(fullMediaPacketList);
	}

	////////////////////////////////////////////
	//  Packet validation
	////////////////////////////////////////////

	private void verifyReconstructedMediaPacket(FecRtpPacket expectedpacket, int recoveredCount)
	{
		assertIsTrue(recoveredCount == fm.ArrayListExtensions.getCount(_callbackPackets));

		for (int i = 0; i < recoveredCount; i++)
		{
			if (expectedpacket != null)
			{
				assertIsTrue(BitAssistant.sequencesAreEqual(expectedpacket.getData(), ((FecRawPacket)fm.ArrayListExtensions.getItem(_callbackPackets).get(i)).getData()));
				assertIsTrue(expectedpacket.getLength() == ((FecRawPacket)fm.ArrayListExtensions.getItem(_callbackPackets).get(i)).getLength());
			}
		}

		_callbackPackets.clear();
	}
}
