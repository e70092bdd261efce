/*
 * Turns video frames into JPEG images with ImageIO and back, and splits a JPEG into RTP packets
 * and rebuilds it from them. On send, packetize reads the quantization tables, frame size and
 * sampling from the JPEG's own headers and sends only those plus the scan data. On receive,
 * depacketize turns the first fragment into a complete header set and later fragments into bare
 * scan data. Joining a frame's outputs in offset order therefore gives a JPEG that decode can
 * read.
 */
package fm.icelink.webrtc;

import fm.icelink.RTCPPacket;
import fm.icelink.RTPPacket;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;
import javax.imageio.plugins.jpeg.JPEGHuffmanTable;

/**
 * Motion JPEG over RTP (RFC 2435): every frame is a baseline JPEG of its own. Packets carry the
 * 8-byte main header (fragment offset, type 1 for 4:2:0 or 0 for 4:2:2, Q 255, size in 8-pixel
 * blocks), the first one also the two quantization tables, then scan data; the receiver rebuilds
 * the JPEG headers from them with the standard Huffman tables.
 */
class JpegCodec extends VideoCodec {
	/**
	 * Scan bytes per packet. The first packet also carries 140 header bytes, so its payload can
	 * reach 1140 bytes.
	 */
	private static final int maxFragmentLength = 1000;

	public byte[] encode(VideoBuffer buffer) {
		try {
			ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
			ImageIO.write(ImageUtility.bufferToBufferedImage(buffer), "jpg", jpeg);
			return jpeg.toByteArray();
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	public VideoBuffer decode(byte[] payload) {
		try {
			BufferedImage image = ImageIO.read(new ByteArrayInputStream(payload));
			// ImageIO.read returns null when no installed reader recognises the bytes; that
			// becomes a null frame rather than an exception.
			if (image == null) {
				return null;
			}
			// Redrawn into a 3-byte BGR image so that bufferedImageToBuffer always gets one
			// layout, whatever image type the reader produced.
			BufferedImage bgr = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
			bgr.getGraphics().drawImage(image, 0, 0, null);
			return ImageUtility.bufferedImageToBuffer(bgr);
		} catch (Exception ex) {
			throw new RuntimeException(ex);
		}
	}

	private static int read16(byte[] data, int index) {
		return ((data[index] & 0xFF) << 8) | (data[index + 1] & 0xFF);
	}

	/**
	 * Splits a baseline JPEG into RFC 2435 packets; the last one is marked.
	 */
	public RTPPacket[] packetize(byte[] jpeg) {
		byte[][] tables = new byte[2][];
		int type = 1, width = 0, height = 0, scan = -1, end = jpeg.length;
		// Walks the marker segments that follow the start-of-image marker. Each segment is two
		// marker bytes plus a length that counts itself. The walk stops after the start-of-scan
		// segment, because entropy-coded data follows it and cannot be walked this way.
		for (int i = 2; i + 4 <= jpeg.length && scan < 0; ) {
			int marker = jpeg[i + 1] & 0xFF;
			int length = read16(jpeg, i + 2);
			if (marker == 0xDB) {
				// one or more tables: Pq/Tq, then 64 values
				for (int t = i + 4; t + 65 <= i + 2 + length; t += 65) {
					// Each table is read as one index byte plus 64 one-byte values. The low bit of
					// the index picks slot 0 or 1, so a later table for the same slot replaces an
					// earlier one.
					tables[jpeg[t] & 0x01] = java.util.Arrays.copyOfRange(jpeg, t + 1, t + 65);
				}
			} else if (marker == 0xC0) {
				height = read16(jpeg, i + 5);
				width = read16(jpeg, i + 7);
				// This is the first component's sampling byte: 0x21 gives type 0, and any other
				// value gives type 1.
				type = (jpeg[i + 11] & 0xFF) == 0x21 ? 0 : 1;
			} else if (marker == 0xDA) {
				scan = i + 2 + length;
			}
			i += 2 + length;
		}
		// Dropping the end-of-image marker leaves end on the last scan byte, so the marker is not
		// sent; depacketize adds it back on the marked packet.
		if (jpeg.length >= 2 && (jpeg[jpeg.length - 2] & 0xFF) == 0xFF && (jpeg[jpeg.length - 1] & 0xFF) == 0xD9) {
			end -= 2;
		}
		if (scan < 0 || tables[0] == null || tables[1] == null) {
			throw new RuntimeException("Not a baseline JPEG.");
		}
		ArrayList<RTPPacket> packets = new ArrayList<RTPPacket>();
		// The offset == 0 term makes even an empty scan produce one packet. For example, 2500 scan
		// bytes give fragments of 1000, 1000 and 500 bytes at offsets 0, 1000 and 2000.
		for (int offset = 0; offset == 0 || scan + offset < end; ) {
			int headerLength = offset == 0 ? 8 + 4 + 128 : 8;
			int length = Math.min(maxFragmentLength, end - scan - offset);
			byte[] payload = new byte[headerLength + length];
			payload[1] = (byte)(offset >> 16);
			payload[2] = (byte)(offset >> 8);
			payload[3] = (byte)offset;
			payload[4] = (byte)type;
			payload[5] = (byte)255;
			// Width and height are sent in 8-pixel units, one byte each, so 640x480 goes as 80 and
			// 60; integer division floors any other size.
			payload[6] = (byte)(width / 8);
			payload[7] = (byte)(height / 8);
			if (offset == 0) {
				// Quantization-table header: zero bytes, then the length 128 in bytes 10 and 11,
				// covering the two 64-byte tables that follow.
				payload[11] = (byte)128;
				System.arraycopy(tables[0], 0, payload, 12, 64);
				System.arraycopy(tables[1], 0, payload, 76, 64);
			}
			System.arraycopy(jpeg, scan + offset, payload, headerLength, length);
			packets.add(new RTPPacket(payload));
			offset += length;
		}
		packets.get(packets.size() - 1).setMarker(true);
		return packets.toArray(new RTPPacket[0]);
	}

	/**
	 * The packet's scan data; for the first fragment, preceded by the JPEG headers rebuilt from
	 * the RTP headers, for the last (marked) one followed by the end-of-image marker. Null for a
	 * packet too short to hold its headers.
	 */
	public byte[] depacketize(RTPPacket packet) {
		byte[] payload = packet.getPayload();
		if (payload.length < 8) {
			return null;
		}
		int offset = ((payload[1] & 0xFF) << 16) | ((payload[2] & 0xFF) << 8) | (payload[3] & 0xFF);
		byte[] end = packet.getMarker() ? new byte[] { (byte)0xFF, (byte)0xD9 } : new byte[0];
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		// Fragments after the first carry only the 8-byte main header before their scan data.
		if (offset > 0) {
			jpeg.write(payload, 8, payload.length - 8);
			jpeg.write(end, 0, end.length);
			return jpeg.toByteArray();
		}
		int tablesLength = payload.length >= 12 ? read16(payload, 10) : 0;
		// A first fragment must signal in-band tables (Q of 128 or more) and carry exactly the 128
		// table bytes that packetize writes; otherwise it yields null.
		if ((payload[5] & 0xFF) < 128 || tablesLength != 128 || payload.length < 12 + tablesLength) {
			return null;
		}
		int width = (payload[6] & 0xFF) * 8, height = (payload[7] & 0xFF) * 8;
		write(jpeg, 0xFF, 0xD8);
		for (int t = 0; t < 2; t++) {
			write(jpeg, 0xFF, 0xDB, 0, 67, t);
			jpeg.write(payload, 12 + 64 * t, 64);
		}
		// Baseline frame header with 8-bit precision and three components. The first component
		// uses table 0 with its sampling taken from the type; the other two use table 1 at
		// one-by-one.
		write(jpeg, 0xFF, 0xC0, 0, 17, 8, height >> 8, height, width >> 8, width, 3, 1, payload[4] == 0 ? 0x21 : 0x22, 0, 2, 0x11, 1, 3, 0x11, 1);
		JPEGHuffmanTable[] huffman = { JPEGHuffmanTable.StdDCLuminance, JPEGHuffmanTable.StdACLuminance, JPEGHuffmanTable.StdDCChrominance, JPEGHuffmanTable.StdACChrominance };
		int[] classes = { 0x00, 0x10, 0x01, 0x11 };
		for (int h = 0; h < 4; h++) {
			short[] lengths = huffman[h].getLengths();
			short[] values = huffman[h].getValues();
			// Each Huffman segment's length is 2 length bytes, 1 class byte, 16 code-length counts
			// and the values, hence 19 plus the value count.
			write(jpeg, 0xFF, 0xC4, (19 + values.length) >> 8, 19 + values.length, classes[h]);
			for (short length : lengths) {
				jpeg.write(length);
			}
			for (short value : values) {
				jpeg.write(value);
			}
		}
		// Scan header for all three components, covering the full spectral range 0 to 63 as
		// baseline requires.
		write(jpeg, 0xFF, 0xDA, 0, 12, 3, 1, 0x00, 2, 0x11, 3, 0x11, 0, 63, 0);
		jpeg.write(payload, 12 + tablesLength, payload.length - 12 - tablesLength);
		jpeg.write(end, 0, end.length);
		return jpeg.toByteArray();
	}

	private static void write(ByteArrayOutputStream out, int... bytes) {
		for (int b : bytes) {
			// ByteArrayOutputStream.write(int) keeps only the low 8 bits, which is why callers can
			// pass unmasked values such as height >> 8 and height.
			out.write(b);
		}
	}

	/**
	 * Every JPEG frame stands alone.
	 */
	public boolean decoderNeedsKeyFrame() {
		return false;
	}

	public void processRTCP(RTCPPacket[] packets) {
	}

	public void destroy() {
	}
}
