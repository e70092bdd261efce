/*
 * A cached pool creates a thread whenever none is idle and reuses idle threads. The threads are
 * daemons, so pending calls never keep the JVM alive.
 */
package fm;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The daemon threads that run the blocking socket, DNS and HTTP calls behind the asynchronous
 * methods; each call waits on its own thread, so a pending receive never holds up another one.
 */
final class WorkerPool
{
    static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory()
    {
        public Thread newThread(Runnable r)
        {
            Thread thread = new Thread(r, "fm.WorkerPool");
            thread.setDaemon(true);
            return thread;
        }
    });
}
