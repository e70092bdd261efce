/*
 * Abstract argument type whose only member reports the newly chosen video device number.
 */
package fm.icelink.webrtc;

import fm.Dynamic;

/**
 * Arguments for a local media stream whose video device changed.
 */
public abstract class LocalMediaStreamVideoDeviceNumberChangeArgs extends Dynamic {
	public abstract int getNewDeviceNumber();
}
