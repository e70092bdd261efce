/*
 * Holds the one-byte DTLS handshake message type codes as public static byte fields; the class
 * keeps no instance state, and its constructor creates an empty object.
 */
package fm.icelink;

class DTLSHandshakeType {
    public static byte _helloRequest = 0x00;
    public static byte _clientHello = 0x01;
    public static byte _serverHello = 0x02;
    public static byte _helloVerifyRequest = 0x03;
    public static byte _certificate = 0x0B;
    public static byte _serverKeyExchange = 0x0C;
    public static byte _certificateRequest = 0x0D;
    public static byte _serverHelloDone = 0x0E;
    public static byte _certificateVerify = 0x0F;
    public static byte _clientKeyExchange = 0x10;
    public static byte _finished = 0x14;

    public DTLSHandshakeType() {}
}
