/*
 * Resolves a host name asynchronously through InetAddress on the shared WorkerPool executor and
 * reports the addresses as text.
 */
package fm;

import java.net.InetAddress;

/**
 * Name resolution.
 */
public class Dns
{
    /**
     * Looks the host up on a worker thread and calls back with its IP addresses and the state;
     * a name that cannot be resolved gives an empty array.
     */
    public static void resolve(final String host, final DoubleAction<String[], Object> callback, final Object state)
    {
        WorkerPool.executor.execute(new Runnable()
        {
            public void run()
            {
                String[] addresses;
                try
                {
                    // getAllByName returns every address the resolver gives; a literal IP string
                    // is returned without a lookup.
                    InetAddress[] found = InetAddress.getAllByName(host);
                    addresses = new String[found.length];
                    for (int i = 0; i < found.length; i++)
                    {
                        addresses[i] = found[i].getHostAddress();
                    }
                }
                catch (Exception ex)
                {
                    // Any failure, not only an unknown host, yields an empty array, so the
                    // callback cannot tell failures apart.
                    addresses = new String[0];
                }
                // The callback runs on the worker thread, not on the caller's.
                callback.invoke(addresses, state);
            }
        });
    }
}
