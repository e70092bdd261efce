/*
 * Wraps a java.lang.Thread whose body, from either callback form, receives this wrapper; the
 * thread exists from construction but runs only after start.
 */
package fm;

/**
 * A thread that passes itself to the code it runs.
 */
public class ManagedThread
{
    private final Thread thread;

    public ManagedThread(final SingleAction<ManagedThread> start)
    {
        thread = new Thread(new Runnable()
        {
            public void run()
            {
                // ManagedThread.this is the outer wrapper, not the anonymous Runnable.
                start.invoke(ManagedThread.this);
            }
        });
    }

    public ManagedThread(final ManagedThreadStart start)
    {
        thread = new Thread(new Runnable()
        {
            public void run()
            {
                start.run(ManagedThread.this);
            }
        });
    }

    /**
     * A background thread does not keep the process alive.
     */
    public void setIsBackground(boolean isBackground)
    {
        // Thread.setDaemon throws IllegalThreadStateException once the thread has started, so this
        // must precede start.
        thread.setDaemon(isBackground);
    }

    public void start()
    {
        // A second call throws IllegalThreadStateException.
        thread.start();
    }

    /**
     * Marks the start of a loop iteration; Java keeps no per-iteration state, so nothing is done.
     */
    public void loopBegin()
    {
    }

    /**
     * Marks the end of a loop iteration; nothing is done, as for loopBegin.
     */
    public void loopEnd()
    {
    }

    /**
     * Sleeps for the given milliseconds (0 yields); an interrupt ends the sleep early and is kept
     * set on the thread.
     */
    public static void sleep(int milliseconds)
    {
        try
        {
            // Negative milliseconds make Thread.sleep throw IllegalArgumentException, which is not
            // caught.
            Thread.sleep(milliseconds);
        }
        catch (InterruptedException e)
        {
            // Restoring the flag lets code further up the stack see the interrupt.
            Thread.currentThread().interrupt();
        }
    }

    public static String currentThreadId()
    {
        // The numeric Java thread id, as decimal text.
        return Long.toString(Thread.currentThread().getId());
    }
}
