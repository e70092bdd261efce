/*
 * Holds one mixer input: each write resamples and converts a buffer to the mixer's output format
 * and stores a copy in a five-slot ring, and each read returns the next slot. Reads and writes
 * move separate indices that each wrap back to zero after the fifth slot.
 */
package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.BitAssistant;

class AudioMixerSource
{
    private int clockRate;

    private int channels;

    private int targetClockRate;

    private int targetChannels;

    private Resampler resampler;

    private AudioMixerSourceBuffer[] ring;

    public AudioMixerSource(int clockRate, int channels, int targetClockRate, int targetChannels)
    {
        this.clockRate = clockRate;
        this.channels = channels;
        this.targetClockRate = targetClockRate;
        this.targetChannels = targetChannels;

        if (clockRate != targetClockRate)
        {
            // Only created when the rates differ; otherwise resampleAndConvert receives a null
            // resampler.
            resampler = new Resampler(clockRate, targetClockRate);
        }

        ring = new AudioMixerSourceBuffer[5];
        for (int index = 0; index < fm.ArrayExtensions.getLength(ring); index++)
        {
            ring[index] = new AudioMixerSourceBuffer();
        }
    }

    public int getChannels()
    {
        return channels;
    }

    public int getClockRate()
    {
        return clockRate;
    }

    public int getTargetChannels()
    {
        return targetChannels;
    }

    public int getTargetClockRate()
    {
        return targetClockRate;
    }

    private int readIndex;

    public byte[] read()
    {
        // AudioMixer skips a null result.
        byte[] data = ring[readIndex].get();

        readIndex++;
        if (readIndex == fm.ArrayExtensions.getLength(ring))
        {
            readIndex = 0;
        }

        return data;
    }

    private int writeIndex;

    public boolean write(AudioBuffer buffer)
    {
        boolean result = false;

        if (Resampler.resampleAndConvert(buffer, resampler, channels, targetChannels))
        {
            // The copy is taken after resampleAndConvert has run on buffer, so the queued bytes
            // are whatever that call left in it.
            ring[writeIndex].put(BitAssistant.subArray(buffer.getData(), buffer.getIndex(), buffer.getLength()));

            writeIndex++;
            if (writeIndex == fm.ArrayExtensions.getLength(ring))
            {
                writeIndex = 0;
            }

            result = true;
        }

        return result;
    }
}
