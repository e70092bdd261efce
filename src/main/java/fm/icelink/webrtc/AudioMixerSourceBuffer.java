/*
 * Holds one packet at a time: put overwrites any packet not yet taken, and get returns the packet
 * and empties the slot under the same lock.
 */
package fm.icelink.webrtc;

/**
 * One slot of a mixer source's ring: holds a packet until the mixer takes it, so a packet is
 * mixed once at most.
 */
class AudioMixerSourceBuffer {
	private byte[] _data;

	public synchronized byte[] get() {
		byte[] data = _data;
		_data = null;
		return data;
	}

	public synchronized void put(byte[] data) {
		_data = data;
	}
}
