/*
 * Receiver report packet: serialize puts the block count in the first byte and builds the payload
 * from a 4-byte synchronization source followed by each block's bytes. deserialize reads the same
 * layout back.
 */
package fm.icelink;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.ByteCollection;

import java.util.ArrayList;

public class RTCPRrPacket extends RTCPReportPacket {

	@Override
	protected void deserialize() {
		super.setSynchronizationSource(BitAssistant.toLongFromIntegerNetwork(super.getPayload(), 0));
		int reportCount = super.getFirstByte();

		// A payload of 4 bytes or fewer carries only the source, so it yields an empty block
		// array.
		if (4 < ArrayExtensions.getLength(super.getPayload())) {
			int reportBytesOffset = 4;
			int payloadLength = ArrayExtensions.getLength(super.getPayload());
			ArrayList reportBlocks = new ArrayList();
			// Stops at whichever comes first, the stated count or the last complete block: for a
			// 52-byte payload with count 3, blocks are read at offsets 4 and 28, then 52+24>52
			// ends the loop.
			for (int ii = 0; ii < reportCount && reportBytesOffset + 24 <= payloadLength; ii++) {
				// each report block is 24 bytes
				RTCPReportBlock reportBlock = RTCPReportBlock.parseBytes(BitAssistant.subArray(super.getPayload(), reportBytesOffset, 24));
				// A block that fails to parse is dropped, but the offset still advances past its
				// 24 bytes.
				if (reportBlock != null) {
					reportBlocks.add(reportBlock);
				}
				reportBytesOffset += 24;
			}

			super.setReportBlocks((RTCPReportBlock[])reportBlocks.toArray(new RTCPReportBlock[0]));
		}
		else {
			super.setReportBlocks(new RTCPReportBlock[0]);
		}
	}

	public RTCPRrPacket(long synchronizationSource) {
		super.setSynchronizationSource(synchronizationSource);
	}

	RTCPRrPacket() { }

	@Override
	protected void serialize() {
		if (super.getReportBlocks() != null) {
			// When there are no blocks, the first byte is left unchanged.
			super.setFirstByte((byte)ArrayExtensions.getLength(super.getReportBlocks()));
		}

		ByteCollection byteCollection = new ByteCollection();
		byteCollection.addRange(BitAssistant.getIntegerBytesFromLongNetwork(super.getSynchronizationSource()));
		if (super.getReportBlocks() != null) {
			for (RTCPReportBlock reportBlock : super.getReportBlocks()) {
				byteCollection.addRange(reportBlock.getBytes());
			}
		}

		super.setPayload(byteCollection.toArray());
	}
}
