/*
 * Abstract base for codecs. It holds per-link context (usage, conference, link, peer id and state,
 * encoding name and clock rate), set once through initializeBase, plus flags that coordinate
 * teardown. Subclasses supply destroy and processRTCP; destroyInternal waits until the encoding
 * and decoding flags are clear before calling destroy.
 */
package fm.icelink.webrtc;

import fm.ManagedThread;
import fm.StringExtensions;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.RTCPPacket;

public abstract class Codec {
	private int _clockRate;
	public int getClockRate() {
		return _clockRate;
	}
	private void setClockRate(int value) {
		_clockRate = value;
	}

	private Conference _conference;
	public Conference getConference() {
		return _conference;
	}
	private void setConference(Conference value) {
		_conference = value;
	}

	private String _encodingName;
	public String getEncodingName() {
		return _encodingName;
	}
	private void setEncodingName(String value) {
		_encodingName = value;
	}

	private boolean _initialized;
	public boolean getInitialized() {
		return _initialized;
	}
	private void setInitialized(boolean value) {
		_initialized = value;
	}

	private Link _link;
	public Link getLink() {
		return _link;
	}
	private void setLink(Link value) {
		_link = value;
	}

	private int _payloadType;
	public int getPayloadType() {
		return _payloadType;
	}
	/**
	 * The only public setter here; AudioStream uses it after creation to tag a decoder with the
	 * negotiated payload type.
	 */
	public void setPayloadType(int value) {
		_payloadType = value;
	}

	private String _peerId;
	public String getPeerId() {
		return _peerId;
	}
	private void setPeerId(String value) {
		_peerId = value;
	}

	private Object _peerState;
	public Object getPeerState() {
		return _peerState;
	}
	private void setPeerState(Object value) {
		_peerState = value;
	}

	private CodecUsage _usage;
	public CodecUsage getUsage() {
		return _usage;
	}
	private void setUsage(CodecUsage value) {
		_usage = value;
	}

	/**
	 * Gets whether the codec is being destroyed.
	 */
	boolean __destroying = false;

	/**
	 * Gets or sets whether the codec is currently encoding.
	 */
	boolean __encoding = false;

	/**
	 * Gets or sets whether the codec is currently decoding.
	 */
	boolean __decoding = false;

	public abstract void destroy();

	/**
	 * Returns true on the first call and false on every later call, leaving the stored context
	 * unchanged. The initialized flag is set before validation, so a call that throws on an empty
	 * encoding name or a clock rate of 0 or less still counts as the first call.
	 */
	boolean initializeBase(CodecUsage usage, Conference conference, Link link, String peerId, Object peerState, String encodingName, int clockRate) {
		try {
			boolean result = true;
			if (!getInitialized()) {
				setInitialized(true);
				if (StringExtensions.isNullOrEmpty(encodingName)) {
					throw new Exception("Invalid encoding name.");
				}
				if (clockRate <= 0) {
					throw new Exception("Invalid clock rate.");
				}
				setUsage(usage);
				setConference(conference);
				setLink(link);
				setPeerId(peerId);
				setPeerState(peerState);
				setEncodingName(encodingName);
				setClockRate(clockRate);
			} else {
				result = false;
			}
			return result;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}

	public abstract void processRTCP(RTCPPacket[] packets);

	protected Codec() {
		super();
	}

	void destroyInternal() {
		__destroying = true;
		// Wait for encoding/decoding to stop.
		while (__encoding || __decoding) {
			try {
				ManagedThread.sleep(0);
			} catch (Exception ex) {
			}
		}
		destroy();

	}

	// Throws a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		// Casting to the inferred type T lets checked exceptions escape without a throws clause.
		throw (T) thrown;
	}

}
