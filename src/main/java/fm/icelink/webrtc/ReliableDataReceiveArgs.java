/*
 * Holds a received message together with the channel, conference and link it arrived on. The
 * message sits in dataBytes or dataString, each null until its setter runs, and this class does
 * not keep the two in step.
 */
package fm.icelink.webrtc;

import fm.Dynamic;
import fm.icelink.Conference;
import fm.icelink.Link;

/**
 * Arguments for a message received on a reliable data channel, as a string or as bytes.
 */
public class ReliableDataReceiveArgs extends Dynamic {
	private ReliableDataChannel _channel;
	public ReliableDataChannel getChannel() {
		return _channel;
	}
	public void setChannel(ReliableDataChannel value) {
		_channel = value;
	}

	private Conference _conference;
	public Conference getConference() {
		return _conference;
	}
	public void setConference(Conference value) {
		_conference = value;
	}

	private Link _link;
	public Link getLink() {
		return _link;
	}
	public void setLink(Link value) {
		_link = value;
	}

	/**
	 * The setter stores the array reference itself, not a copy.
	 */
	private byte[] _dataBytes;
	public byte[] getDataBytes() {
		return _dataBytes;
	}
	public void setDataBytes(byte[] value) {
		_dataBytes = value;
	}

	private String _dataString;
	public String getDataString() {
		return _dataString;
	}
	public void setDataString(String value) {
		_dataString = value;
	}
}
