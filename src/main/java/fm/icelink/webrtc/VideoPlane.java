/*
 * Describes a byte range of one plane: the backing array, the start index and the length. The
 * array is kept as given and is not copied.
 */
package fm.icelink.webrtc;

/**
 * One plane of raw video: packed RGB/BGR, or a Y, U or V plane. A stride of 0 means the rows are
 * packed without padding.
 */
public class VideoPlane {
	private byte[] _data;
	private int _index;
	private int _length;
	/**
	 * No member here ever assigns the stride, so planes built by these constructors always report
	 * 0, meaning packed rows.
	 */
	private int _stride;

	public VideoPlane(byte[] data) {
		// Covers the whole array; a null array throws on data.length.
		this(data, 0, data.length);
	}

	public VideoPlane(byte[] data, int index, int length) {
		_data = data;
		_index = index;
		_length = length;
	}

	public byte[] getData() {
		return _data;
	}

	public int getIndex() {
		return _index;
	}

	public int getLength() {
		return _length;
	}

	public int getStride() {
		return _stride;
	}
}
