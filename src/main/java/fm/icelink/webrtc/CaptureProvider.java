/*
 * Defines a distinct type that adds no members to Dynamic.
 */
package fm.icelink.webrtc;

import fm.Dynamic;

public class CaptureProvider extends Dynamic {
}
