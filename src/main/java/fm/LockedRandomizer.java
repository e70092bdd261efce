/*
 * Draws numbers, bytes and alphanumeric strings from one shared SecureRandom, which many threads
 * may use at once.
 */
package fm;

import java.security.SecureRandom;

/**
 * A random number source shared by all threads.
 */
public class LockedRandomizer
{
    private static final SecureRandom random = new SecureRandom();

    private static final String RANDOM_STRING_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * Returns a number from 0 up to, not including, max.
     */
    public static int next(int max)
    {
        // max must be positive, or nextInt throws IllegalArgumentException.
        return random.nextInt(max);
    }

    /**
     * Returns a number from min up to, not including, max.
     */
    public static int next(int min, int max)
    {
        // Example: next(5, 8) gives 5, 6 or 7; max must be greater than min.
        return min + random.nextInt(max - min);
    }

    public static void nextBytes(byte[] bytes)
    {
        random.nextBytes(bytes);
    }

    /**
     * Returns length random letters and digits.
     */
    public static String randomString(int length)
    {
        StringBuilder sb = new StringBuilder(length);
        for (int i = 0; i < length; i++)
        {
            // Each character is drawn uniformly from the 62 letters and digits; length 0 gives an
            // empty string.
            sb.append(RANDOM_STRING_CHARS.charAt(random.nextInt(RANDOM_STRING_CHARS.length())));
        }
        return sb.toString();
    }
}
