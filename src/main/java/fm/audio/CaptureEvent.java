/*
 * CaptureLoop calls onAudioCaptured for each chunk and onErrorMessageLogged when a read fails,
 * both from the thread running the loop.
 */
package fm.audio;

/**
 * Receives the audio an AndroidCapturer captures, and its log messages.
 */
public interface CaptureEvent {
    void onAudioCaptured(Buffer buffer);

    void onInfoMessageLogged(String message);

    void onWarnMessageLogged(String message);

    void onErrorMessageLogged(String message);
}
