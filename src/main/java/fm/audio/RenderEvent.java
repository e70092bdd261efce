/*
 * Only info and debug messages are reported here, with no audio callback.
 */
package fm.audio;

/**
 * Receives the log messages of an AndroidRenderer.
 */
public interface RenderEvent {
    void onInfoMessageLogged(String message);

    void onDebugMessageLogged(String message);
}
