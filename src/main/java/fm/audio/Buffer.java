/*
 * Holds a reference to the array with a start offset and a byte count, and only bytes index
 * through index + length - 1 are audio. Nothing is copied or checked.
 */
package fm.audio;

/**
 * A slice of a byte array holding 16-bit PCM audio.
 */
public class Buffer {
    private byte[] data;
    private int index;
    private int length;

    public Buffer(byte[] data, int index, int length) {
        this.data = data;
        this.index = index;
        this.length = length;
    }

    public byte[] getData() {
        return data;
    }

    public int getIndex() {
        return index;
    }

    public int getLength() {
        return length;
    }
}
