/*
 * Abstract argument type whose only member reports the newly chosen audio device number.
 */
package fm.icelink.webrtc;

import fm.Dynamic;

/**
 * Arguments for a local media stream whose audio device changed.
 */
public abstract class LocalMediaStreamAudioDeviceNumberChangeArgs extends Dynamic {
	public abstract int getNewDeviceNumber();
}
