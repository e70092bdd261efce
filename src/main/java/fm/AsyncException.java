/*
 * Hands a callback's exception to a throwaway thread, so it is reported without stopping the
 * thread that caught it.
 */
package fm;

/**
 * Reports an exception that a user callback threw and no handler took.
 */
public class AsyncException
{
    /**
     * Rethrows the exception on a new thread, so that it reaches the default uncaught exception
     * handler without unwinding the caller (often a socket or timer thread).
     */
    public static void asyncThrow(final Exception ex, final String source)
    {
        new Thread(new Runnable()
        {
            public void run()
            {
                // The original exception is kept as the cause.
                throw new RuntimeException("Unhandled exception in " + source + ".", ex);
            }
        }, "fm.AsyncException").start();
    }
}
