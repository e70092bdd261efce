/*
 * Names the four one-byte DTLS record content types and recognizes them in a byte.
 */
package fm.icelink;

class DTLSMessageContentType {
    public static byte _changeCipherSpec = 0x14;
    public static byte _alert = 0x15;
    public static byte _handshake = 0x16;
    public static byte _applicationData = 0x17;

    public DTLSMessageContentType() {}

    /**
     * Compares against literals rather than the fields, so any byte from 0x14 to 0x17 is accepted.
     */
    public static boolean isDTLSMessageContentType(byte b) {
        if (b == 0x14) return true;
        if (b == 0x15) return true;
        if (b == 0x16) return true;
        if (b == 0x17) return true;

        return false;
    }
}
