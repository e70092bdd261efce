/*
 * Mixes 16-bit PCM audio from keyed sources into one output stream with a fixed clock rate,
 * channel count and packet time. Callers register a source with addSource, or implicitly through
 * addSourceFrame, which converts each incoming buffer and queues it in that source. start launches
 * a background thread running loop, which once per packet time reads one packet from every source,
 * sums them and passes the result to the onFrame handlers; stop ends the loop. The sources map is
 * shared between callers and the mix thread, and each access to it holds sourcesLock.
 */
package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.Delegate;
import fm.HashMapExtensions;
import fm.Holder;
import fm.Log;
import fm.ManagedStopwatch;
import fm.ManagedThread;
import fm.SingleAction;
import fm.StringExtensions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class AudioMixer
{
    private int clockRate;

    private int channels;

    private int packetTime;

    private SingleAction onFrame;

    public void addOnFrame(SingleAction value)
    {
        onFrame = (SingleAction) Delegate.combine(onFrame, value);
    }

    private boolean threadActive = false;

    private Object threadActiveLock = new Object();

    /**
     * Identifies the current mix thread; loop exits once this no longer equals its own thread, so
     * a stop followed quickly by a start cannot leave two loops mixing.
     */
    private volatile ManagedThread loopThread = null;

    public void addSource(String key, int clockRate, int channels)
    {
        // The source converts from the given rate and channels to the mixer's output format.
        AudioMixerSource source = new AudioMixerSource(clockRate, channels, this.getClockRate(), this.getChannels());

        synchronized (sourcesLock)
        {
            fm.HashMapExtensions.add(sources, key, source);
        }

        fm.Log.info(fm.StringExtensions.concat("Added audio mixer source: ", key));
    }

    private HashMap sources = new HashMap();

    private Object sourcesLock = new Object();

    /**
     * Adds an audio buffer from a mixer source.
     */
    public boolean addSourceFrame(String key, AudioBuffer buffer)
    {
        AudioMixerSource source;

        synchronized (sourcesLock)
        {
            Holder holder = new Holder(null);
            boolean found = fm.HashMapExtensions.tryGetValue(sources, key, holder);
            source = (AudioMixerSource) holder.getValue();
            if (!found)
            {
                source = null;
            }

            // An unknown key gets a source that assumes the buffer already matches the output
            // format, so no resampler is set up for it.
            if (source == null)
            {
                source = new AudioMixerSource(this.getClockRate(), this.getChannels(), this.getClockRate(), this.getChannels());

                fm.HashMapExtensions.add(sources, key, source);

                fm.Log.info(fm.StringExtensions.concat("Added audio mixer source matching output clock rate and channels: ", key));
            }
        }

        // Written outside the lock; false means resampling or channel conversion failed and
        // nothing was queued.
        boolean resampled = source.write(buffer);

        if (!resampled)
        {
            fm.Log.error(fm.StringExtensions.format("Could not resample audio buffer for {0} in audio mixer.", key));
        }

        return resampled;
    }

    final void loop(ManagedThread thread)
    {
        // One packet of 16-bit samples is rate × channels × 2 bytes × seconds, e.g. 48000 Hz
        // stereo at 20 ms gives 48000*2*2*0.02 = 3840 bytes.
        byte[] mixBuffer = new byte[(int)(this.getClockRate() * this.getChannels() * 2 * (packetTime / (double)1000))];

        ManagedStopwatch stopWatch = new ManagedStopwatch();
        stopWatch.start();
        long totalTime = (long)0;
        // Converts stopwatch ticks to milliseconds so elapsed time can be compared with totalTime,
        // which grows by packetTime per packet.
        double tickDivisor = (double)1000 / (double)ManagedStopwatch.getFrequency();
        while (threadActive && loopThread == thread)
        {
            double elapsed = (stopWatch.getElapsedTicks() * tickDivisor);
            // Mixes packets until the count catches up with elapsed time, so after a late wake-up
            // several packets go out back to back and the average stays one per packetTime.
            while (totalTime < elapsed)
            {
                // Copying the sources under the lock lets reading and mixing run without blocking
                // addSource, removeSource or addSourceFrame.
                ArrayList<AudioMixerSource> localSources = new ArrayList<AudioMixerSource>();
                synchronized (sourcesLock)
                {
                    for (AudioMixerSource local : (Collection<AudioMixerSource>) fm.HashMapExtensions.getValues(sources))
                    {
                        localSources.add(local);
                    }
                }

                BitAssistant.set(mixBuffer, 0, fm.ArrayExtensions.getLength(mixBuffer), (byte)0);
                for (AudioMixerSource localSource : localSources)
                {
                    byte[] data = localSource.read();
                    if (data != null)
                    {
                        for (int dataIndex = 0; dataIndex < fm.ArrayExtensions.getLength(mixBuffer); dataIndex += 2)
                        {
                            // Shorter source data only contributes to the leading samples; the
                            // rest of the packet keeps only other sources' contributions. Sums of
                            // 16-bit samples saturate instead of wrapping.
                            if (dataIndex + 1 < fm.ArrayExtensions.getLength(data))
                            {
                                // For example 30000 + 10000 = 40000 is stored as 32767, and -20000
                                // + -20000 as -32768.
                                SoundUtility.writePcmShort((short)Math.max(-32768, Math.min(32767, SoundUtility.readPcmShort(mixBuffer, dataIndex) + SoundUtility.readPcmShort(data, dataIndex))), mixBuffer, dataIndex);
                            }
                        }
                    }
                }

                // Read once into a local so a concurrent removeOnFrame cannot null it between the
                // check and the call.
                SingleAction frameHandler = onFrame;
                if (frameHandler != null)
                {
                    frameHandler.invoke(new AudioBuffer(mixBuffer, 0, fm.ArrayExtensions.getLength(mixBuffer)));
                }

                totalTime += this.getPacketTime();
            }

            ManagedThread.sleep(this.getPacketTime());
        }

        stopWatch.stop();
    }

    public int getChannels()
    {
        return channels;
    }

    public int getClockRate()
    {
        return clockRate;
    }

    public int getPacketTime()
    {
        return packetTime;
    }

    public AudioMixer(int clockRate, int channels, int packetTime)
    {
        this.clockRate = clockRate;
        this.channels = channels;
        this.packetTime = packetTime;
    }

    public void removeOnFrame(SingleAction value)
    {
        onFrame = (SingleAction) Delegate.remove(onFrame, value);
    }

    public void removeSource(String key)
    {
        synchronized (sourcesLock)
        {
            fm.HashMapExtensions.remove(sources, key);
        }

        fm.Log.info(fm.StringExtensions.concat("Removed audio mixer source: ", key));
    }

    /**
     * Returns false if already running; the flag is set under the lock before any thread exists,
     * so concurrent calls start at most one loop.
     */
    public boolean start()
    {
        synchronized (threadActiveLock)
        {
            if (threadActive)
            {
                return false;
            }

            threadActive = true;
        }

        final AudioMixer thisParent = this;
        ManagedThread thread = new ManagedThread(new SingleAction<ManagedThread>()
        {
            public void invoke(ManagedThread thread)
            {
                thisParent.loop(thread);
            }
        });
        thread.setIsBackground(true);
        // Assigned before thread.start so the new loop's loopThread == thread test passes from its
        // first check.
        loopThread = thread;
        thread.start();

        fm.Log.info("Started audio mixer.");

        return true;
    }

    /**
     * Does not wait for the thread; the loop notices at its next check, after finishing any
     * packets already due.
     */
    public boolean stop()
    {
        synchronized (threadActiveLock)
        {
            if (!threadActive)
            {
                return false;
            }

            threadActive = false;
            loopThread = null;
        }

        fm.Log.info("Stopped audio mixer.");

        return true;
    }
}
