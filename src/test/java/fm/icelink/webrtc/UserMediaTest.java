/*
 * Drives a LocalMediaStream built by UserMedia.getMedia from a tone source and a colour-bar source
 * through its life. The test checks device labels and frame sizes, then checks that mute sends
 * silent frames, that pause sends none until resume, and that stop ends both audio and video.
 * Either outcome of getMedia goes into one queue, so a failure shows up in the assertion message.
 */
package fm.icelink.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import fm.DoubleAction;
import fm.SingleAction;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class UserMediaTest
{
    /**
     * True only when every sample is zero; an empty buffer also counts as silent.
     */
    private static boolean silent(AudioBuffer buffer)
    {
        for (short sample : AudioBuffer.shortsFromBinary(buffer.getData(), buffer.getIndex(), buffer.getLength()))
        {
            if (sample != 0)
            {
                return false;
            }
        }
        return true;
    }

    /**
     * Waits 100 ms and then drops whatever was captured, so frames from before a state change are
     * not checked.
     */
    private static void drain(BlockingQueue<?> queue) throws Exception
    {
        Thread.sleep(100);
        queue.clear();
    }

    @Test
    public void getMediaStartsMutesPausesAndStopsTheLocalStream() throws Exception
    {
        final BlockingQueue<Object> results = new LinkedBlockingQueue<Object>();
        GetMediaArgs args = new GetMediaArgs(true, true);
        args.setAudioCaptureProvider(new ToneAudioCaptureProvider(440));
        args.setVideoCaptureProvider(new ColorBarVideoCaptureProvider());
        args.setOnSuccess(new SingleAction<GetMediaSuccessArgs>() { public void invoke(GetMediaSuccessArgs e) { results.add(e); } });
        args.setOnFailure(new SingleAction<GetMediaFailureArgs>() { public void invoke(GetMediaFailureArgs e) { results.add(e); } });
        UserMedia.getMedia(args);

        Object result = results.poll(5, TimeUnit.SECONDS);
        assertTrue(String.valueOf(result), result instanceof GetMediaSuccessArgs);
        GetMediaSuccessArgs success = (GetMediaSuccessArgs)result;
        // The labels come from the capture providers that were passed in.
        assertEquals("Tone (440.0 Hz)", success.getAudioDeviceLabel());
        assertEquals("Colour Bars", success.getVideoDeviceLabel());
        LocalMediaStream stream = success.getLocalStream();

        final BlockingQueue<AudioBuffer> audio = new LinkedBlockingQueue<AudioBuffer>();
        final BlockingQueue<VideoBuffer> video = new LinkedBlockingQueue<VideoBuffer>();
        stream.addOnAudioCaptured(new DoubleAction<Object, AudioFrameCapturedArgs>() { public void invoke(Object s, AudioFrameCapturedArgs e) { audio.add(e.getBuffer()); } });
        stream.addOnVideoCaptured(new DoubleAction<Object, VideoFrameCapturedArgs>() { public void invoke(Object s, VideoFrameCapturedArgs e) { video.add(e.getBuffer()); } });

        // 20 ms of 48 kHz stereo, and 320x240 frames (the defaults)
        AudioBuffer frame = audio.poll(2, TimeUnit.SECONDS);
        assertEquals(3840, frame.getLength());
        // The 440 Hz tone must produce non-zero samples before mute is tried.
        assertFalse(silent(frame));
        VideoBuffer picture = video.poll(2, TimeUnit.SECONDS);
        assertEquals(320, picture.getWidth());
        assertEquals(240, picture.getHeight());

        // Muted audio keeps arriving, but every sample is zero.
        assertTrue(stream.muteAudio());
        drain(audio);
        assertTrue(silent(audio.poll(2, TimeUnit.SECONDS)));
        assertTrue(stream.unmuteAudio());

        // Pause stops audio frames entirely; resume brings them back within 2 s.
        assertTrue(stream.pauseAudio());
        drain(audio);
        assertNull(audio.poll(200, TimeUnit.MILLISECONDS));
        assertTrue(stream.resumeAudio());
        assertNotNull(audio.poll(2, TimeUnit.SECONDS));

        // After stop, neither queue receives anything once it has been drained.
        stream.stop();
        drain(audio);
        drain(video);
        assertNull(audio.poll(200, TimeUnit.MILLISECONDS));
        assertNull(video.poll(10, TimeUnit.MILLISECONDS));
    }
}
