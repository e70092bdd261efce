package fm.icelink;

import fm.ByteCollection;
import fm.DateExtensions;
import fm.Encoding;
import fm.TimeSpan;

import java.security.SecureRandom;
import java.util.Date;

class SCTPAuxilary
{
    /**
     * Wraps to 0 once the value reaches _maxSSN, so 65535 becomes 0 and every other value just
     * gains one.
     */
    public static int incrementSSN(int originalSSN)
    {
        if (originalSSN > SCTPConstants._maxSSN - 1)
        {
            return 0;
        }

        return originalSSN + 1;
    }

    /**
     * Appends zero bytes until the count is a multiple of 4; a count of 13 gets 3 bytes, and 12
     * gets none.
     */
    static void addPadding(ByteCollection bytes)
    {
        int paddingLength;
        if (bytes.getCount() % 4 == 0)
        {
            paddingLength = 0;
        }
        else
        {
            paddingLength = 4 - (bytes.getCount() % 4);
        }
        for (int i = 0; i < paddingLength; i++)
        {
            bytes.add((byte)0);
        }
    }

    /**
     * Wraps to 0 after _maxTSN, so 4294967295 becomes 0 instead of leaving the 32-bit range.
     */
    public static long incrementTSN(long tsn)
    {
        if (tsn > SCTPConstants._maxTSN - 1)
        {
            return 0;
        }

        return tsn + 1;
    }

    /**
     * Both 1 and 0 go to _maxTSN, so this is not the exact inverse of incrementTSN at 1.
     */
    public static long decrementTSN(long tsn)
    {
        if (tsn <= 1)
        {
            return SCTPConstants._maxTSN;
        }

        return tsn - 1;
    }

    /**
     * Returns 0 when equal, 2 when tsn1 comes first and 1 otherwise; it is not the usual
     * negative/zero/positive comparator contract.
     */
    public static int compareTSNs(long tsn1, long tsn2)
    {
        // if equal, return 0
        if (tsn1 == tsn2) return 0;

        // if less than (taking wrap-around near the top and bottom of the TSN range into account), return 2
        if ((tsn1 > 3.435973836E09 && tsn2 < 8.58993459E08)
         || (!(tsn2 > 3.435973836E09 && tsn1 < 8.58993459E08) && tsn1 <= tsn2)) return 2;

        // otherwise greater than
        return 1;
    }

    private static final byte[] _key = createKey();

    /**
     * The key is made once per process from SecureRandom, so it does not survive a restart.
     */
    private static byte[] createKey()
    {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        return key;
    }

    // Returns the hashing key used with MAC algorithms.
    public static byte[] getKey()
    {
        // generate array of bytes to return
        return _key.clone();
    }

    // Returns the total number of milliseconds since 1970/1/1
    public static long getCurrentTimestampInMilliSeconds()
    {
        // Millisecond count from the Unix epoch, built from tick differences on UTC now.
        Date start = DateExtensions.createDate(1970, 1, 1, 0, 0, 0);
        return (long)new TimeSpan(DateExtensions.getTicks(DateExtensions.getUtcNow()) - DateExtensions.getTicks(start)).getTotalMilliseconds();
    }

    public SCTPAuxilary()
    {
    }
}
