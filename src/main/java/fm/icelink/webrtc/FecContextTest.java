package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.BitAssistant;
import fm.LockedRandomizer;
import fm.NetworkBuffer;

import java.util.ArrayList;

/**
 * Runs one FEC encode and decode round trip per test. Every test method expects a fresh instance,
 * because the packet lists and loss masks carry state between calls.
 */
public class FecContextTest 
{
	/**
	 * Shared by generate and decode within one test, so decoding sees the same context that
	 * produced the FEC packets.
	 */
	private FecContext _fecContext;           
	/**
	 * Chosen once per instance and written into every media packet, then set on every received FEC
	 * packet, so all packets of a test share one source.
	 */
	private int _synchronizationSource;    
	/**
	 * Holds the sequence number that follows the last media packet. receivedPackets numbers the
	 * FEC packets from here.
	 */
	private int _fecSequenceNumber;           
	/**
	 * Filled by constructMediaPacketsSeqNum and kept as the reference copy that isRecoveryComplete
	 * compares against.
	 */
	private ArrayList _mediaPacketList;
	private ArrayList _fecPacketList;        
	/**
	 * Never cleared by the shown code, so within one test each networkReceivedPackets round adds
	 * to the packets already received.
	 */
	private ArrayList _receivedPacketList;
	/**
	 * The test decodes into this list. isRecoveryComplete expects it in the same order as the
	 * media list.
	 */
	private ArrayList _recoveredPacketList;
	/**
	 * One slot per packet, by position in its list: 0 means received and nonzero means lost. Lists
	 * longer than 48 would index past the end.
	 */
	private int[] _mediaLossMask;
	private int[] _fecLossMask;
	
	/**
	 * Sequence numbers start at zero here. Each test overwrites them with the return value of a
	 * construct call before any packet is received.
	 */
	public FecContextTest()
	{
		_fecContext = new FecContext();

        // random synchronization source
        _synchronizationSource = FecContextTest.random();

        _fecSequenceNumber = 0;

		_mediaPacketList = new ArrayList();
		_fecPacketList = new ArrayList();
		_receivedPacketList = new ArrayList();
		_recoveredPacketList = new ArrayList();

		_mediaLossMask = new int[48];
		_fecLossMask = new int[48];
    }

    /**
     * The single source of randomness for lengths, header bytes, payload bytes, timestamps and
     * sequence starts. 32767 is also the divisor used to scale lengths.
     */
    private static int random()
    {
        return LockedRandomizer.next(32767);
    }

	/**
	 * Throws inside the try so the catch can pass it through rethrow. The failure leaves as the
	 * original Exception, and callers need no throws clause.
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
			// rethrow never returns. The throw keyword only lets the compiler see that this path
			// ends here.
			throw FecContextTest.<RuntimeException>rethrow(thrown);
		}
	}

	// Rethrows a checked exception without wrapping it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// With T inferred as RuntimeException, the cast is erased at run time. The checked
		// exception escapes without being wrapped or declared.
		throw (T) thrown;
	}

	/**
	 * Writes value into count slots starting at offset. The caller must keep offset + count within
	 * the array.
	 */
	private static void setMemory(int[] array, int offset, int value, int count)
	{
		for (int index = offset; index < offset + count; index++)
		{
			array[index] = value;
		}
	}
	
	private static void setMemory(int[] array, int value, int count)
	{
		setMemory(array, 0, value, count);
	}

	/**
	 * Takes its arguments in source-first order and swaps them into BitAssistant.copy's
	 * destination-first order.
	 */
	private static void copyMemory(byte[] source, int sourceIndex, byte[] dest, int destIndex, int count)
	{
		BitAssistant.copy(dest, destIndex, source, sourceIndex, count);
	}

	private static void copyMemory(byte[] source, byte[] dest, int count)
	{
		copyMemory(source, 0, dest, 0, count);
	}

	// Host order compare.
	private static int compareMemory(byte[] mem1, int mem1Idx, byte[] mem2, int mem2Idx, int length)
	{
		// Compares Java's signed bytes, so 0x80 sorts below 0x7F. Callers here only test the
		// result against zero.
		for (int idx = 0; idx < length; idx++)
		{
			byte val1 = mem1[mem1Idx + idx];
			byte val2 = mem2[mem2Idx + idx];

			if (val1 < val2)          
			{
				return -1;
			}
			else if (val1 > val2)               
			{
				return 1;
			}
		}

		return 0;
	}

	private static int compareMemory(byte[] mem1, byte[] mem2, int length)
	{
		return compareMemory(mem1, 0, mem2, 0, length);
	}

	/**
	 * Starts at a random sequence number, so the tests that use this also run near the 16-bit wrap
	 * by chance.
	 */
	private int constructMediaPackets(int numberOfPackets)
	{
		return constructMediaPacketsSeqNum(numberOfPackets, FecContextTest.random());
	}

	/**
	 * Appends numberOfPackets packets to the media list. It returns sequenceNumberStart +
	 * numberOfPackets, which may exceed 65535, and callers use that as the first FEC sequence
	 * number.
	 */
	private int constructMediaPacketsSeqNum(int numberOfPackets, int sequenceNumberStart)
	{
		// With zero packets, lastPacket would stay null and the marker step below would have
		// nothing to mark.
		assertIsTrue(numberOfPackets > 0);

        int sequenceNumber = sequenceNumberStart;

        // all packets have same timestamp
        int timestamp = FecContextTest.random();

        FecRawPacket lastPacket = null;
        for (int idx = 0; idx < numberOfPackets; idx++)
        {
            FecRawPacket sample = new FecRawPacket();
			_mediaPacketList.add(sample);

            // generate a random length up to maximum minus overhead
            sample.setLength((int)((FecContextTest.random() / 32767.0f) * (1460 - FecContext.getPacketOverhead())));

            // make sure length is at least 12 bytes (size of packet header)
            if (sample.getLength() < 12)
            {
                // Raising short packets to 12 keeps the fixed header writes at offsets 0 to 11
                // inside the packet length.
                sample.setLength(12);
            }

            // generate a random RTP header, enforcing a few constraints (see RTP spec)
            sample.getData()[0] = (byte)(FecContextTest.random() % 256);
            sample.getData()[1] = (byte)(FecContextTest.random() % 256);
			// These masks run after the random fill. Reordering them would let random bits
			// override the version, padding and marker rules.
			sample.getData()[0] = (byte)(sample.getData()[0] | (1 << 7));  // make sure version is 2
			sample.getData()[0] = (byte)(sample.getData()[0] & ~(1 << 6)); // make sure no padding occurs
			// Clears the marker on every packet first, so only the last packet carries it after
			// the loop.
			sample.getData()[1] = (byte)(sample.getData()[1] & ~(1 << 7)); // make sure no marker bit occurs due to interleaving procedure

            // create a sequential and logical sequence number
			NetworkBuffer.writeData16(sequenceNumber++, sample.getData(), 2);

            // constant timestamp
			NetworkBuffer.writeData32(timestamp, sample.getData(), 4);

            // random synchronization source
			NetworkBuffer.writeData32(_synchronizationSource, sample.getData(), 8);

            // populate remaining bytes with random data
			for (int dataIndex = 12; dataIndex < sample.getLength(); dataIndex++)
			{
				sample.getData()[dataIndex] = (byte)(FecContextTest.random() % 256);
			}

            lastPacket = sample;
        }

		assertIsTrue(lastPacket != null);
		// Sets the marker bit on the final packet only, which marks where the frame ends.
		lastPacket.getData()[1] = (byte)(lastPacket.getData()[1] | (1 << 7));

        // next sequence number
        return sequenceNumber;
	}

	/**
	 * Media packets are delivered before FEC packets here. testFecRecoveryWithFecOutOfOrder calls
	 * receivedPackets directly to reverse that order.
	 */
	private void networkReceivedPackets()
	{
		receivedPackets(_mediaPacketList, _mediaLossMask, false);
		receivedPackets(_fecPacketList, _fecLossMask, true);
	}

	/**
	 * Copies each packet whose loss mask slot is 0 into the received list. Each call starts from
	 * mask slot 0 and from _fecSequenceNumber.
	 */
	private void receivedPackets(ArrayList __list, int[] lossMask, boolean isFec)
	{
		// keep track of the sequence number
		int sequenceNumber = _fecSequenceNumber;

		int maskIndex = 0;
		for (int index = 0; index != ArrayListExtensions.getCount(__list); index++)
		{
			// The stored packet is copied rather than shared, so decode cannot alter the originals
			// used for comparison.
			FecRawPacket __packet = (FecRawPacket)ArrayListExtensions.getItem(__list).get(index);

			// see if the packet is on the received list
			if (lossMask[maskIndex++] == 0)
			{
				// the packet has been received
				FecReceivedPacket packet = new FecReceivedPacket();
				packet.setRaw(new FecRawPacket());
				_receivedPacketList.add(packet);

				// update packet
				packet.getRaw().setLength(__packet.getLength());
				copyMemory(packet.getRaw().getData(), __packet.getData(), __packet.getLength());
				packet.setIsFec(isFec);

				if (!isFec)
				{
					// Media packets keep the sequence number written into their own header at
					// offset 2.
					packet.setSequenceNumber(NetworkBuffer.readData16(__packet.getData(), 2)); // read the sequence number from the header
				}
				else
				{
                    // FEC packets are numbered consecutively after the media packets.
					packet.setSequenceNumber(sequenceNumber);
					packet.setSynchronizationSource(_synchronizationSource);
				}
			}

			// If the packet is fec, increment the sequence number
            if (isFec)
            {
                // Incremented for lost FEC packets too, so a dropped FEC packet leaves a gap in
                // numbering instead of shifting later ones.
                sequenceNumber++;
            }
		}
	}

	private void freeRecoveredPacketList()
	{
		_recoveredPacketList.clear();
	}

	/**
	 * Succeeds only if the recovered list has exactly as many packets as the media list, in the
	 * same order, with equal lengths and bytes.
	 */
	private boolean isRecoveryComplete()
	{
		// every media packet must be in the recovered list
		if (ArrayListExtensions.getCount(_mediaPacketList) != ArrayListExtensions.getCount(_recoveredPacketList))
		{
			return false;
		}

		// compare each byte in each recovered packet
		int currentRecoveredPacketIndex = 0;
		for (int idx = 0; idx != ArrayListExtensions.getCount(_mediaPacketList); idx++)
		{
			// Unreachable while the counts match above. It guards the get call if that check
			// changes.
			if (currentRecoveredPacketIndex == ArrayListExtensions.getCount(_recoveredPacketList))
			{
				return false;
			}

			FecRawPacket originalPacket = (FecRawPacket)ArrayListExtensions.getItem(_mediaPacketList).get(idx);

			FecRecoveredPacket recoveredPacket = (FecRecoveredPacket)ArrayListExtensions.getItem(_recoveredPacketList).get(currentRecoveredPacketIndex);
			currentRecoveredPacketIndex++;

			// validate length
			if (recoveredPacket.getRaw().getLength() != originalPacket.getLength())
			{
				return false;
			}

			// compare against original packet.
			if (0 != compareMemory(recoveredPacket.getRaw().getData(), originalPacket.getData(), originalPacket.getLength()))
			{
				return false;
			}
		}

		return true;
    }

	/**
	 * Each test gets a new instance because lists, masks and the context all hold state from
	 * earlier calls.
	 */
	public static void runAll()
	{
        new FecContextTest().testFecRecoveryNoLoss();
		new FecContextTest().testFecRecoveryWithLoss();
		new FecContextTest().testFecRecoveryWithSeqNumGapTwoFrames();
        new FecContextTest().testFecRecoveryWithSeqNumGapOneFrameRecovery();
        new FecContextTest().testFecRecoveryWithSeqNumGapOneFrameNoRecovery();
		new FecContextTest().testFecRecoveryWithFecOutOfOrder();
		new FecContextTest().testFecRecoveryWithLoss50percRandomMask();
		new FecContextTest().testFecRecoveryWithLoss50percBurstyMask();
		new FecContextTest().testFecRecoveryNoLossUep(); 
		new FecContextTest().testFecRecoveryWithLossUep();
		new FecContextTest().testFecRecoveryWithLoss50percUepRandomMask();
        new FecContextTest().testFecRecoveryNonConsecutivePackets();
        new FecContextTest().testFecRecoveryNonConsecutivePacketsExtension();
        new FecContextTest().testFecRecoveryNonConsecutivePacketsWrap();
    }

	/**
	 * Four media packets at the 60 setting give one FEC packet. Nothing is lost, so decode only
	 * has to pass the packets through.
	 */
	public void testFecRecoveryNoLoss()
	{
		// consruct media packets
		_fecSequenceNumber = constructMediaPackets(4);

		// generate FEC packets
		assertIsTrue(_fecContext.generate(_mediaPacketList, 60, 0, false, FecMaskType.Bursty, _fecPacketList));

		// there should only be one fec packet
		assertIsTrue(1 == ArrayListExtensions.getCount(_fecPacketList));

		// clear masks
		setMemory(_mediaLossMask, 0, ArrayExtensions.getLength(_mediaLossMask));
		setMemory(_fecLossMask, 0, ArrayExtensions.getLength(_fecLossMask));

		// simulate sending and receiving packets across network
		networkReceivedPackets();

		// decode
		assertIsTrue(_fecContext.decode(_receivedPacketList, _recoveredPacketList));

		// verify equality
		assertIsTrue(isRecoveryComplete());
	}

	public void testFecRecoveryNoLossUep()
	{
		// consruct media packets
		_fecSequenceNumber = constructMediaPackets(4);

		// generate FEC packets
		assertIsTrue(_fecContext.generate(_mediaPacketList, 60, 2, true, FecMaskType.Bursty, _fecPacketList));

		// there should only be one fec packet
		assertIsTrue(1 == ArrayListExtensions.getCount(_fecPacketList));

		// clear masks
		setMemory(_mediaLossMask, 0, ArrayExtensions.getLength(_mediaLossMask));
		setMemory(_fecLossMask, 0, ArrayExtensions.getLength(_fecLossMask));

		// simulate sending and receiving packets across network
		networkReceivedPackets();

		// decode
		assertIsTrue(_fecContext.decode(_receivedPacketList, _recoveredPacketList));

		// verify equality
		assertIsTrue(isRecoveryComplete());
	}

	/**
	 * One FEC packet can rebuild one lost media packet (index 3) but not two (indices 1 and 3).
	 */
	public void testFecRecoveryWithLoss()
	{
		// consruct media packets
		_fecSequenceNumber = constructMediaPackets(4);

		// generate FEC packets
		assertIsTrue(_fecContext.generate(_mediaPacketList, 60, 0, false, FecMaskType.Bursty, _fecPacketList));

		// there should only be one fec packet
		assertIsTrue(1 == ArrayListExtensions.getCount(_fecPacketList));

		// clear masks
		setMemory(_mediaLossMask, 0, ArrayExtensions.getLength(_mediaLossMask));
		setMemory(_fecLossMask, 0, ArrayExtensions.getLength(_fecLossMask));

		// simulate sending and receiving packets across network
		_mediaLossMask[3] = 1;
		networkReceivedPackets();

		// decode
		assertIsTrue(_fecContext.decode(_receivedPacketList, _recoveredPacketList));

		// verify equality
		assertIsTrue(isRecoveryComplete());

		freeRecoveredPacketList();
		setMemory(_mediaLossMask, 0, ArrayExtensions.getLength(_mediaLossMask));
		setMemory(_fecLossMask, 0, ArrayExtensions.getLength(_fecLossMask));

		// simulate sending and receiving packets across network
		_mediaLossMask[1] = 1;
		_mediaLossMask[3] = 1;
		networkReceivedPackets();

		// decode
		assertIsTrue(_fecContext.decode(_receivedPacketList, _recoveredPacketList));

		// verify equality
		assertIsTrue(!isRecoveryComplete());
	}

	public void testFecRecoveryWithLossUep()
	{
		// consruct media packets
		_fecSequenceNumber = constructMediaPackets(4);

		// generate FEC packets
		assertIsTrue(_fecContext.generate(_mediaPacketList, 60, 2, true, FecMaskType.Bursty, _fecPacketList));

		// there should only be one fec packet
		assertIsTrue(1 == ArrayListExtensions.getCount(_fecPacketList));

		// clear masks
		setMemory(_mediaLossMask, 0, ArrayExtensions.getLength(_mediaLossMask));
		setMemory(_fecLossMask, 0, ArrayExtensions.getLength(_fecLossMask));

		// simulate sending and receiving packets across network
		_mediaLossMask[3] = 1;
		networkReceivedPackets();

		// decode
		assertIsTrue(_fecContext.decode(_receivedPacketList, _recoveredPacketList));

		// verify equality
		assertIsTrue(isRecoveryComplete());

		freeRecoveredPacketList();
		setMemory(_mediaLossMask, 0, ArrayExtensions.getLength(_mediaLossMask));
		setMemory(_fecLossMask, 0, ArrayExtensions.getLength(_fecLossMask));

		// simulate sending and receiving packets across network
		_mediaLossMask[1] = 1;
		_mediaLossMask[3] = 1;
		networkReceivedPackets();

		// decode
		assertIsTrue(_fecContext.decode(_receivedPacketList, _recoveredPacketList));

		// verify equality
		assertIsTrue(!isRecoveryComplete());
	}

	/**
	 * At 255, four media packets give four FEC packets. Losing one FEC packet and three media
	 * packets is still recoverable, but losing all four media packets is not.
	 */
	public void testFecRecoveryWithLoss50percRandomMask()
	{
		// consruct media packets
		_fecSequenceNumber = constructMediaPackets(4);

		// generate FEC packets
		assertIsTrue(_fecContext.generate(_mediaPacketList, 255, 0, false, FecMaskType.Random, _fecPacketList));

		// there should only be four fec packets
		assertIsTrue(4 == ArrayListExtensions.getCount(_fecPacketList));

		// clear masks
		setMemory(_mediaLossMask, 0, ArrayExtensions.getLength(_mediaLossMask));
		setMemory(_fecLossMask, 0, ArrayExtensions.getLength(_fecLossMask));

		// simulate sending and receiving packets across network
		_fecLossMask[0] = 1;
		_mediaLossMask[0] = 1;
		_mediaLossMask[2] = 1;
		_mediaLossMask[3] = 1;
		networkReceivedPackets();

		// decode
		assertIsTrue(_fecContext.decode(_receivedPacketList, _recoveredPacketList));

		// verify that all packets were recovered
		assertIsTrue(isRecoveryComplete());

		freeRecoveredPacketList();
		setMemory(_mediaLossMask, 0, ArrayExtensions.getLength(_mediaLossMask));
		setMemory(_fecLossMask, 0, ArrayExtensions.getLength(_fecLossMask));

		// simulate sending and receiving packets across network
		_mediaLossMask[0] = 1;
		_mediaLossMask[1] = 1;
		_mediaLossMask[2] = 1;
		_mediaLossMask[3] = 1;
		networkReceivedPackets();

		// decode
		assertIsTrue(_fecContext.decode(_receivedPacketList, _recoveredPacketList));

		// verify that not all packets were recovered
		assertIsTrue(!isRecoveryComplete());
	}

	/**
	 * Same as the random-mask test but with the UEP arguments. Losing FEC index 2 together with
	 * all four media packets defeats recovery.
	 */
	public void testFecRecoveryWithLoss50percUepRandomMask()
	{
		// consruct media packets
		_fecSequenceNumber = constructMediaPackets(4);

		// generate FEC packets
		assertIsTrue(_fecContext.generate(_mediaPacketList, 255, 1, true, FecMaskType.Random, _fecPacketList));

		// there should only be four fec packets
		assertIsTrue(4 == ArrayListExtensions.getCount(_fecPacketList));

		// clear masks
		setMemory(_mediaLossMask, 0, ArrayExtensions.getLength(_mediaLossMask));
		setMemory(_fecLossMask, 0, ArrayExtensions.getLength(_fecLossMask));

		// simulate sending and receiving packets across network
		_fecLossMask[1] = 1;
		_mediaLossMask[0] = 1;
		_mediaLossMask[2] = 1;
		_mediaLossMask[3] = 1;
		networkReceivedPackets();

		// decode
		assertIsTrue(_fecContext.decode(_receivedPacketList, _recoveredPacketList));

		// verify that all packets were recovered
		assertIsTrue(isRecoveryComplete());

		freeRecoveredPacketList();
		setMemory(_mediaLossMask, 0, ArrayExtensions.getLength(_mediaLossMask));
		setMemory(_fecLossMask, 0, ArrayExtensions.getLength(_fecLossMask));

		// simulate sending and receiving packets across network
		_fecLossMask[2] = 1;
		_mediaLossMask[0] = 1;
		_mediaLossMask[1] = 1;
		_mediaLossMask[2] = 1;
		_mediaLossMask[3] = 1;
		networkReceivedPackets();

		// decode
		assertIsTrue(_fecContext.decode(_receivedPacketList, _recoveredPacketList));

		// verify that not all packets were recovered
		assertIsTrue(!isRecoveryComplete());
	}
    
	/**
	 * The bursty mask recovers all four lost media packets when no FEC packet is lost, and three
	 * lost media packets with FEC 0 lost. Losing FEC 0 and 3 with media 0 and 3 does not.
	 */
	public void testFecRecoveryWithLoss50percBurstyMask()
	{
		// consruct media packets
		_fecSequenceNumber = constructMediaPackets(4);

		// generate FEC packets
		assertIsTrue(_fecContext.generate(_mediaPacketList, 255, 0, false, FecMaskType.Bursty, _fecPacketList));

		// there should only be four fec packets
		assertIsTrue(4 == ArrayListExtensions.getCount(_fecPacketList));

		// clear masks
		setMemory(_mediaLossMask, 0, ArrayExtensions.getLength(_mediaLossMask));
		setMemory(_fecLossMask, 0, ArrayExtensions.getLength(_fecLossMask));

		// simulate sending and receiving packets across network
		_mediaLossMask[0] = 1;
		_mediaLossMask[1] = 1;
		_mediaLossMask[2] = 1;
		_mediaLossMask[3] = 1;
		networkReceivedPackets();

		// decode
		assertIsTrue(_fecContext.decode(_receivedPacketList, _recoveredPacketList));

		// verify that all packets were recovered
		assertIsTrue(isRecoveryComplete());

		freeRecoveredPacketList();
		setMemory(_mediaLossMask, 0, ArrayExtensions.getLength(_mediaLossMask));
		setMemory(_fecLossMask, 0, ArrayExtensions.getLength(_fecLossMask));

		// simulate sending and receiving packets across network
		_fecLossMask[0] = 1;
		_mediaLossMask[1] = 1;
		_mediaLossMask[2] = 1;
		_mediaLossMask[3] = 1;
		networkReceivedPackets();

		// decode
		assertIsTrue(_fecContext.decode(_receivedPacketList, _recoveredPacketList));

		// verify that all packets were recovered
		assertIsTrue(isRecoveryComplete());

		freeRecoveredPacketList();
		setMemory(_mediaLossMask, 0, ArrayExtensions.getLength(_mediaLossMask));
		setMemory(_fecLossMask, 0, ArrayExtensions.getLength(_fecLossMask));

		// simulate sending and receiving packets across network
		_fecLossMask[0] = 1;
		_fecLossMask[3] = 1;
		_mediaLossMask[0] = 1;
		_mediaLossMask[3] = 1;
		networkReceivedPackets();

		// decode
		assertIsTrue(_fecContext.decode(_receivedPacketList, _recoveredPacketList));

		// verify that not all packets were recovered
		assertIsTrue(!isRecoveryComplete());
	}

	/**
	 * The FEC packet covers media 0 and 1 and is numbered 2. A second frame then starts at 65535,
	 * so sequence numbers wrap across the FEC group.
	 */
	public void testFecRecoveryWithSeqNumGapTwoFrames()
	{
		// consruct media packets
		_fecSequenceNumber = constructMediaPacketsSeqNum(2, 0);

		// generate FEC packets
		assertIsTrue(_fecContext.generate(_mediaPacketList, 20, 0, false, FecMaskType.Bursty, _fecPacketList));

		// there should only be one fec packet
		assertIsTrue(1 == ArrayListExtensions.getCount(_fecPacketList));

		// clear masks to have no FEC packet loss
		setMemory(_fecLossMask, 0, ArrayExtensions.getLength(_fecLossMask));

		// Only the FEC packet is received from the first frame. Its media packets are dropped from
		// the list by the clear below.
		receivedPackets(_fecPacketList, _fecLossMask, true);

		// construct media packets as a new frame within the same FEC group
		_mediaPacketList.clear();
		// Writes 65535, 65536 and 65537 as start values. The test expects only the two received
		// packets back and the lost middle one not rebuilt.
		_fecSequenceNumber = constructMediaPacketsSeqNum(3, 65535);

		// test to see there are 3 packets in this frame
		assertIsTrue(3 == ArrayListExtensions.getCount(_mediaPacketList));

		setMemory(_mediaLossMask, 0, ArrayExtensions.getLength(_mediaLossMask));
		_mediaLossMask[1] = 1;
		receivedPackets(_mediaPacketList, _mediaLossMask, false);

		// decode
		assertIsTrue(_fecContext.decode(_receivedPacketList, _recoveredPacketList));

		// verify that a packet was not recovered
		assertIsTrue(2 == ArrayListExtensions.getCount(_recoveredPacketList));

		assertIsTrue(ArrayListExtensions.getCount(_recoveredPacketList) == ArrayListExtensions.getCount(_mediaPacketList) ? false : true);

		freeRecoveredPacketList();
	}

	/**
	 * The frame occupies 65534, 65535 and 65536, so the lost middle packet sits at the 16-bit
	 * wrap. The FEC packet must still rebuild it.
	 */
	public void testFecRecoveryWithSeqNumGapOneFrameRecovery()
	{
		// consruct media packets
		_fecSequenceNumber = constructMediaPacketsSeqNum(3, 65534);

		// generate FEC packets
		assertIsTrue(_fecContext.generate(_mediaPacketList, 20, 0, false, FecMaskType.Bursty, _fecPacketList));

		// there should only be one fec packet
		assertIsTrue(1 == ArrayListExtensions.getCount(_fecPacketList));

		// clear masks to have no FEC packet loss
		setMemory(_mediaLossMask, 0, ArrayExtensions.getLength(_mediaLossMask));
		setMemory(_fecLossMask, 0, ArrayExtensions.getLength(_fecLossMask));
		_mediaLossMask[1] = 1;

		receivedPackets(_mediaPacketList, _mediaLossMask, false);
		receivedPackets(_fecPacketList, _fecLossMask, true);

		// decode
		assertIsTrue(_fecContext.decode(_receivedPacketList, _recoveredPacketList));

		// verify that all 3 packets are present
		assertIsTrue(3 == ArrayListExtensions.getCount(_recoveredPacketList));

		assertIsTrue(isRecoveryComplete());

		freeRecoveredPacketList();
	}

	/**
	 * Loses media 1 and 2 with two FEC packets present. The test still expects only the two
	 * received packets back.
	 */
	public void testFecRecoveryWithSeqNumGapOneFrameNoRecovery()
	{
		// consruct media packets
		_fecSequenceNumber = constructMediaPacketsSeqNum(3, 65532);

		// generate FEC packets
		assertIsTrue(_fecContext.generate(_mediaPacketList, 200, 0, false, FecMaskType.Bursty, _fecPacketList));

		// there should only be two packets
		assertIsTrue(2 == ArrayListExtensions.getCount(_fecPacketList));

		// clear masks to have no FEC packet loss
		setMemory(_mediaLossMask, 0, ArrayExtensions.getLength(_mediaLossMask));
		setMemory(_fecLossMask, 0, ArrayExtensions.getLength(_fecLossMask));
		_mediaLossMask[1] = 1;
		_mediaLossMask[2] = 1;

		receivedPackets(_mediaPacketList, _mediaLossMask, false);
		receivedPackets(_fecPacketList, _fecLossMask, true);

		// decode
		assertIsTrue(_fecContext.decode(_receivedPacketList, _recoveredPacketList));

		// verify that a packet was not recovered
		assertIsTrue(2 == ArrayListExtensions.getCount(_recoveredPacketList));

		assertIsTrue(ArrayListExtensions.getCount(_recoveredPacketList) == ArrayListExtensions.getCount(_mediaPacketList) ? false : true);

		assertIsTrue(isRecoveryComplete() ? false : true);

		freeRecoveredPacketList();

	}

	public void testFecRecoveryWithFecOutOfOrder()
	{
		// FEC is fed to the receive list before media, so decode must handle FEC that arrives
		// ahead of the media it protects.
		_fecSequenceNumber = constructMediaPacketsSeqNum(3, 0);

		// generate FEC packets
		assertIsTrue(_fecContext.generate(_mediaPacketList, 20, 0, false, FecMaskType.Bursty, _fecPacketList));

		// there should be only 1 packets
		assertIsTrue(1 == ArrayListExtensions.getCount(_fecPacketList));

		// clear in-"network" loss masks
		setMemory(_mediaLossMask, 0, ArrayExtensions.getLength(_mediaLossMask));
		setMemory(_fecLossMask, 0, ArrayExtensions.getLength(_fecLossMask));

		// lose the media packet at index 1
		_mediaLossMask[1] = 1;

		receivedPackets(_fecPacketList, _fecLossMask, true);
		receivedPackets(_mediaPacketList, _mediaLossMask, false);

		// decode
		assertIsTrue(_fecContext.decode(_receivedPacketList, _recoveredPacketList));

		// verify that 3 packets are present
		assertIsTrue(3 == ArrayListExtensions.getCount(_recoveredPacketList));

		// verify that all packets were recovered
		assertIsTrue(isRecoveryComplete());

		freeRecoveredPacketList();
    }

	/**
	 * Protects media 0, 2 and 4 only, while all five media packets pass through the simulated
	 * network.
	 */
	public void testFecRecoveryNonConsecutivePackets()
	{
		_fecSequenceNumber = constructMediaPackets(5);

		// Only every other packet is FEC protected
		ArrayList fecProtectableRtpPacketList = new ArrayList();
		// index and addIndex always move together, so this selects the even positions.
		for (int index = 0, addIndex = 0; addIndex != ArrayListExtensions.getCount(_mediaPacketList); index++, addIndex++)
        {
			if (addIndex % 2 == 0)
			{
				fecProtectableRtpPacketList.add(ArrayListExtensions.getItem(_mediaPacketList).get(index));
			}
        }

        // Generate FEC Packets
		assertIsTrue(_fecContext.generate(fecProtectableRtpPacketList, 60, 0, false, FecMaskType.Bursty, _fecPacketList));

        assertIsTrue(1 == ArrayListExtensions.getCount(_fecPacketList));  // 1 fec packet for the protected packets

        setMemory(_mediaLossMask, 0, ArrayExtensions.getLength(_mediaLossMask));
        setMemory(_fecLossMask, 0, ArrayExtensions.getLength(_fecLossMask));
        // Loss including the middle packets
        _mediaLossMask[2] = 1;

        networkReceivedPackets();
        assertIsTrue(_fecContext.decode(_receivedPacketList, _recoveredPacketList));

        assertIsTrue(isRecoveryComplete());

        freeRecoveredPacketList();

        setMemory(_mediaLossMask, 0, ArrayExtensions.getLength(_mediaLossMask));
        setMemory(_fecLossMask, 0, ArrayExtensions.getLength(_fecLossMask));
        // Loss of an unprotected packet
        _mediaLossMask[1] = 1;

        networkReceivedPackets();
        assertIsTrue(_fecContext.decode(_receivedPacketList, _recoveredPacketList));

        // packet 1 is not FEC protected, so it cannot be recovered
        assertIsTrue(!isRecoveryComplete());


        freeRecoveredPacketList();

        setMemory(_mediaLossMask, 0, ArrayExtensions.getLength(_mediaLossMask));
        setMemory(_fecLossMask, 0, ArrayExtensions.getLength(_fecLossMask));
        // Loss including the initial and 2nd packets
        _mediaLossMask[0] = 1;
        _mediaLossMask[2] = 1;

        networkReceivedPackets();
        assertIsTrue(_fecContext.decode(_receivedPacketList, _recoveredPacketList));

        // two protected packets lost with only one fec packet, so recovery is incomplete
        assertIsTrue(isRecoveryComplete() ? false : true);
    }

	/**
	 * Of 21 media packets, the 11 at even positions are protected, and the test expects 5 FEC
	 * packets for them at the 127 setting.
	 */
	public void testFecRecoveryNonConsecutivePacketsExtension()
	{
		_fecSequenceNumber = constructMediaPackets(21); // FEC extension check with larger number of packets

		// Only every other packet is FEC protected
		ArrayList fecProtectableRtpPacketList = new ArrayList();
		for (int index = 0, addIndex = 0; addIndex != ArrayListExtensions.getCount(_mediaPacketList); index++, addIndex++)
        {
			if (addIndex % 2 == 0)
			{
				fecProtectableRtpPacketList.add(ArrayListExtensions.getItem(_mediaPacketList).get(index));
			}
        }

        // Generate FEC Packets
		assertIsTrue(_fecContext.generate(fecProtectableRtpPacketList, (int)127, 0, false, FecMaskType.Bursty, _fecPacketList));

        assertIsTrue(5 == ArrayListExtensions.getCount(_fecPacketList)); // 5 fec protection packets

        setMemory(_mediaLossMask, 0, ArrayExtensions.getLength(_mediaLossMask));
        setMemory(_fecLossMask, 0, ArrayExtensions.getLength(_fecLossMask));
        // Loss including the last packet
        _mediaLossMask[20] = 1;

        networkReceivedPackets();
        assertIsTrue(_fecContext.decode(_receivedPacketList, _recoveredPacketList));

        assertIsTrue(isRecoveryComplete());

        freeRecoveredPacketList();

        setMemory(_mediaLossMask, 0, ArrayExtensions.getLength(_mediaLossMask));
        setMemory(_fecLossMask, 0, ArrayExtensions.getLength(_fecLossMask));
        // Loss including the second last packet
        _mediaLossMask[19] = 1;

        networkReceivedPackets();
        assertIsTrue(_fecContext.decode(_receivedPacketList, _recoveredPacketList));

        // packet 19 is not FEC protected, so it cannot be recovered
        assertIsTrue(!isRecoveryComplete());


        freeRecoveredPacketList();

        setMemory(_mediaLossMask, 0, ArrayExtensions.getLength(_mediaLossMask));
        setMemory(_fecLossMask, 0, ArrayExtensions.getLength(_fecLossMask));
        // Loss including the protected packets, should not be recovered
        _mediaLossMask[10] = 1;
        _mediaLossMask[12] = 1;
        _mediaLossMask[14] = 1;
        _mediaLossMask[16] = 1;
        _mediaLossMask[18] = 1;
        _mediaLossMask[20] = 1;

        networkReceivedPackets();
        assertIsTrue(_fecContext.decode(_receivedPacketList, _recoveredPacketList));

        assertIsTrue(isRecoveryComplete() ? false : true);
    }

	public void testFecRecoveryNonConsecutivePacketsWrap()
	{

		// The 21 sequence numbers run from 65530 to 65550, so the protected set crosses the 16-bit
		// wrap.
		_fecSequenceNumber = constructMediaPacketsSeqNum((int)21, (int)65530); // FEC extension check with larger number of packets so the sequence number will wrap

		// Only every other packet is FEC protected
		ArrayList fecProtectableRtpPacketList = new ArrayList();
		for (int index = 0, addIndex = 0; addIndex != ArrayListExtensions.getCount(_mediaPacketList); index++, addIndex++)
        {
			if (addIndex % 2 == 0)
			{
				fecProtectableRtpPacketList.add(ArrayListExtensions.getItem(_mediaPacketList).get(index));
			}
        }

        // Generate FEC Packets
		assertIsTrue(_fecContext.generate(fecProtectableRtpPacketList, (int)127, 0, false, FecMaskType.Bursty, _fecPacketList));

        assertIsTrue(5 == ArrayListExtensions.getCount(_fecPacketList)); // 5 fec protection packets

        setMemory(_mediaLossMask, 0, ArrayExtensions.getLength(_mediaLossMask));
        setMemory(_fecLossMask, 0, ArrayExtensions.getLength(_fecLossMask));
        // Loss including the last packet
        _mediaLossMask[20] = 1;

        networkReceivedPackets();
        assertIsTrue(_fecContext.decode(_receivedPacketList, _recoveredPacketList));

        assertIsTrue(isRecoveryComplete());

        freeRecoveredPacketList();

        setMemory(_mediaLossMask, 0, ArrayExtensions.getLength(_mediaLossMask));
        setMemory(_fecLossMask, 0, ArrayExtensions.getLength(_fecLossMask));
        // Loss including the second last packet
        _mediaLossMask[19] = 1;

        networkReceivedPackets();
        assertIsTrue(_fecContext.decode(_receivedPacketList, _recoveredPacketList));

        // packet 19 is not FEC protected, so it cannot be recovered
        assertIsTrue(!isRecoveryComplete());


        freeRecoveredPacketList();

        setMemory(_mediaLossMask, 0, ArrayExtensions.getLength(_mediaLossMask));
        setMemory(_fecLossMask, 0, ArrayExtensions.getLength(_fecLossMask));
        // Loss including the protected packets, should not be recovered
        _mediaLossMask[10] = 1;
        _mediaLossMask[12] = 1;
        _mediaLossMask[14] = 1;
        _mediaLossMask[16] = 1;
        _mediaLossMask[18] = 1;
        _mediaLossMask[20] = 1;

        networkReceivedPackets();
        assertIsTrue(_fecContext.decode(_receivedPacketList, _recoveredPacketList));

        assertIsTrue(isRecoveryComplete() ? false : true);
    }

}
