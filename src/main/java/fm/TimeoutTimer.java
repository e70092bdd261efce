/*
 * Schedules one task per start on a scheduler that all timers share. The pending flag settles the
 * race between that task and stop: whichever clears it first decides whether the callback runs.
 * start and stop are synchronized on the timer, but the task itself runs on a scheduler thread.
 */
package fm;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Calls back once with the state after a timeout, on a timer thread, unless stopped first.
 */
public class TimeoutTimer
{
    /**
     * Two daemon threads serve every timer, so a timer that is still waiting never keeps the JVM
     * alive.
     */
    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, new ThreadFactory()
    {
        public Thread newThread(Runnable r)
        {
            Thread thread = new Thread(r, "fm.TimeoutTimer");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final SingleAction<Object> callback;
    private final Object state;

    /**
     * Set while the callback is due; whichever of the timer and stop clears it first wins.
     */
    private final AtomicBoolean pending = new AtomicBoolean();
    private ScheduledFuture<?> future;

    public TimeoutTimer(SingleAction<Object> callback, Object state)
    {
        this.callback = callback;
        this.state = state;
    }

    public synchronized void start(int timeoutMilliseconds)
    {
        // The flag is set before scheduling, so even a zero timeout finds it true when the task
        // runs.
        pending.set(true);
        future = scheduler.schedule(new Runnable()
        {
            public void run()
            {
                // The callback runs only if stop has not already cleared the flag.
                if (pending.compareAndSet(true, false))
                {
                    callback.invoke(state);
                }
            }
        }, timeoutMilliseconds, TimeUnit.MILLISECONDS);
    }

    /**
     * Returns true only if this call prevented the callback; false if it has run, is running, or
     * the timer was never started.
     */
    public synchronized boolean stop()
    {
        if (!pending.compareAndSet(true, false))
        {
            return false;
        }
        // cancel(false) never interrupts. A task that has already started finds the flag cleared
        // and does nothing.
        future.cancel(false);
        return true;
    }
}
