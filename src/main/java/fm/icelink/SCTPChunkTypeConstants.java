/*
 * Supplies the numeric chunk type codes that each chunk constructor stores in _chunkType and that
 * getChunkBytes writes as the first byte of a chunk.
 */
package fm.icelink;

/**
 * Chunk type codes of RFC 4960 section 3.2, and the PAD chunk of RFC 4820.
 */
class SCTPChunkTypeConstants
{
    public static int getData() { return 0; }
    public static int getInit() { return 1; }
    public static int getInitAck() { return 2; }
    public static int getSack() { return 3; }
    public static int getHeartbeat() { return 4; }
    public static int getHeartbeatAck() { return 5; }
    public static int getAbort() { return 6; }
    public static int getShutdown() { return 7; }
    public static int getShutdownAck() { return 8; }
    public static int getError() { return 9; }
    public static int getCookieEcho() { return 10; }
    public static int getCookieAck() { return 11; }
    public static int getShutdownComplete() { return 14; }
    /**
     * Casting 0x84 (132) to a Java byte gives -124, and masking that byte with 0xFF reads it back
     * as 132.
     */
    public static int getPad() { return 0x84; }
}
