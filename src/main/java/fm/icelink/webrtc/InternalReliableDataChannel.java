/*
 * Mutable record that ties a data channel's public description to the SCTP stream index it uses.
 * The state and the buffered messages change as the handshake proceeds; the index and the channel
 * info never change after construction.
 */
package fm.icelink.webrtc;

import java.util.ArrayList;

/**
 * A data channel on one link: its SCTP stream, where it is in the DCEP handshake, and the
 * messages waiting for it to open.
 */
class InternalReliableDataChannel {
	private int _sctpChannelIndex;
	private ReliableChannelState _state;
	private ReliableDataChannel _channelInfo;
	/**
	 * Raw list, so its element type is whatever callers put in; setOutgoingBuffer swaps in a whole
	 * new list.
	 */
	private ArrayList _outgoingBuffer = new ArrayList();

	public InternalReliableDataChannel(int sctpChannelIndex, ReliableChannelState state, ReliableDataChannel channelInfo) {
		_sctpChannelIndex = sctpChannelIndex;
		_state = state;
		_channelInfo = channelInfo;
	}

	public int getSCTPChannelIndex() {
		return _sctpChannelIndex;
	}

	public ReliableChannelState getState() {
		return _state;
	}

	public void setState(ReliableChannelState value) {
		_state = value;
	}

	public ReliableDataChannel getChannelInfo() {
		return _channelInfo;
	}

	public ArrayList getOutgoingBuffer() {
		return _outgoingBuffer;
	}

	public void setOutgoingBuffer(ArrayList value) {
		_outgoingBuffer = value;
	}
}
