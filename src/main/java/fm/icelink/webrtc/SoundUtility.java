/*
 * Converts PCM samples to and from their bytes at a given index, low byte first: a 16-bit signed
 * short takes two bytes and a 32-bit float takes four. The caller must leave room for the whole
 * sample at index, or the array access throws.
 */
package fm.icelink.webrtc;

/**
 * Reads and writes PCM samples in little-endian byte order (the order of javax.sound with
 * bigEndian false and of Android's 16-bit PCM).
 */
class SoundUtility {
	public static short readPcmShort(byte[] data, int index) {
		// Only the low byte is masked; the high byte's sign carries into the short, so the bytes
		// 0x00, 0x80 read as -32768 and 0xFF, 0x7F read as 32767.
		return (short)((data[index] & 0xFF) | (data[index + 1] << 8));
	}

	public static void writePcmShort(short value, byte[] data, int index) {
		data[index] = (byte)value;
		data[index + 1] = (byte)(value >> 8);
	}

	public static float readPcmFloat(byte[] data, int index) {
		// The top byte needs no mask, because shifting it by 24 pushes its sign-extended bits out
		// of the int.
		return Float.intBitsToFloat((data[index] & 0xFF) | ((data[index + 1] & 0xFF) << 8) | ((data[index + 2] & 0xFF) << 16) | (data[index + 3] << 24));
	}

	public static void writePcmFloat(float value, byte[] data, int index) {
		int bits = Float.floatToIntBits(value);
		for (int i = 0; i < 4; i++) {
			data[index + i] = (byte)(bits >> (8 * i));
		}
	}
}
