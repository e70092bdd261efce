/*
 * Converts a tick count to milliseconds; for example, 25000 ticks give 2.5.
 */
package fm;

/**
 * A length of time counted in 100-nanosecond ticks.
 */
public class TimeSpan
{
    private long ticks;

    public TimeSpan(long ticks)
    {
        this.ticks = ticks;
    }

    public double getTotalMilliseconds()
    {
        return ticks / 10000.0;
    }
}
