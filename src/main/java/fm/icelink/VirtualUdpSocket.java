/*
 * Emulates UDP on the in-process virtual network. send looks the destination up in VirtualAdapter
 * and appends a copy of the datagram to that socket's queue, while receiveAsync takes one datagram
 * off this socket's queue. Each async call runs on a fresh daemon thread and raises success or
 * failure, then complete. The static run and the tagging raise are also used by VirtualTcpSocket.
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;
import fm.UdpReceiveArgs;
import fm.UdpReceiveCompleteArgs;
import fm.UdpReceiveFailureArgs;
import fm.UdpReceiveSuccessArgs;
import fm.UdpSendArgs;
import fm.UdpSendCompleteArgs;
import fm.UdpSendFailureArgs;
import fm.UdpSendSuccessArgs;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A UDP socket of the virtual network (see VirtualAdapter). Datagrams are queued in memory; the
 * receive callbacks run on a new thread and find this socket through
 * VirtualUdpSocketExtensions.getVirtualSocket, since their fm socket is null.
 */
public class VirtualUdpSocket
{
    /**
     * Both virtual socket classes use this dynamic-value key to tag callback args with the socket
     * that raised them.
     */
    static final String _socketKey = "fm.icelink.virtualSocket";

    private VirtualAdapter _adapter;
    private String _localIPAddress;
    private int _localPort;
    private volatile boolean _closed;
    /**
     * Each entry is {byte[] payload, String sender address, Integer sender port}, and receiveAsync
     * unpacks it by position.
     */
    private LinkedBlockingQueue<Object[]> _datagrams = new LinkedBlockingQueue<Object[]>();

    public VirtualUdpSocket(VirtualAdapter adapter)
    {
        _adapter = adapter;
    }

    /**
     * A null address binds to the adapter's address.
     */
    public void bind(String ipAddress, int port)
    {
        _localIPAddress = (ipAddress == null) ? _adapter.getIPAddress() : ipAddress;
        // Before bind is called, sends from this socket carry a null address and port 0 as their
        // source.
        _localPort = VirtualAdapter.bind("udp:", _localIPAddress, port, this);
    }

    public void close()
    {
        // A waiting receive sees the flag within one 100 ms poll and fails; datagrams still queued
        // are never delivered.
        _closed = true;
        VirtualAdapter.unbind("udp:", _localIPAddress, _localPort, this);
    }

    public boolean getIsClosed()
    {
        return _closed;
    }

    public String getLocalIPAddress()
    {
        return _localIPAddress;
    }

    public int getLocalPort()
    {
        return _localPort;
    }

    /**
     * Delivers a copy to the socket bound at the address, if any, as UDP would: a datagram to
     * nobody is lost. Returns the number of bytes sent.
     */
    public int send(byte[] buffer, String ipAddress, int port)
    {
        if (_closed)
        {
            throw new RuntimeException("Virtual socket is closed.");
        }
        // The udp: prefix keeps TCP sockets bound to the same address from being found.
        Object target = VirtualAdapter.find("udp:", ipAddress, port);
        // If nothing is bound at the address, or what is bound there is not a UDP socket, the
        // datagram is dropped and the send still succeeds.
        if (target instanceof VirtualUdpSocket)
        {
            ((VirtualUdpSocket)target)._datagrams.add(new Object[] { buffer.clone(), _localIPAddress, _localPort });
        }
        // Reports the full length whether or not anyone got the datagram; for example, a 1200-byte
        // buffer sent to an unbound port still returns 1200.
        return buffer.length;
    }

    public void sendAsync(final UdpSendArgs sendArgs)
    {
        run(new Runnable()
        {
            public void run()
            {
                try
                {
                    send(sendArgs.getBuffer(), sendArgs.getIPAddress(), sendArgs.getPort());
                    raise(sendArgs.getOnSuccess(), new UdpSendSuccessArgs(null, sendArgs.getState()));
                }
                catch (Exception ex)
                {
                    raise(sendArgs.getOnFailure(), new UdpSendFailureArgs(null, sendArgs.getState(), ex));
                }
                raise(sendArgs.getOnComplete(), new UdpSendCompleteArgs(null, sendArgs.getState()));
            }
        });
    }

    /**
     * Waits for one datagram; closing the socket fails the receive.
     */
    public void receiveAsync(final UdpReceiveArgs receiveArgs)
    {
        run(new Runnable()
        {
            public void run()
            {
                try
                {
                    Object[] datagram = null;
                    // Uses the same 100 ms polling as the TCP take, so a close ends the wait and
                    // nothing is taken after it.
                    while (datagram == null && !_closed)
                    {
                        datagram = _datagrams.poll(100, TimeUnit.MILLISECONDS);
                    }
                    if (datagram == null)
                    {
                        throw new Exception("Virtual socket is closed.");
                    }
                    // The sender fields hold the source socket's bound address and port, so a
                    // reply sent to them reaches that socket.
                    raise(receiveArgs.getOnSuccess(), new UdpReceiveSuccessArgs(null, receiveArgs.getState(), (byte[])datagram[0], (String)datagram[1], (Integer)datagram[2], 0));
                }
                catch (Exception ex)
                {
                    raise(receiveArgs.getOnFailure(), new UdpReceiveFailureArgs(null, receiveArgs.getState(), ex));
                }
                raise(receiveArgs.getOnComplete(), new UdpReceiveCompleteArgs(null, receiveArgs.getState()));
            }
        });
    }

    static void run(Runnable runnable)
    {
        // Starts a new thread for each operation; as a daemon, a receive that is still pending
        // never keeps the JVM running.
        Thread thread = new Thread(runnable, "virtual-socket");
        thread.setDaemon(true);
        thread.start();
    }

    void raise(SingleAction action, Dynamic args)
    {
        // The tag is set before the handler check, so the args carry the socket whether or not a
        // handler exists.
        args.setDynamicValue(_socketKey, this);
        if (action != null)
        {
            action.invoke(args);
        }
    }
}
