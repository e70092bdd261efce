package fm.icelink.webrtc;

import fm.EmptyFunction;
import fm.icelink.Conference;
import fm.icelink.Link;

class VideoRegistration extends Registration
{
	/**
	 * Creates a codec.
	 */
	public VideoCodec createCodec(CodecUsage usage, Conference conference, Link link, String streamId, Object state)
	{
		// The callback must return a VideoCodec; any other type makes this cast throw.
		VideoCodec result = (VideoCodec)getCreateCodecCallback().invoke();
		// The registration's encoding name is passed as the encodingParameters argument, and its
		// clock rate is passed too.
		result.initialize(usage, conference, link, streamId, state, super.getEncodingName(), super.getClockRate());
		return result;
	}

	/**
	 * Gets the callback to create a video codec.
	 */
	private EmptyFunction createCodecCallback;
	public EmptyFunction getCreateCodecCallback() { return createCodecCallback; }

	/**
	 * Gets SDP encoding parameters.
	 */
	public String getEncodingParameters()
	{
		return null;
	}

	/**
	 * Gets the key.
	 */
	public String getKey()
	{
		return VideoCodec.createKey(super.getEncodingName(), super.getClockRate());
	}

	/**
	 * Sets the callback to create a video codec.
	 */
	public void setCreateCodecCallback(EmptyFunction value)
	{
		createCodecCallback = value;
	}

	/**
	 * Gets string representation.
	 */
	@Override
	public String toString()
	{
		return getKey();
	}

	/**
	 * Constructs an instance of video registration.
	 */
	public VideoRegistration()
	{
	}
}
