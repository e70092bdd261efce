/*
 * Static pass-throughs to java.lang.Math for the overloads callers use.
 */
package fm;

public class MathAssistant
{
    public static int abs(int value)
    {
        // abs of Integer.MIN_VALUE stays negative, because int cannot hold its positive value.
        return Math.abs(value);
    }

    public static double floor(double value)
    {
        return Math.floor(value);
    }

    public static int max(int a, int b)
    {
        return Math.max(a, b);
    }

    public static long max(long a, long b)
    {
        return Math.max(a, b);
    }

    public static float max(float a, float b)
    {
        // If either argument is NaN the result is NaN, and 0.0 counts as larger than -0.0.
        return Math.max(a, b);
    }

    public static int min(int a, int b)
    {
        return Math.min(a, b);
    }

    public static long min(long a, long b)
    {
        return Math.min(a, b);
    }

    public static float min(float a, float b)
    {
        return Math.min(a, b);
    }

    public static double pow(double x, double y)
    {
        return Math.pow(x, y);
    }
}
