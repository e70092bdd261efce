package fm.icelink.webrtc;

import fm.BitAssistant;
import fm.IntegerExtensions;
import fm.Log;
import fm.MathAssistant;
import fm.StringExtensions;
import fm.icelink.Conference;
import fm.icelink.Link;
import fm.icelink.RTPPacket;

/**
 * Handles audio encoding and decoding for a particular codec.
 */
public abstract class AudioCodec extends Codec
{
	/**
	 * Static settings: every codec assumes capture at this rate and channel count, and the packet
	 * size is derived from them.
	 */
	public static int getCaptureChannels()
    {
		return __captureChannels;
	}
	
	public static int getCaptureClockRate()
	{
		return __captureClockRate;
	}
	
	/**
	 * Creates a codec key.
	 * @param encodingName The encoding name.
	 * @param clockRate The clock rate (in hertz).
	 * @param channels The number of channels.
	 */
	public static String createKey(String encodingName, int clockRate, int channels) 
	{
	    // The encoding name is upper-cased, so "opus" and "OPUS" give the same key, e.g.
	    // "OPUS:48000:2".
	    return StringExtensions.format("{0}:{1}:{2}", StringExtensions.toUpper(encodingName), IntegerExtensions.toString(clockRate), IntegerExtensions.toString(channels));
	}	
	
	/**
	 * Decodes an audio frame.
	 * @param data The data to decode.
	 */
	public abstract AudioBuffer decode(byte[] data);
	AudioBuffer decodeInternal(byte[] data)
	{
		// These flags are plain fields, not synchronized; they only mark that a decode is in
		// progress.
		__decoding = true;
		
		AudioBuffer buffer = null;

        try
        {
            // Once destroying, decode is skipped and null is returned; exceptions are logged and
            // also give null.
            if (__destroying)
            {
                return null;
            }
            
            buffer = decode(data);
        }
        catch (Exception ex)
        {
            Log.error(StringExtensions.format("Could not decode audio frame ({0}).", getKey()), ex);
        }
        finally
        {
            __decoding = false;
        }

        return buffer;
	}
	
	/**
	 * Depacketizes an RTP packet.
	 * @param packet The RTP packet.
	 */
	public abstract byte[] depacketize(RTPPacket packet);
	
	/**
	 * Packetizes an encoded frame into RTP packets.
	 * @param encodedFrame The encoded frame.
	 */
	public abstract RTPPacket[] packetize(byte[] encodedFrame);
	
	/**
	 * Encodes an audio frame.
	 * @param buffer The audio buffer.
	 */
	public abstract byte[] encode(AudioBuffer buffer);	
	byte[][] encodeInternal(AudioBuffer buffer)
	{
		__encoding = true;

		byte[][] frames = null;

        try
        {
            if (__destroying)
            {
                return null;
            }
                
            int packetSize = getPacketSize();
            // A packet size of 0 means no packetizing: the whole buffer is encoded as one frame.
            if (packetSize == 0)
            {
	            byte[] encodedFrame = encodeInternal2(buffer);
	            frames = new byte[][] { encodedFrame };
	            return frames;
            }

            byte[] bufferData = buffer.getData();
            int bufferIndex = buffer.getIndex();
            int bufferLength = buffer.getLength();
                
            // Too little data for one packet: the bytes are kept in _packetOverflow and null is
            // returned, meaning no frame yet.
            if (_packetOverflowLength + bufferLength < packetSize)
            {
                BitAssistant.copy(bufferData, bufferIndex, _packetOverflow, _packetOverflowLength, bufferLength);
                _packetOverflowLength += bufferLength;
                return null;
            }
            else
            {
                // One frame per whole packet, e.g. overflow 1000 + buffer 3000 with packet 1920
                // gives 2 frames and leaves 160 bytes over.
                frames = new byte[(int)MathAssistant.floor(((float)(_packetOverflowLength + bufferLength) / (float)getPacketSize()))][];
                int frameIndex = 0;
                if (_packetOverflowLength > 0)
                {
                    // Fills the pending partial packet first with the first diff bytes of the new
                    // buffer, so samples stay in order across calls.
                    int remainder = _packetOverflowLength;
                    int diff = packetSize - remainder;
                    byte[] buffer2 = new byte[getPacketSize()];
                    BitAssistant.copy(_packetOverflow, 0, buffer2, 0, remainder);
                    BitAssistant.copy(bufferData, bufferIndex, buffer2, remainder, diff);                        
                    // The combined packet gets a new array; clone keeps the source's settings, but
                    // the encode cache stays per clone.
                    byte[] encodedFrame = encodeInternal2(buffer.clone(buffer2, 0, buffer2.length));
                    frames[frameIndex] = encodedFrame;
                    frameIndex++;
                    bufferIndex += diff;
                    bufferLength -= diff;
                    _packetOverflowLength = 0;
                }
                    
                while (bufferLength >= packetSize)
                {
                    byte[] encodedFrame = encodeInternal2(buffer.clone(bufferData, bufferIndex, packetSize));
                    frames[frameIndex] = encodedFrame;
                    frameIndex++;
                    bufferIndex += packetSize;
                    bufferLength -= packetSize;
                }           
                
                // The leftover is always less than packetSize, so it fits in _packetOverflow.
                if (bufferLength > 0)
                {
                    BitAssistant.copy(bufferData, bufferIndex, _packetOverflow, 0, bufferLength);
                    _packetOverflowLength = bufferLength;
                }
            }
        }
        catch (Exception ex)
        {
            Log.error(StringExtensions.format("Could not encode audio frame ({0}).", getKey()), ex);
            return null;
        }
        finally
        {
        	__encoding = false;
        }
        
        return frames;
	}
	
	/**
	 * Creates the resampler lazily on first use when the codec rate differs from the capture rate,
	 * then resamples and converts channels in place before encoding.
	 */
	byte[] encodeInternal2(AudioBuffer buffer)
	{
		try
		{
			if (get_Resampler() == null)
	        {
	            if (super.getClockRate() != getCaptureClockRate())
	            {
	                Log.info(StringExtensions.format("Captured audio will be resampled from {0}Hz to {1}Hz for {2}.", IntegerExtensions.toString(getCaptureClockRate()), IntegerExtensions.toString(super.getClockRate()), getKey()));
	                set_Resampler(new Resampler(getCaptureClockRate(), super.getClockRate()));
	            }
	        }  
	        
	        if (!Resampler.resampleAndConvert(buffer, get_Resampler(), getCaptureChannels(), getChannels()))
	        {
	            throw new Exception("Could not resample/convert captured audio.");
	        }
	        
	        return encode(buffer);
		}
		catch (Throwable ex)
		{
			// Rethrows checked exceptions unchecked so the callers' catch blocks log them.
			throw sneakyThrow(ex);
		}
	}	
	
	Resampler get_Resampler()
    {
		return __resampler;
	}
	
	/**
	 * Returns the number of bytes used for each sample.
	 */
	public int getBytesPerSample()
    {
		return _bytesPerSample;
	}
	
	/**
	 * Returns the number of channels. 1 is mono, 2 is stereo, and so on.
	 */
	public int getChannels()
    {
		return _channels;
	}	
	
	/**
	 * Returns the unique key for the particular audio codec.
	 */
	public String getKey() 
	{
	    return AudioCodec.createKey(super.getEncodingName(), super.getClockRate(), getChannels());
	}	
	
	/**
	 * Returns the packet size (in bytes).
	 */
	public int getPacketSize()
    {
		return _packetSize;
	}	
	
	/**
	 * Returns the packet time (in milliseconds).
	 */
	public int getPacketTime()
    {
		return _packetTime;
	}
	
	/**
	 * Initializes the codec.
	 * @param usage The codec usage.
	 * @param localConference The local conference.
	 * @param remoteConference The remote conference.
	 * @param encodingName The encoding name.
	 * @param clockRate The clock rate (in hertz).
	 * @param channels The number of channels.
	 */
	public boolean initialize(CodecUsage usage, Conference localConference, Link remoteConference, String encodingName, Object clockRate, String peerId, int payloadType, int channels)
	{
		try
		{
			// Returns false when base initialization fails; a channel count of 0 or less throws.
			if (super.initializeBase(usage, localConference, remoteConference, encodingName, clockRate, peerId, payloadType) == false)
			{
				return false;
			}
			
			if (channels <= 0)
			{
				throw new Exception("Invalid channel count.");
			}
			else
			{
				setChannels(channels);
			}
			
			return true;
		}
		catch (Throwable ex)
		{
			throw sneakyThrow(ex);
		}
	}
	
	/**
	 * Constructs a new audio codec.
	 * @param packetTime The desired RTP packet interval (in milliseconds).
	 * @param bytesPerSample The number of bytes to use for each sample.
	 */
	public AudioCodec(int packetTime, int bytesPerSample)
	{	
        setPacketTime(packetTime);
        setBytesPerSample(bytesPerSample);
        
        if (getPacketTime() > 0 && getBytesPerSample() > 0)
        {
	        // Bytes per packet, e.g. 48000 Hz * 2 channels * 2 bytes * 20 ms / 1000 = 3840.
	        // Integer math, so this can overflow for very large packet times.
	        setPacketSize((getCaptureClockRate() * getCaptureChannels() * getBytesPerSample() * getPacketTime()) / _millisecondsPerSecond);
	        _packetOverflow = new byte[getPacketSize()];
        }
        else
        {
            // A packetTime or bytesPerSample of 0 or less turns off packetizing, and
            // _packetOverflow stays null.
            setPacketSize(0);
        }
	}
	
	/**
	 * Constructs a new audio codec.
	 * @param packetTime The desired RTP packet interval (in milliseconds).
	 */
	public AudioCodec(int packetTime)
	{
		this(packetTime, 2);
	}	

	/**
	 * Sets the number of bytes to use for each sample.
	 * @param value The number of bytes to use for each sample.
	 */
	private void setBytesPerSample(int value)
    {
		_bytesPerSample = value;
	}	
	
	private void set_Resampler(Resampler value)
    {
		__resampler = value;
	}
	
	/**
	 * Sets the number of channels. 1 is mono, 2 is stereo, and so on.
	 * @param value The number of channels.
	 */
	private void setChannels(int value)
    {
		_channels = value;
	}
	
	/**
	 * Sets the packet size (in bytes).
	 * @param value The packet size (in bytes).
	 */
	private void setPacketSize(int value)
    {
		_packetSize = value;
	}	
	
	/**
	 * Sets the packet time (in milliseconds).
	 * @param value The packet time (in milliseconds).
	 */
	private void setPacketTime(int value)
    {
		_packetTime = value;
	}
	
	/**
	 * Returns a {@link String} that represents the current {@link Object}.
	 */
    @Override
	public String toString()
	{
		return StringExtensions.format("{0}, {1}Hz, {2}-channel", super.getEncodingName(), IntegerExtensions.toString(super.getClockRate()), IntegerExtensions.toString(getChannels()));
	}    
    
    // rethrows any throwable without declaring checked exceptions
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
    	throw (T)thrown;
    }
        
    private static int _millisecondsPerSecond = 1000;
	private static int __captureClockRate = 48000;
	private static int __captureChannels = 2;	
	private byte[] _packetOverflow = null;
	private int _packetOverflowLength = 0;
    private int _packetSize;
    private int _packetTime;
    private int _bytesPerSample;
    private int _channels;
    private Resampler __resampler;
}
