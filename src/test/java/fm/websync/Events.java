/*
 * Queues every callback argument in a LinkedBlockingQueue so a test thread can take them in order.
 * next waits up to 10 seconds and fails the test if nothing arrives, and none fails if anything
 * arrives within the given time.
 */
package fm.websync;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import fm.SingleAction;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A callback that queues what it is given, for the tests to take in order.
 */
public class Events extends SingleAction<Object>
{
    private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();

    public void invoke(Object args)
    {
        queue.add(args);
    }

    @SuppressWarnings("unchecked")
    public <T> T next() throws InterruptedException
    {
        Object args = queue.poll(10, TimeUnit.SECONDS);
        assertNotNull("no callback within 10 s", args);
        // The cast is unchecked, so asking for the wrong args type shows up as a
        // ClassCastException in the caller.
        return (T)args;
    }

    public void none(int milliseconds) throws InterruptedException
    {
        assertNull(queue.poll(milliseconds, TimeUnit.MILLISECONDS));
    }
}
