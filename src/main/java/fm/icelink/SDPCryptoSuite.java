/*
 * Translates between EncryptionMode values and SRTP suite names in both directions.
 * getEncryptionMode reverses getCryptoSuite by trying every mode in turn.
 */
package fm.icelink;

/**
 * SRTP crypto suite names of "a=crypto" (RFC 4568 section 6.2) and their encryption modes.
 */
public class SDPCryptoSuite
{
    public static String getAESCM128HMACSHA180()
    {
        return "AES_CM_128_HMAC_SHA1_80";
    }

    public static String getAESCM128HMACSHA132()
    {
        return "AES_CM_128_HMAC_SHA1_32";
    }

    public static String getNULLHMACSHA180()
    {
        return "NULL_HMAC_SHA1_80";
    }

    public static String getNULLHMACSHA132()
    {
        return "NULL_HMAC_SHA1_32";
    }

    /**
     * Null for EncryptionMode.Null, which has no suite.
     */
    public static String getCryptoSuite(EncryptionMode encryptionMode)
    {
        // Switching on a null mode throws NullPointerException, as any Java enum switch does.
        switch (encryptionMode)
        {
            case Default: return getAESCM128HMACSHA180();
            case Aes128Weak: return getAESCM128HMACSHA132();
            case NullStrong: return getNULLHMACSHA180();
            case NullWeak: return getNULLHMACSHA132();
            default: return null;
        }
    }

    /**
     * Null for a suite name that is not known.
     */
    public static EncryptionMode getEncryptionMode(String cryptoSuite)
    {
        // Modes with no suite are skipped by the null check, and a null or unknown name matches
        // nothing, so the loop ends with null. For example, "AES_CM_128_HMAC_SHA1_32" returns
        // Aes128Weak.
        for (EncryptionMode encryptionMode : EncryptionMode.values())
        {
            String suite = getCryptoSuite(encryptionMode);
            if (suite != null && suite.equals(cryptoSuite))
            {
                return encryptionMode;
            }
        }
        return null;
    }
}
