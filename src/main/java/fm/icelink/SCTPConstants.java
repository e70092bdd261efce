package fm.icelink;

class SCTPConstants
{
    // Initial timeout value, in milliseconds, of the T1-init timer.
    public static int _t1InitTimeoutTimer = 200;

    // This is the maximum number of times we will retransmit INIT chunks.
    public static int _maxInitRetransmits = 6000;

    // This is the initial value for the RTO timer.
    public static int _rtoInitial = 30000;

    // Smoothing factors used when the RTO is recalculated.
    public static float _rtoAlpha = (float)1 / 8;
    public static float _rtoBeta = (float)1 / 4;

    // This constant is the min value the RTO can be after it has been calculated
    public static int _rtoMin = 1000;

    // This constant is the max value the RTO can be after it has been calculated
    public static int _rtoMax = 60000;

    /**
     * These limits equal the largest unsigned 32-bit value, held in long because Java int is
     * signed.
     */
    public static long _maxInitiateTag = 4294967295L;

    public static long _maxSuggestedCookieLifespanIncrement = 4294967295L;

    static long _maxNumberStreamFormats = 4294967295L;

    public static long _maxTSN = 4294967295L;

    // This constant is the lifetime, in milliseconds, of an SCTP state cookie.
    public static int _validCookieLife = 12000;

    /**
     * A data chunk is capped below the packet payload size, leaving room for the packet and chunk
     * headers.
     */
    public static int _maxDataPacketPayloadSize = 1050;

    public static int _maxDataChunkSize = 950;

    /**
     * Largest unsigned 16-bit value; incrementSSN wraps to 0 after it.
     */
    public static int _maxSSN = 65535;

    // This constant is the default port that is used for both the source and the destination port.
    public static int _defaultSourcePort = 9;
    /**
     * Source and destination both default to port 9.
     */
    public static int _defaultDestinationPort = 9;

    // Number of packets carrying new data after which an acknowledgement is sent.
    static int _ackNewDataPacketCountThreshold = 2;

    // This constant defines the number of packets that must be processed before the processor will yield control to another thread.
    public static int _numberOfPacketsProcessorYieldThreshold = 1;

    // This constant is the number of milliseconds that the receive or send thread will yield if their respective queues are empty.
    public static int _timeToYield = 1;

    // Threshold above which an acknowledgement is sent immediately.
    public static float _immediateAckThreshold = 0.4f;

    // Maximum delay, in milliseconds, before an acknowledgement is sent.
    public static int _maxAckDelay = 500;

    public SCTPConstants()
    {
    }
}
