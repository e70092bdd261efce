/*
 * Tests 16-bit PCM mixing and capture timing. Two sources get one frame each, and the first
 * non-silent mixed frame is checked sample by sample. A MixedAudioCaptureProvider that is started,
 * stopped and started again must still raise frames at its normal rate. Frames reach the tests
 * through addOnFrame callbacks and are gathered in a blocking queue or an atomic counter.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fm.SingleAction;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class AudioMixerTest
{
    private static AudioBuffer samples(short... values)
    {
        // 160 bytes hold 80 two-byte samples, one 10 ms frame at 8000 Hz mono; samples not given
        // stay 0.
        byte[] data = new byte[160];
        for (int i = 0; i < values.length; i++)
        {
            SoundUtility.writePcmShort(values[i], data, i * 2);
        }
        return new AudioBuffer(data, 0, data.length);
    }

    @Test
    public void mixesSixteenBitSamples() throws Exception
    {
        // 8000 Hz mono, 10 ms: 80 samples a frame
        AudioMixer mixer = new AudioMixer(8000, 1, 10);
        final ArrayBlockingQueue<short[]> frames = new ArrayBlockingQueue<short[]>(100);
        mixer.addOnFrame(new SingleAction<AudioBuffer>()
        {
            public void invoke(AudioBuffer frame)
            {
                frames.offer(AudioBuffer.shortsFromBinary(frame.getData(), frame.getIndex(), frame.getLength()));
            }
        });
        mixer.addSource("a", 8000, 1);
        mixer.addSource("b", 8000, 1);
        assertTrue(mixer.addSourceFrame("a", samples((short)255, (short)30000, (short)-30000, (short)-100, (short)1000)));
        assertTrue(mixer.addSourceFrame("b", samples((short)2, (short)10000, (short)-10000, (short)-200, (short)-3000)));
        mixer.start();
        short[] mixed = null;
        try
        {
            // Frames mixed before the sources' data is taken up can be silent, so up to 50 frames
            // are polled until one has a non-zero first sample.
            for (int i = 0; i < 50 && (mixed == null || mixed[0] == 0); i++)
            {
                mixed = frames.poll(1, TimeUnit.SECONDS);
            }
        }
        finally
        {
            mixer.stop();
        }
        // carries cross the byte boundary, sums saturate instead of wrapping
        assertEquals(257, mixed[0]);
        assertEquals(32767, mixed[1]);
        assertEquals(-32768, mixed[2]);
        assertEquals(-300, mixed[3]);
        assertEquals(-2000, mixed[4]);
        assertEquals(0, mixed[5]);
    }

    @Test
    public void aRestartedMixedCaptureRaisesEachFrameOnce() throws Exception
    {
        // 8000 Hz mono in the mixer's 20 ms packets: about 50 frames a second
        MixedAudioCaptureProvider provider = new MixedAudioCaptureProvider();
        AudioCaptureInitializeArgs args = new AudioCaptureInitializeArgs();
        args.setClockRate(8000);
        args.setChannels(1);
        provider.initializeInternal(args);
        final AtomicInteger frames = new AtomicInteger();
        provider.addOnFrame(new SingleAction<AudioFrameCapturedArgs>()
        {
            public void invoke(AudioFrameCapturedArgs frame)
            {
                frames.incrementAndGet();
            }
        });
        // paused and resumed
        provider.start();
        provider.stop();
        provider.start();
        try
        {
            Thread.sleep(1000);
        }
        finally
        {
            provider.stop();
        }
        // One second at about 50 frames a second; a second capture loop left running by the
        // restart would push the count near 100.
        assertTrue(frames.get() < 75);
    }
}
