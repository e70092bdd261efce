/*
 * Base for codec registrations. The shared fields are plain settable values, and subclasses supply
 * the key and the SDP encoding parameters.
 */
package fm.icelink.webrtc;

/**
 * A codec registered with a stream: the format it is offered under in SDP, and whether it is
 * preferred over the others.
 */
abstract class Registration {
	private String _encodingName;
	public String getEncodingName() {
		return _encodingName;
	}
	public void setEncodingName(String value) {
		_encodingName = value;
	}

	private int _clockRate;
	public int getClockRate() {
		return _clockRate;
	}
	public void setClockRate(int value) {
		_clockRate = value;
	}

	// -1 for a dynamic payload type
	private int _staticPayloadType = -1;
	public int getStaticPayloadType() {
		return _staticPayloadType;
	}
	public void setStaticPayloadType(int value) {
		_staticPayloadType = value;
	}

	/**
	 * False until set; this class only stores the flag and returns it through getPreferred.
	 */
	private boolean _preferred;
	public boolean getPreferred() {
		return _preferred;
	}
	public void setPreferred(boolean value) {
		_preferred = value;
	}

	public abstract String getKey();

	public abstract String getEncodingParameters();
}
