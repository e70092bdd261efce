package fm.audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.util.Locale;

/**
 * Renders audio through an AudioTrack, fed from a ring buffer by a playback thread.
 */
public class AndroidRenderer {


    /**
     * Shared default copied by the constructor; later changes affect only renderers created
     * afterwards.
     */
    private static int defaultAudioStreamType = AudioManager.STREAM_MUSIC;

    public static int getDefaultAudioStreamType() {
        return defaultAudioStreamType;
    }

    public static void setDefaultAudioStreamType(int streamType) {
        defaultAudioStreamType = streamType;
    }

    /**
     * Gets or sets the stream type.
     *
     * <p>Defaults to AudioManager.STREAM_MUSIC.
     */
    private int audioStreamType;

    public int getAudioStreamType() {
        return audioStreamType;
    }

    public void setAudioStreamType(int value) {
        audioStreamType = value;
    }


    public AndroidRenderer() {
        setAudioStreamType(getDefaultAudioStreamType());
    }

    private byte[] ringBuffer;
    int sampleRate, channels, chunkBytes, chunkMillis;
    private int writePos, readPos;
    AudioTrack track;
    volatile long bytesRead, bytesWritten;
    int bytesPerSample = 2;         // Assuming 16-bit samples
    /**
     * Playback waits until 200 ms of audio has been written in total. Until then it plays silence
     * instead of the queued data.
     */
    int minBufferedMs = 200;     // must have at least 200ms of audio data in ringbuffer before we start playing, or else add silence as padding
    /**
     * With the 200 ms minimum this gives 400 ms of capacity; at 48000 Hz stereo that is
     * 48000*2*2*400/1000 = 76800 bytes.
     */
    private int bufferDurationMs = minBufferedMs * 2;     // make our ringbuffer 2x bigger than the minimum buffered duration
    int prefillChunks = 2;
    private Thread playbackThread;
    boolean running;
    boolean stopped;
    RenderEvent listener;

    public void initialize(RenderEvent eventHandler, int rate, int channelCount) {
        // Keep references
        listener = eventHandler;
        sampleRate = rate;
        channels = channelCount;

        // The listener is used before any check, so eventHandler must not be null.
        listener.onInfoMessageLogged(String.format(Locale.getDefault(), "Audio render: %dHz, %d channels", rate, channels));

        // The track's minimum buffer is written in chunks of half its size, while the
        // ring buffer can hold considerably more audio than that.
        int channelLayout = channels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int minBuffer = AudioTrack.getMinBufferSize(rate, channelLayout, AudioFormat.ENCODING_PCM_16BIT);
        // Example: a 7680-byte minimum buffer gives 3840-byte chunks, which at 48000 Hz stereo is
        // 3840*1000/(2*48000*2) = 20 ms. Integer division truncates chunkMillis.
        chunkBytes = minBuffer / prefillChunks;
        chunkMillis = ((1000 * chunkBytes) / (channels * rate * bytesPerSample));

        // Initialize ring buffer
        writePos = readPos = 0;
        bytesRead = bytesWritten = 0;
        ringBuffer = new byte[(rate * channels * bytesPerSample * bufferDurationMs) / 1000];

        // Allocate the sound player
        track = new AudioTrack(
                getAudioStreamType(),
                rate,
                channelLayout,
                AudioFormat.ENCODING_PCM_16BIT,
                minBuffer,
                AudioTrack.MODE_STREAM);

        // The playback thread starts here, so initialize must be called once, before render.
        startPlayback();
    }

    public void destroy() {
        stopPlayback();
        if (track != null) {
            track.release();
        }
        listener = null;
    }

    public void render(Buffer buffer) {
        // Free space is capacity minus unread bytes; a buffer that would overflow is dropped
        // whole, never partly written.
        if (buffer.getLength() + (int)(bytesWritten - bytesRead) <= ringBuffer.length) {
            enqueue(buffer.getData(), buffer.getIndex(), buffer.getLength());
        } else {
            listener.onDebugMessageLogged(String.format(Locale.getDefault(), "Audio buffer overrun. Dropping %dms of data.",
                    (1000 * buffer.getLength()) / (channels * sampleRate * bytesPerSample)));
        }
    }

    private void startPlayback() {
        running = true;
        stopped = false;

        // Create and start playback thread
        playbackThread = new PlaybackThread(this);
        playbackThread.start();
    }

    private void stopPlayback() {
        // Stop the playback thread and wait until it has finished
        running = false;
        // Waits for the playback thread to stop the track before destroy releases it. If the
        // thread was never started, there is nothing to wait for.
        while (playbackThread != null && !stopped) {
            try {
                Thread.sleep(10);
            } catch (Exception e) {
            }
        }
    }

    private void enqueue(byte[] data, int pos, int length) {
        // Strict < sends an exact fit to the end into the wrap branch, where it copies zero
        // wraparound bytes.
        if (writePos + length < ringBuffer.length) {
            System.arraycopy(data, pos, ringBuffer, writePos, length);
            writePos += length;
        } else {
            // The write wraps around the edge of the circular buffer, so we need two array copies
            int remainingBytesToEndOfBuffer = ringBuffer.length - writePos;
            System.arraycopy(data, pos, ringBuffer, writePos, remainingBytesToEndOfBuffer);
            writePos = 0;
            int wraparoundBytes = length - remainingBytesToEndOfBuffer;
            System.arraycopy(data, pos + remainingBytesToEndOfBuffer, ringBuffer, writePos, wraparoundBytes);
            writePos += wraparoundBytes;
        }
        if (writePos == ringBuffer.length)
            writePos = 0;   // If our write pos lands exactly at the end of the ringbuffer, loop back around to 0
        // bytesWritten and bytesRead are volatile and each is updated on a single thread;
        // their difference is the queued byte count.
        bytesWritten += length;
    }

    // Used on the playback thread
    final void dequeue(byte[] data, int pos, int length) {
        if (readPos + length < ringBuffer.length) {
            System.arraycopy(ringBuffer, readPos, data, pos, length);
            readPos += length;
        } else {
            // The read wraps around the edge of the circular buffer, so we need two array copies
            int remainingBytesToEndOfBuffer = ringBuffer.length - readPos;
            System.arraycopy(ringBuffer, readPos, data, pos, remainingBytesToEndOfBuffer);
            readPos = 0;
            int wraparoundBytes = length - remainingBytesToEndOfBuffer;
            System.arraycopy(ringBuffer, readPos, data, pos + remainingBytesToEndOfBuffer, wraparoundBytes);
            readPos += wraparoundBytes;
        }
        if (readPos == ringBuffer.length)
            readPos = 0;    // If our read pos lands exactly at the end of the ringbuffer, loop back around to 0
        bytesRead += length;
    }
}
