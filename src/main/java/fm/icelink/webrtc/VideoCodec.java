package fm.icelink.webrtc;

import fm.IntegerExtensions;
import fm.Log;
import fm.StringExtensions;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.RTPPacket;

/**
 * Represents the base class for a video codec.
 */
public abstract class VideoCodec extends Codec
{
	/**
	 * Creates the codec key.
	 */
	public static String createKey(String encodingName, int clockRate)
	{
		// The encoding name is upper-cased, so keys compare case-insensitively by name, e.g. "vp8"
		// at 90000 gives "VP8:90000".
		return StringExtensions.format("{0}:{1}", StringExtensions.toUpper(encodingName), IntegerExtensions.toString(clockRate));
	}

	/**
	 * Gets the video capture clock rate. Defaults to 90000.
	 */
	private static int captureClockRate = 90000;
	public static int getCaptureClockRate() { return captureClockRate; }

	/**
	 * Decodes an RTP payload into a video buffer.
	 */
	public abstract VideoBuffer decode(byte[] payload);

	VideoBuffer decodeInternal(byte[] payload)
	{
		// The __decoding flag is raised before the __destroying check, so it marks a decode in
		// progress for the whole call, including the early return.
		this.__decoding = true;

		try
		{
			if (this.__destroying)
				return null;

			return decode(payload);
		}
		catch (Exception ex)
		{
			// Decode failures are logged and turned into a null result; they are never propagated
			// to the caller.
			Log.error(StringExtensions.format("Could not decode video frame ({0}).", this.getKey()), ex);
		}
		finally
		{
			this.__decoding = false;
		}

		return null;
	}

	/**
	 * Gets a value indicating whether or not the decoder needs a key frame
	 * in order to decode video.
	 */
	public abstract boolean decoderNeedsKeyFrame();

	/**
	 * Depacketizes an RTP packet into a packet of payload bytes.
	 */
	public abstract byte[] depacketize(RTPPacket packet);

	/**
	 * Encodes a video buffer to an RTP payload.
	 */
	public abstract byte[] encode(VideoBuffer buffer);

	byte[] encodeInternal(VideoBuffer buffer)
	{
		// Same pattern as decodeInternal: the __encoding flag brackets the call, and failures or a
		// destroyed state yield null.
		this.__encoding = true;

		try
		{
			if (this.__destroying)
				return null;

			return encode(buffer);
		}
		catch (Exception ex)
		{
			Log.error(StringExtensions.format("Could not encode video frame ({0}).", this.getKey()), ex);
		}
		finally
		{
			this.__encoding = false;
		}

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
	 * Initializes the codec.
	 */
	public boolean initialize(CodecUsage usage, Conference conference, Link link, String streamId, Object state, String encodingParameters)
	{
		// When no clock rate is given, the default is 90000, matching captureClockRate.
		return initialize(usage, conference, link, streamId, state, encodingParameters, 90000);
	}

	/**
	 * Initializes the codec.
	 */
	public boolean initialize(CodecUsage usage, Conference conference, Link link, String streamId, Object state, String encodingParameters, int clockRate)
	{
		return super.initializeBase(usage, conference, link, streamId, state, encodingParameters, clockRate);
	}

	/**
	 * Gets a string representation.
	 */
	@Override
	public String toString()
	{
		return StringExtensions.format("{0}, {1}Hz", super.getEncodingName(), IntegerExtensions.toString(super.getClockRate()));
	}

	/**
	 * Packetizes an encoded payload into one or more RTP packets.
	 */
	public abstract RTPPacket[] packetize(byte[] payload);

	/**
	 * Constructs an instance of a video codec.
	 */
	protected VideoCodec()
	{
	}
}
