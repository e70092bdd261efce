/*
 * Checks TimeoutTimer and ManagedThread using latches and counters shared between the test thread
 * and the callback thread. The timer test expects stop() to return true only when it prevented a
 * pending fire. The fired counter is shared by both timers and must end at exactly one.
 */
package fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TimeoutTimerTest
{
    @Test
    public void firesOnceWithItsStateAndStopBeforeFiringPreventsIt() throws Exception
    {
        final AtomicInteger fired = new AtomicInteger();
        final Object state = new Object();
        final CountDownLatch done = new CountDownLatch(1);
        TimeoutTimer timer = new TimeoutTimer(new SingleAction<Object>()
        {
            public void invoke(Object s)
            {
                assertSame(state, s);
                fired.incrementAndGet();
                done.countDown();
            }
        }, state);
        // The callback runs on another thread, so the test waits on the latch rather than
        // sleeping. The assertSame inside the callback checks that the state given to the
        // constructor is passed through.
        timer.start(20);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Once the timer has fired there is nothing left to cancel, so stop() returns false.
        assertFalse(timer.stop());

        TimeoutTimer stopped = new TimeoutTimer(new SingleAction<Object>()
        {
            public void invoke(Object s)
            {
                fired.incrementAndGet();
            }
        }, null);
        stopped.start(100);
        assertTrue(stopped.stop());
        // A second stop() returns false because the first one already cancelled the timer.
        assertFalse(stopped.stop());
        // Waiting well past the start delay of 100 shows the cancelled callback never ran: the
        // count stays at the single fire from the first timer.
        Thread.sleep(300);
        assertEquals(1, fired.get());
    }

    @Test
    public void managedThreadRunsItsLoopOnItself() throws Exception
    {
        final AtomicInteger iterations = new AtomicInteger();
        final CountDownLatch done = new CountDownLatch(1);
        final ManagedThread[] seen = new ManagedThread[1];
        ManagedThread thread = new ManagedThread(new ManagedThreadStart()
        {
            public void run(ManagedThread t)
            {
                // The array slot lets the anonymous class hand back the ManagedThread it was
                // given, which is checked against the started thread below.
                seen[0] = t;
                while (iterations.get() < 3)
                {
                    t.loopBegin();
                    iterations.incrementAndGet();
                    ManagedThread.sleep(1);
                    t.loopEnd();
                }
                done.countDown();
            }
        });
        thread.setIsBackground(true);
        thread.start();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        assertEquals(3, iterations.get());
        assertSame(thread, seen[0]);
    }
}
