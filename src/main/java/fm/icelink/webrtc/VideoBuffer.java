package fm.icelink.webrtc;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.Dynamic;
import fm.HashMapExtensions;
import fm.Holder;

import java.util.HashMap;

/** 
 * Represents raw video data.
 */
public class VideoBuffer extends Dynamic {
    /**
     * Caches encoded output per codec key so a frame sent through the same codec several times is
     * encoded only once.
     */
    private HashMap _encodedData;

    public static VideoBuffer createBlack(int width, int height) {
        return VideoBuffer.createCustom(width, height, 0x00, 0x00, 0x00);
    }

    public static VideoBuffer createBlue(int width, int height) {
        return VideoBuffer.createCustom(width, height, 0x00, 0x00, 0xFF);
    }

    /**
     * Builds a single packed 3-byte-per-pixel plane; width 8 by height 2 gives 16 pixels and 48
     * bytes. Width and height must still satisfy the constructor's divisibility rules.
     */
    public static VideoBuffer createCustom(int width, int height, int red, int green, int blue) {
        int len = width *  height;
        byte[] colorData = new byte[len * 3];
        byte redByte = (byte)red;
        byte greenByte = (byte)green;
        byte blueByte = (byte)blue;
        for (int i = 0; i < len; i++) {
            // Byte order follows the platform: on little-endian hosts pixels are written blue,
            // green, red, and on big-endian hosts red, green, blue.
            if (BitAssistant.isLittleEndian()) {
                colorData[i * 3] = blueByte;
                colorData[i * 3 + 1] = greenByte;
                colorData[i * 3 + 2] = redByte;
            } else {
                colorData[i * 3] = redByte;
                colorData[i * 3 + 1] = greenByte;
                colorData[i * 3 + 2] = blueByte;
            }
        }
        return new VideoBuffer(width, height, new VideoPlane(colorData));
    }

    public static VideoBuffer createCyan(int width, int height) {
        return VideoBuffer.createCustom(width, height, 0x00, 0xFF, 0xFF);
    }

    public static VideoBuffer createDarkBlue(int width, int height) {
        return VideoBuffer.createCustom(width, height, 0x00, 0x00, 0x80);
    }

    public static VideoBuffer createDarkGreen(int width, int height) {
        return VideoBuffer.createCustom(width, height, 0x00, 0x80, 0x00);
    }

    public static VideoBuffer createDarkRed(int width, int height) {
        return VideoBuffer.createCustom(width, height, 0x80, 0x00, 0x00);
    }

    public static VideoBuffer createGray(int width, int height) {
        return VideoBuffer.createCustom(width, height, 0x80, 0x80, 0x80);
    }

    public static VideoBuffer createGreen(int width, int height) {
        return VideoBuffer.createCustom(width, height, 0x00, 0xFF, 0x00);
    }

    public static VideoBuffer createMagenta(int width, int height) {
        return VideoBuffer.createCustom(width, height, 0xFF, 0x00, 0xFF);
    }

    public static VideoBuffer createOlive(int width, int height) {
        return VideoBuffer.createCustom(width, height, 0x80, 0x80, 0x00);
    }

    public static VideoBuffer createPurple(int width, int height) {
        return VideoBuffer.createCustom(width, height, 0x80, 0x00, 0x80);
    }

    public static VideoBuffer createRed(int width, int height) {
        return VideoBuffer.createCustom(width, height, 0xFF, 0x00, 0x00);
    }

    public static VideoBuffer createTeal(int width, int height) {
        return VideoBuffer.createCustom(width, height, 0x00, 0x80, 0x80);
    }

    public static VideoBuffer createWhite(int width, int height) {
        return VideoBuffer.createCustom(width, height, 0xFF, 0xFF, 0xFF);
    }

    public static VideoBuffer createYellow(int width, int height) {
        return VideoBuffer.createCustom(width, height, 0xFF, 0xFF, 0x00);
    }

    /** 
     * Creates a new instance of {@link VideoBuffer}.
     * @param width Width of the video frame in pixels.
     * @param height Height of the video frame in pixels.
     * @param plane The raw plane data.
     */
    public VideoBuffer(int width, int height, VideoPlane plane) {
        this(width, height, 0, new VideoPlane[] { plane });
    }

    /** 
     * Creates a new instance of {@link VideoBuffer}.
     * @param width Width of the video frame in pixels.
     * @param height Height of the video frame in pixels.
     * @param rotate Rotation of the image.
     * @param plane The raw plane data.
     */
    public VideoBuffer(int width, int height, int rotate, VideoPlane plane) {
        this(width, height, rotate, new VideoPlane[] { plane });
    }

    /** 
     * Creates a new instance of {@link VideoBuffer}.
     * @param width Width of the video frame in pixels.
     * @param height Height of the video frame in pixels.
     * @param planes The raw plane data.
     */
    public VideoBuffer(int width, int height, VideoPlane[] planes) {
        this(width, height, 0, planes);
    }

    /** 
     * Creates a new instance of {@link VideoBuffer}.
     * @param width Width of the video frame in pixels.
     * @param height Height of the video frame in pixels.
     * @param rotate Rotation of the image.
     * @param planes The raw plane data.
     */
    public VideoBuffer(int width, int height, int rotate, VideoPlane[] planes) {
        super();
        this._encodedData = new HashMap();

        try {
            // Width must be a multiple of 8 and height a multiple of 2; for example 640x480 is
            // accepted, while 642x480 and 640x481 are rejected with an unchecked rethrow.
            if (width % 8 != 0) {
                throw new Exception("Video width must be divisible by 8.");
            }
            if (height % 2 != 0) {
                throw new Exception("Video height must be divisible by 2.");
            }

            this.setWidth(width);
            this.setHeight(height);
            this.setRotate(rotate);
            this.setPlanes(planes);
        } catch (Throwable undeclared$) {
            throw rethrow$(undeclared$);
        }
    }

    byte[] encode(VideoCodec videoCodec) {
        Holder encodedData = new Holder(null);
        // A failed lookup is told apart from the presence flag, not from the stored value.
        boolean dataExists = HashMapExtensions.tryGetValue(_encodedData, videoCodec.getKey(), encodedData);
        byte[] data = (byte[])encodedData.getValue();
        if (!dataExists) {
            data = videoCodec.encodeInternal(this);
            // A null result is not cached, so a later call with that codec tries encoding again.
            if (data != null) {
                HashMapExtensions.getItem(_encodedData).put(videoCodec.getKey(), data);
            }
        }
        return data;
    }

    /**
     * Returns null when nothing has been encoded yet under the key; only encode fills this cache.
     */
    byte[] getEncodedData(String key) {
        Holder encodedData = new Holder(null);
        boolean dataExists = HashMapExtensions.tryGetValue(_encodedData, key, encodedData);
        byte[] data = (byte[])encodedData.getValue();
        if (!dataExists) {
            return null;
        }
        return data;
    }

    private int _height;
    /** 
     * Gets the height of the video frame in pixels.
     * @return The height of the video frame in pixels.
     */
    public int getHeight() {
        return _height;
    }
    public void setHeight(int value) {
        _height = value;
    }

    private VideoPlane[] _planes;
    /** 
     * Gets the first plane of raw video data.
     * @return The first plane of raw video data.
     */
    public VideoPlane getPlane() {
        // Null or empty planes both read as no plane.
        if (_planes == null || ArrayExtensions.getLength(_planes) == 0) {
            return null;
        }
        else {
            return _planes[0];
        }
    }
    /** 
     * Sets the first plane of raw video data.
     * @param value An argument used to set the first plane of raw video data.
     */
    public void setPlane(VideoPlane value) {
        // Null is ignored here, so this setter cannot clear the planes; setPlanes(null) can. A
        // non-null value replaces all existing planes with just this one.
        if (value != null) {
            _planes = new VideoPlane[] { value };
        }
    }

    /** 
     * Gets the planes of raw video data.
     * @return The planes of raw video data.
     */
    public VideoPlane[] getPlanes() {
        return _planes;
    }
    /** 
     * Sets the planes of raw video data.
     * @param value An argument used to set the planes of raw video data.
     */
    public void setPlanes(VideoPlane[] value) {
        _planes = value;
    }

    private VideoBuffer[] _previousBuffers;
    /** 
     * Gets the first previous video buffer.
     * @return The first previous video buffer.
     */
    public VideoBuffer getPreviousBuffer() {
        if (getPreviousBuffers() == null || ArrayExtensions.getLength(getPreviousBuffers()) == 0) {
            return null;
        }
        else {
            return getPreviousBuffers()[0];
        }
    }
    /** 
     * Sets the first previous video buffer.
     * @param value An argument used to set the first previous video buffer.
     */
    public void setPreviousBuffer(VideoBuffer value) {
        // Null clears the whole list, unlike setPlane, which ignores null.
        if (value == null) {
            setPreviousBuffers(null);
        }
        else {
            setPreviousBuffers( new VideoBuffer[] { value });
        }
    }

    /** 
     * Gets the previous video buffers.
     * @return The previous video buffers.
     */
    public VideoBuffer[] getPreviousBuffers() {
        return _previousBuffers;
    }
    /** 
     * Sets the previous video buffers.
     * @param value An argument used to set the video buffers.
     */
    public void setPreviousBuffers(VideoBuffer[] value) {
        _previousBuffers = value;
    }

    private int _rotate;
    /** 
     * Gets the rotation of the image.
     * @return The rotation of the image.
     */
    public int getRotate() {
        return _rotate;
    }
    public void setRotate(int value) {
        _rotate = value;
    }

    private int _width;
    /** 
     * Gets the width of the video frame in pixels.
     * @return The width of the video frame in pixels.
     */
    public int getWidth() {
        return _width;
    }
    public void setWidth(int value) {
        _width = value;
    }

    // Rethrows checked exceptions without declaring them.
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
