/*
 * Carries one received data channel message, already a string, together with the link it came
 * over, the conference and the channel it belongs to.
 */
package fm.icelink.webrtc;

import fm.Dynamic;
import fm.icelink.Conference;
import fm.icelink.Link;

/**
 * Arguments for a string received on an RTP data channel.
 */
public class DataChannelReceiveArgs extends Dynamic {
	private Link _link;
	public Link getLink() {
		return _link;
	}
	public void setLink(Link value) {
		_link = value;
	}

	private Conference _conference;
	public Conference getConference() {
		return _conference;
	}
	public void setConference(Conference value) {
		_conference = value;
	}

	private DataChannelInfo _channelInfo;
	public DataChannelInfo getChannelInfo() {
		return _channelInfo;
	}
	public void setChannelInfo(DataChannelInfo value) {
		_channelInfo = value;
	}

	private String _data;
	public String getData() {
		return _data;
	}
	public void setData(String value) {
		_data = value;
	}
}
