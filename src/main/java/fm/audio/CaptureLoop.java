/*
 * Loops while capturer.capturing stays true and allocates a fresh array for each chunk, so a
 * buffer already handed out is never overwritten. A negative read or a released recorder ends the
 * loop.
 */
package fm.audio;

/**
 * Reads 20 ms chunks from the capturer's AudioRecord while it is capturing and hands each one to
 * the capturer's listener.
 */
class CaptureLoop implements Runnable {
    private final AndroidCapturer capturer;
    private final int chunkBytes;

    CaptureLoop(AndroidCapturer capturer, int channels, int sampleRate, int minBufferSize) {
        this.capturer = capturer;
        // A chunk never exceeds the recorder's own buffer.
        chunkBytes = Math.min(sampleRate * channels * 2 / 50, minBufferSize);
    }

    @Override
    public void run() {
        while (capturer.capturing) {
            byte[] data = new byte[chunkBytes];
            int read;
            try {
                read = capturer.recorder.read(data, 0, chunkBytes);
            } catch (IllegalStateException e) {
                // stop() released the recorder under us
                return;
            }
            // Read once, so the null check and the call use the same listener.
            CaptureEvent listener = capturer.listener;
            if (read < 0) {
                if (listener != null) {
                    listener.onErrorMessageLogged("Audio capture read failed with error " + read + ".");
                }
                return;
            }
            // capturing is checked again so a chunk read while stopping is not delivered. Empty
            // reads are skipped.
            if (read > 0 && capturer.capturing && listener != null) {
                listener.onAudioCaptured(new Buffer(data, 0, read));
            }
        }
    }
}
