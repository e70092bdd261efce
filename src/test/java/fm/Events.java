/*
 * Each invoke adds its argument to a blocking queue, and next takes the oldest one, failing the
 * test if none arrives within five seconds and casting it to the type the caller asks for.
 */
package fm;

import static org.junit.Assert.assertNotNull;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A callback that queues what it is given, for the socket and transfer tests to take in order.
 */
class Events extends SingleAction<Object>
{
    private final LinkedBlockingQueue<Object> queue = new LinkedBlockingQueue<Object>();

    public void invoke(Object args)
    {
        queue.add(args);
    }

    @SuppressWarnings("unchecked")
    <T> T next() throws InterruptedException
    {
        Object args = queue.poll(5, TimeUnit.SECONDS);
        assertNotNull("no callback within 5 s", args);
        return (T)args;
    }
}
