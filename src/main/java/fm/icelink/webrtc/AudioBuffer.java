package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.Dynamic;
import fm.HashMapExtensions;
import fm.Holder;

import java.util.HashMap;

/**
 * Wraps a byte range [index, index + length) of a shared array; clones and encoders alias the same
 * array, so writes through one buffer are visible through the others.
 */
public class AudioBuffer extends Dynamic
{
	/**
	 * Converts floating point samples to audio binary data.
	 * @param samples Floating point samples.
	 * @param offset Offset into the samples.
	 * @param length Number of samples to convert.
	 * @param value Audio binary data.
	 * @param valueIndex Index into the audio binary data.
	 */
	public static void binaryFromFloats(float[] samples, int offset, int length, byte[] value, int valueIndex)
	{
		// Each float takes 4 bytes in the output, so 3 samples fill bytes valueIndex to valueIndex
		// + 11; the caller must size value to at least valueIndex + length * 4.
		int valueIndex2 = valueIndex;
		for (int i = offset; i < offset + length; i++)
		{
			SoundUtility.writePcmFloat(samples[i], value, valueIndex2);
			valueIndex2 += 4;
		}
	}
	
	/**
	 * Converts floating point samples to audio binary data.
	 * @param samples Floating point samples.
	 * @param offset Offset into the samples.
	 * @param length Number of samples to convert.
	 */
	public static byte[] binaryFromFloats(float[] samples, int offset, int length)
	{
		// 4 bytes per float sample, e.g. 480 samples give a 1920-byte array.
		byte[] value = new byte[length * 4];
		binaryFromFloats(samples, offset, length, value, 0);
		return value;
	}
			
	/**
	 * Converts floating point samples to audio binary data.
	 * @param samples Floating point samples.
	 */
	public static byte[] binaryFromFloats(float[] samples)
	{
		return binaryFromFloats(samples, 0, ArrayExtensions.getLength(samples));
	}
	
	/**
	 * Converts signed 16-bit (short) samples to audio binary data.
	 * @param samples Audio samples.
	 * @param offset Offset into the audio samples.
	 * @param length Number of samples to convert.
	 * @param value Audio binary data.
	 * @param valueIndex Index into the audio binary data.
	 */
    public static void binaryFromShorts(short[] samples, int offset, int length, byte[] value, int valueIndex)
    {
        // Each short takes 2 bytes in the output; value must hold at least valueIndex + length * 2
        // bytes.
        int valueIndex2 = valueIndex;
        for (int i = offset; i < offset + length; i++)
        {
            SoundUtility.writePcmShort(samples[i], value, valueIndex2);
            valueIndex2 += 2;
        }
    }
    
    /**
     * Converts signed 16-bit (short) samples to audio binary data.
     * @param samples Audio samples.
     * @param offset Offset into the audio samples.
     * @param length Number of samples to convert.
     */
    public static byte[] binaryFromShorts(short[] samples, int offset, int length)
    {
        // 2 bytes per 16-bit sample, e.g. 960 samples give a 1920-byte array.
        byte[] value = new byte[length * 2];
        AudioBuffer.binaryFromShorts(samples, offset, length, value, 0);
        return value;
    }
    
    /**
     * Converts signed 16-bit (short) samples to audio binary data.
     * @param samples Audio samples.
     */
    public static byte[] binaryFromShorts(short[] samples)
    {
        return AudioBuffer.binaryFromShorts(samples, 0, ArrayExtensions.getLength(samples));
    }	
	
	/**
	 * Clones the audio buffer.
	 */
	@Override
	public AudioBuffer clone()
	{
		// The clone shares the same data array; only index and length are copied, so mute() or
		// in-place conversion on either buffer affects both.
		return clone(getData(), getIndex(), getLength());
	}
	
	/**
	 * Clones the audio buffer.
	 * @param index The index.
	 * @param length The length in bytes.
	 */
	public AudioBuffer clone(int index, int length)
	{
		return clone(getData(), index, length);
	}
	
    /**
     * Clones the audio buffer.
     * @param data The audio data.
     * @param index The index.
     * @param length The length in bytes.
     */	
	public AudioBuffer clone(byte[] data, int index, int length)
	{
		// The new buffer aliases data and starts with its own empty encoded-data cache and no
		// previous buffers.
		return new AudioBuffer(data, index, length);
	}
	
	/**
	 * Converts mono audio data to stereo (2-channel) audio data, replacing
	 * the buffer data with a new array.
	 */
	public boolean convertMonoToStereo()
	{
		// prepare
		byte[] targetData = getData();
		int targetIndex = getIndex();
		int targetLength = getLength();
		
		// The array is allocated before the length check, so an odd length still allocates before
		// returning false.
		byte[] data = new byte[getLength() * 2];
        int length = data.length;
		int index = 0;
		
		// Each mono sample is 2 bytes, so the length must be even; on false the buffer is left
		// unchanged.
		if (targetLength % 2 != 0)
		{
			// not an even number of bytes (16-bit sample)
			return false;
		}
		
		// loop
		for (int i = targetIndex; i < targetIndex + targetLength; i += 2)
		{
	        // write the sample to both channels
			short sample = SoundUtility.readPcmShort(targetData, i);
	        // Each 16-bit sample is written twice (left, right), so 4 input bytes become 8 output
	        // bytes.
	        SoundUtility.writePcmShort(sample, data, index);
	        index += 2;
	        SoundUtility.writePcmShort(sample, data, index);
	        index += 2;
		}
		
		// The buffer now points to a new array starting at 0; other buffers sharing the old array
		// keep the mono data.
		setData(data);
		setIndex(0);
		setLength(length);
		
		return true;
    }
	
	/**
	 * Converts stereo (2-channel) audio data to mono audio data. This method
	 * is a performance optimization that operates on the audio data in-place.
	 */
	public boolean convertStereoToMono()
    {
		// prepare
		byte[] targetData = getData();
		int targetIndex = getIndex();
		int targetLength = getLength();
		
		// Output goes into the same array the input is read from; this works because the write
		// position (2 bytes per frame) never passes the read position (4 bytes per frame).
		byte[] data = getData();
        int dataIndex = getIndex();
        // Half the bytes remain, e.g. 1920 stereo bytes become 960 mono bytes; the index is kept
        // as it is.
        int length = getLength() / 2;
		
		// A stereo frame is 4 bytes (two 16-bit samples); on false the buffer is left unchanged.
		if (targetLength % 4 != 0)
		{
			// not a whole number of stereo frames (two 16-bit samples)
			return false;
		}
		
		// loop
		for (int i = targetIndex; i < targetIndex + targetLength; i += 4)
		{
	        // average the two channels
	        int a = SoundUtility.readPcmShort(targetData, i);
	        int b = SoundUtility.readPcmShort(targetData, i + 2);
	        // Averaging in int avoids short overflow; the result always lies in the 16-bit range,
	        // e.g. (32767 + 32767) / 2 = 32767. Integer division truncates toward zero.
	        int sample = (a + b) / 2;
	        SoundUtility.writePcmShort((short)sample, data, dataIndex);
	        dataIndex += 2;
		}
		
		setLength(length);
		
		return true;
    }	
	
    /**
     * The encoded frames are cached per codec key, so each codec encodes this buffer at most once;
     * a null result is not cached and is retried on the next call.
     */
    byte[][] encode(AudioCodec codec)
    {
    	byte[][] encodedData = null;
    	Holder<byte[][]> holder = new Holder<byte[][]>(encodedData);
    	boolean handled = HashMapExtensions.<String, byte[][]>tryGetValue(__encodedData, codec.getKey(), holder);
    	encodedData = holder.getValue();
    	
    	if (!handled)
    	{
    		encodedData = codec.encodeInternal(this);
    		if (encodedData != null)
    		{
    			HashMapExtensions.getItem(__encodedData).put(codec.getKey(), encodedData);
    		}
    	}

        return encodedData;
    }
	
	/**
	 * Converts a signed 16-bit (short) sample to a floating point sample.
	 * @param sample Signed 16-bit sample.
	 */
	public static float floatFromShort(short sample)
	{
		// Divides by 32768, so -32768 maps to exactly -1.0 and 32767 to just under 1.0; the clamps
		// below never trigger for a short input.
		float scaled = (sample / 32768.0f);
		scaled = scaled > +1.0f ? +1.0f : scaled;
		scaled = scaled < -1.0f ? -1.0f : scaled;
		return scaled;
	}

	/**
	 * Converts audio binary data to floating point samples.
	 * @param value Audio binary data.
	 */
	public static float[] floatsFromBinary(byte[] value)
	{
		return floatsFromBinary(value, 0, ArrayExtensions.getLength(value));
	}
	
	/**
	 * Converts audio binary data to floating point samples.
	 * @param value Audio binary data.
	 * @param valueOffset Offset into the audio binary data.
	 * @param length Number of bytes to convert.
	 * @param samples Audio samples.
	 * @param samplesIndex Index into the audio samples.
	 */
	public static void floatsFromBinary(byte[] value, int valueOffset, int length, float[] samples, int samplesIndex)
	{
		int samplesIndex2 = samplesIndex;
		// Reads 4 bytes per float; a length that is not a multiple of 4 still reads a partial
		// final step, so callers pass whole samples.
		for (int i = valueOffset; i < valueOffset + length; i += 4)
		{
			float f32Sample = SoundUtility.readPcmFloat(value, i);
			samples[samplesIndex2] = f32Sample;
			samplesIndex2++;
		}
	}
	
	/**
	 * Converts audio binary data to floating point samples.
	 * @param value Audio binary data.
	 * @param valueOffset Offset into the audio binary data.
	 * @param length Number of bytes to convert.
	 */
	public static float[] floatsFromBinary(byte[] value, int valueOffset, int length)
	{
		// Integer division drops trailing bytes from the count, e.g. length 10 gives 2 samples,
		// while the loop still makes 3 reads.
		float[] samples = new float[length / 4];
		floatsFromBinary(value, valueOffset, length, samples, 0);
		return samples;
	}	
	
	/**
	 * Converts signed 16-bit (short) samples to floating point samples.
	 * @param samples Audio samples.
	 * @param offset Offset into the audio samples.
	 * @param length Number of samples to convert.
	 */
	public static float[] floatsFromShorts(short[] samples, int offset, int length)
	{
		float[] floats = new float[length];
		floatsFromShorts(samples, offset, length, floats, 0);
		return floats;
	}
	
	/**
	 * Converts signed 16-bit (short) samples to floating point samples.
	 * @param samples Audio samples.
	 */
	public static float[] floatsFromShorts(short[] samples)
	{
		return floatsFromShorts(samples, 0, ArrayExtensions.getLength(samples));
	}
	
	/**
	 * Converts signed 16-bit (short) samples to floating point samples.
	 * @param samples Audio samples.
	 * @param offset Offset into the audio samples.
	 * @param length Number of samples to convert.
	 * @param floats Floats.
	 * @param outOffset Index into the floats.
	 */
	public static void floatsFromShorts(short[] samples, int offset, int length, float[] floats, int outOffset)
	{
		int outOffset2 = outOffset;
		for (int i = offset; i < offset + length; i++)
		{
			floats[outOffset2] = floatFromShort(samples[i]);
			outOffset2++;
		}
	}	
		
	/**
	 * Returns the buffer data.
	 */
	public byte[] getData()
    {
		return _data;
	}
	
	/**
	 * Returns null when this codec key has never been cached.
	 */
	byte[][] getEncodedData(String codecKey)
    {
    	byte[][] encodedData = null;
    	Holder<byte[][]> holder = new Holder<byte[][]>(encodedData);
    	boolean handled = HashMapExtensions.<String, byte[][]>tryGetValue(__encodedData, codecKey, holder);
    	encodedData = holder.getValue();
    	
    	if (!handled)
    	{
    		return null;
    	}

        return encodedData;
    }
	
	/**
	 * Returns the buffer starting index.
	 */
	public int getIndex()
    {
		return _index;
	}

	/**
	 * Returns the buffer length.
	 */
	public int getLength()
    {
		return _length;
	}

	/**
	 * Returns the previous buffer.
	 */
	public AudioBuffer getPreviousBuffer()
	{
		// Only the first entry is returned; an empty or null array gives null.
		return getPreviousBuffers() != null && ArrayExtensions.getLength(getPreviousBuffers()) != 0 ? getPreviousBuffers()[0] : null;
	}

	/**
	 * Returns the previous buffers.
	 */
	public AudioBuffer[] getPreviousBuffers()
	{
		return _previousBuffers;
	}
	
	/**
	 * Mutes the audio buffer.
	 */
	public void mute()
	{
		// Zeroes only the range [index, index + length) in place, which is 16-bit PCM silence;
		// aliasing buffers see the change.
		BitAssistant.set(getData(), getIndex(), getLength(), 0x00);
	}
	
	/**
	 * Sets the buffer data.
	 * @param value The buffer data.
	 */
	public void setData(byte[] value)
    {
		_data = value;
	}
	
	/**
	 * Sets the buffer starting index.
	 * @param value The buffer starting index.
	 */
	public void setIndex(int value)
    {
		_index = value;
	}
	
	/**
	 * Sets the buffer length.
	 * @param value The buffer length.
	 */
	public void setLength(int value)
    {
		_length = value;
	}

	/**
	 * Sets the previous buffer.
	 * @param value The buffer.
	 */
	public void setPreviousBuffer(AudioBuffer value)
	{
		if (value == null)
		{
			setPreviousBuffers(null);
		}
		else
		{
			setPreviousBuffers(new AudioBuffer[]{ value });
		}
	}

	/**
	 * Sets the previous buffers.
	 * @param value The buffers.
	 */
	public void setPreviousBuffers(AudioBuffer[] value)
	{
		_previousBuffers = value;
	}
	
	/**
	 * Converts a floating point sample to a signed 16-bit (short) sample.
	 * @param sample Floating point sample.
	 */
	public static short shortFromFloat(float sample)
	{
    	// Mirrors floatFromShort: 1.0 becomes 32768, which is clamped to 32767; out-of-range input
    	// saturates instead of wrapping.
    	float a = sample * 32768f;
    	float b = a > 32767f ? 32767f : a;
    	float c = b < -32768f ? -32768f : b;
    	
        // The cast truncates toward zero, e.g. 0.5 / 32768 becomes 0.
        return (short)c;
	}

	/**
	 * Converts audio binary data to signed 16-bit (short) samples.
	 * @param value Audio binary data.
	 */
	public static short[] shortsFromBinary(byte[] value)
	{
		return shortsFromBinary(value, 0, ArrayExtensions.getLength(value));
	}
	
	/**
	 * Converts audio binary data to signed 16-bit (short) samples.
	 * @param value Audio binary data.
	 * @param offset Offset into audio binary data.
	 * @param length Number of bytes to convert.
	 */
	public static short[] shortsFromBinary(byte[] value, int offset, int length)
	{
		// An odd byte count is rounded down, e.g. 5 bytes give 2 samples, while the loop still
		// reads a third time at offset + 4.
		short[] samples = new short[length / 2];
		shortsFromBinary(value, offset, length, samples, 0);
		return samples;
	}
	
    /**
    * Converts audio binary data to signed 16-bit (short) samples.
    * @param value Audio binary data.
    * @param offset Offset into audio binary data.
    * @param length Number of bytes to convert.
    * @param samples Audio samples.
    * @param samplesIndex Index into audio samples.
    */
    public static void shortsFromBinary(byte[] value, int offset, int length, short[] samples, int samplesIndex)
    {
    	int samplesIndex2 = samplesIndex;
        for (int i = offset; i < offset + length; i += 2)
        {
            short sample = SoundUtility.readPcmShort(value, i);
            samples[samplesIndex2] = sample;
            samplesIndex2++;
        }
    }	
	
	/**
	 * Converts floating point samples to signed 16-bit (short) samples.
	 * @param floats Floats.
	 */
	public static short[] shortsFromFloats(float[] floats)
	{
		return shortsFromFloats(floats, 0, ArrayExtensions.getLength(floats));
	}
	
    /**
    * Converts floating point samples to signed 16-bit (short) samples.
    * @param floats Floats.
    * @param offset Offset into floats.
    * @param length Number of floats to convert.
    * @param samples Audio samples.
    * @param samplesIndex Index into audio samples.
    */
	public static void shortsFromFloats(float[] floats, int offset, int length, short[] samples, int samplesIndex)
	{
		int samplesIndex2 = samplesIndex;
        for (int i = offset; i < offset + length; i++)
        {
        	short sample = shortFromFloat(floats[i]);
            samples[samplesIndex2] = sample;
            samplesIndex2++;
        }
	}	
	
	/**
	 * Converts floating point samples to signed 16-bit (short) samples.
	 * @param floats Floats.
	 * @param offset Offset into floats.
	 * @param length Number of floats to convert.
	 */
	public static short[] shortsFromFloats(float[] floats, int offset, int length)
	{
		short[] samples = new short[length];
		shortsFromFloats(floats, offset, length, samples, 0);
		return samples;
	}

	/**
	 * Creates a new audio buffer from the audio data.
	 * @param data The audio data.
	 */
    public AudioBuffer(byte[] data)
    {
        // A null data array gives whatever length ArrayExtensions.getLength returns for null.
        this(data, 0, ArrayExtensions.getLength(data));
    }
    
	/**
	 * Creates a new audio buffer from the audio data, starting index, and length (in bytes). 
	 * @param data The audio data.
	 * @param index The starting index.
	 * @param length The length (in bytes).
	 */
    public AudioBuffer(byte[] data, int index, int length)
    {
        setData(data);
        setIndex(index);
        setLength(length);
    }
    
    private byte[] _data;
    private int _index;
    private int _length;
    private AudioBuffer[] _previousBuffers;
    /**
     * Per-instance cache used by encode and getEncodedData, keyed by AudioCodec.getKey().
     */
    private HashMap<String, byte[][]> __encodedData = new HashMap<String, byte[][]>();
}
