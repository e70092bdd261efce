/*
 * Adds up System.nanoTime spans across start and stop pairs.
 */
package fm;

/**
 * Measures elapsed time in ticks of getFrequency() per second (nanoseconds).
 */
public class ManagedStopwatch
{
    private long elapsed;
    /**
     * Negative means stopped, and start ignores repeated calls while running.
     */
    private long startedAt = -1;

    public static long getFrequency()
    {
        return 1000000000L;
    }

    public void start()
    {
        if (startedAt < 0)
        {
            startedAt = System.nanoTime();
        }
    }

    public void stop()
    {
        if (startedAt >= 0)
        {
            elapsed += System.nanoTime() - startedAt;
            startedAt = -1;
        }
    }

    public long getElapsedTicks()
    {
        // While running, the open span is added: stopped after 2 ms, restarted, then read 1 ms
        // later gives 3000000.
        return startedAt < 0 ? elapsed : elapsed + System.nanoTime() - startedAt;
    }
}
