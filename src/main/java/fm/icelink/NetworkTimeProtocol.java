/*
 * Converts Java dates to an NTP timestamp form; the class holds only a constant and a static
 * conversion.
 */
package fm.icelink;

import java.util.Date;

/**
 * NTP timestamps (RFC 5905): seconds since 1900-01-01 in the high 32 bits, the fraction in the
 * low 32 bits.
 */
class NetworkTimeProtocol
{
    /**
     * Milliseconds from 1900-01-01 to 1970-01-01.
     */
    private static final long _epochOffset = 2208988800000L;

    /**
     * The middle 32 bits of the 64-bit NTP timestamp, as used in RTCP (RFC 3550 6.4.1).
     */
    public static long dateTimeToCompactNTP(Date date)
    {
        long milliseconds = date.getTime() + _epochOffset;
        long seconds = milliseconds / 1000;
        // Scales the leftover milliseconds to a 32-bit fraction: 500 ms gives 2^31, whose top 16
        // bits are 0x8000.
        long fraction = ((milliseconds % 1000) << 32) / 1000;
        return (((seconds & 0xFFFF) << 16) | (fraction >>> 16)) & 0xFFFFFFFFL;
    }
}
