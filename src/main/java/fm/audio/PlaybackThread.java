package fm.audio;

import java.util.Arrays;
import java.util.Locale;

class PlaybackThread extends Thread {
    final AndroidRenderer renderer;

    PlaybackThread(AndroidRenderer renderer) {
        this.renderer = renderer;
    }

    /**
     * Runs until renderer.running is cleared, writing one chunk for each chunkMillis of elapsed
     * wall time.
     */
    @Override
    public void run() {
        // Give this thread urgent audio priority
        if (android.os.Process.getThreadPriority(android.os.Process.myTid()) != android.os.Process.THREAD_PRIORITY_URGENT_AUDIO) {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        }

        // Continuously write available data to the playback buffer
        long lastRunAt = 0, started = System.nanoTime();
        long timeMs = 0;
        byte[] chunkBuffer = new byte[renderer.chunkBytes];
        while (renderer.running) {
            long runAt = (System.nanoTime() - started) / 1000000;

            // Catches up on every chunk that is due, so a late wakeup produces several writes in a
            // row instead of drifting.
            while (timeMs < runAt) {
                int availableBytes = (int)(renderer.bytesWritten - renderer.bytesRead);
                // This compares total bytes ever written against the 200 ms threshold, so it only
                // holds back the very start of playback.
                if ((int)((1000 * (long)renderer.bytesWritten) / (renderer.channels * renderer.sampleRate * renderer.bytesPerSample)) < renderer.minBufferedMs)
                    availableBytes = 0; // reset to 0 if we're not yet buffered enough

                if (renderer.chunkBytes <= availableBytes) {
                    // There is enough data queued to fill this chunk completely
                    renderer.dequeue(chunkBuffer, 0, renderer.chunkBytes);
                } else if (availableBytes == 0) {
                    // There is not data at all queued to play, so write a chunk of silence
                    Arrays.fill(chunkBuffer, 0, renderer.chunkBytes, (byte)0);
                } else {
                    // There is some data available, but not enough for the chunk we were going to play.
                    // so we take what's available and add padding to fill up the entire buffer.
                    renderer.dequeue(chunkBuffer, 0, availableBytes);

                    // A partial chunk is topped up with silence so the track always gets exactly
                    // chunkBytes.
                    int bytesPadded = renderer.chunkBytes - availableBytes;
                    Arrays.fill(chunkBuffer, availableBytes, availableBytes + bytesPadded, (byte)0);
                    renderer.listener.onDebugMessageLogged(String.format(Locale.getDefault(), "Audio buffer underrun. Padding %dms of silence.",
                            (1000 * bytesPadded) / (renderer.channels * renderer.sampleRate * renderer.bytesPerSample)));
                }
                renderer.track.write(chunkBuffer, 0, renderer.chunkBytes);

                timeMs += renderer.chunkMillis;
            }

            // Once we have an initial buffer to play, start playback.
            if (lastRunAt < renderer.prefillChunks) {
                // lastRunAt is reused as a pass counter; play() starts after the second pass, once
                // prefillChunks chunks have been queued.
                if (++lastRunAt == 2)
                    renderer.track.play();
            }

            // Wait for a chunk of audio to have finished playing
            try {
                // If chunkMillis truncated to 0, the sleep returns at once and the loop spins,
                // because timeMs never advances.
                Thread.sleep(renderer.chunkMillis);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }

        // Stop the player
        renderer.track.stop();
        // Set last, after the track has stopped, so stopPlayback can safely return and destroy can
        // release the track.
        renderer.stopped = true;
    }
}
