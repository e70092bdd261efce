/*
 * Keeps one process-wide map from a protocol prefix plus a transport address to the virtual socket
 * bound there. Sockets call bind when they take an address, find when they need to reach a peer,
 * and unbind when they close. All three lock the same map, so concurrent sockets see one
 * consistent view of which addresses are taken.
 */
package fm.icelink;

import java.util.HashMap;

/**
 * A network adapter of the in-process virtual network. Every adapter of the process is on the
 * same network, so a virtual socket reaches any other one bound to an ip:port of any adapter.
 */
public class VirtualAdapter
{
    private static final HashMap<String, Object> _bound = new HashMap<String, Object>();
    /**
     * Holds the last automatic port handed out. It moves up before each use, so the first
     * automatic port is 49153, and it wraps from 65535 back to 49152, which keeps automatic ports
     * in 49152..65535.
     */
    private static int _nextPort = 49152;

    private String _ipAddress;

    public VirtualAdapter(String ipAddress)
    {
        _ipAddress = ipAddress;
    }

    public String getIPAddress()
    {
        return _ipAddress;
    }

    /**
     * Registers a socket under its address; port 0 takes a free port. Returns the port, or throws
     * when the address is taken. UDP and TCP keys differ by their prefix.
     */
    static int bind(String protocol, String ipAddress, int port, Object socket)
    {
        synchronized (_bound)
        {
            while (port == 0)
            {
                // Example: with the counter at 65535 the next candidate is 49152. A candidate
                // already taken under this protocol and address leaves port at 0, so the loop
                // tries the next one.
                int next = _nextPort = (_nextPort >= 65535) ? 49152 : _nextPort + 1;
                port = _bound.containsKey(protocol + new TransportAddress(ipAddress, next)) ? 0 : next;
            }
            String key = protocol + new TransportAddress(ipAddress, port);
            if (_bound.containsKey(key))
            {
                throw new RuntimeException("Virtual address " + ipAddress + ":" + port + " is in use.");
            }
            _bound.put(key, socket);
            return port;
        }
    }

    static void unbind(String protocol, String ipAddress, int port, Object socket)
    {
        synchronized (_bound)
        {
            String key = protocol + new TransportAddress(ipAddress, port);
            // Removes the entry only while it still maps to this socket, so a repeated or stale
            // unbind never drops a binding that another socket made.
            if (_bound.get(key) == socket)
            {
                _bound.remove(key);
            }
        }
    }

    static Object find(String protocol, String ipAddress, int port)
    {
        synchronized (_bound)
        {
            return _bound.get(protocol + new TransportAddress(ipAddress, port));
        }
    }
}
