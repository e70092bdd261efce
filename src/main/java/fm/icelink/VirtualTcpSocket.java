/*
 * Emulates TCP over in-process queues. A listening socket's queue holds connection sockets, which
 * acceptAsync hands out; a connected socket's queue holds byte arrays its peer sent. Every async
 * operation runs on its own daemon thread from VirtualUdpSocket.run and reports success or
 * failure, then always complete, through raise. Waiting reads poll in 100 ms steps, so a close,
 * which sets the volatile flag, ends a pending accept or receive within about that time.
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;
import fm.TcpAcceptArgs;
import fm.TcpAcceptCompleteArgs;
import fm.TcpAcceptFailureArgs;
import fm.TcpAcceptSuccessArgs;
import fm.TcpReceiveArgs;
import fm.TcpReceiveCompleteArgs;
import fm.TcpReceiveFailureArgs;
import fm.TcpReceiveSuccessArgs;
import fm.TcpSendArgs;
import fm.TcpSendCompleteArgs;
import fm.TcpSendFailureArgs;
import fm.TcpSendSuccessArgs;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A TCP socket of the virtual network (see VirtualAdapter). A bound socket listens; an accepted
 * socket is one end of an in-memory byte stream whose other end is its peer. The callbacks find
 * this socket (and an accepted one) through TcpOutputArgsExtensions and
 * TcpAcceptSuccessArgsExtensions, since their fm socket is null.
 */
public class VirtualTcpSocket
{
    /**
     * The accepted socket is stored on the accept success args under this dynamic-value key.
     */
    static final String _acceptSocketKey = "fm.icelink.virtualAcceptSocket";

    private VirtualAdapter _adapter;
    private String _localIPAddress;
    private int _localPort;
    private VirtualTcpSocket _peer;
    /**
     * Volatile because the waiting threads poll it while close runs on another thread.
     */
    private volatile boolean _closed;
    /**
     * Holds VirtualTcpSocket items while the socket listens and byte[] items once it is connected;
     * the callers of take cast according to that role.
     */
    private LinkedBlockingQueue<Object> _incoming = new LinkedBlockingQueue<Object>();

    public VirtualTcpSocket(VirtualAdapter adapter)
    {
        _adapter = adapter;
    }

    /**
     * A null address binds to the adapter's address.
     */
    public void bind(String ipAddress, int port)
    {
        _localIPAddress = (ipAddress == null) ? _adapter.getIPAddress() : ipAddress;
        // The tcp: prefix lets a UDP socket hold the same ip:port. Port 0 becomes an automatic
        // port, and that port is what gets stored here.
        _localPort = VirtualAdapter.bind("tcp:", _localIPAddress, port, this);
    }

    /**
     * Closing one end ends the stream of the other.
     */
    public void close()
    {
        if (!_closed)
        {
            // The flag is set before the peer is closed. The peer's close calls back into this
            // one, and the check above then stops the recursion.
            _closed = true;
            VirtualAdapter.unbind("tcp:", _localIPAddress, _localPort, this);
            if (_peer != null)
            {
                _peer.close();
            }
        }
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

    public String getRemoteIPAddress()
    {
        // Gives null here and 0 below while there is no peer, as for a listener.
        return _peer == null ? null : _peer._localIPAddress;
    }

    public int getRemotePort()
    {
        return _peer == null ? 0 : _peer._localPort;
    }

    /**
     * Waits for a connection queued on this listener.
     */
    public void acceptAsync(final TcpAcceptArgs acceptArgs)
    {
        VirtualUdpSocket.run(new Runnable()
        {
            public void run()
            {
                try
                {
                    TcpAcceptSuccessArgs success = new TcpAcceptSuccessArgs(null, acceptArgs.getState(), null);
                    // take throws once this listener closes, so a closed listener ends in the
                    // failure callback.
                    success.setDynamicValue(_acceptSocketKey, (VirtualTcpSocket)take());
                    raise(acceptArgs.getOnSuccess(), success);
                }
                catch (Exception ex)
                {
                    raise(acceptArgs.getOnFailure(), new TcpAcceptFailureArgs(null, acceptArgs.getState(), ex));
                }
                // Complete is raised after success and after failure alike.
                raise(acceptArgs.getOnComplete(), new TcpAcceptCompleteArgs(null, acceptArgs.getState()));
            }
        });
    }

    /**
     * Waits for bytes from the peer; the end of the stream closes this socket and fails.
     */
    public void receiveAsync(final TcpReceiveArgs receiveArgs)
    {
        VirtualUdpSocket.run(new Runnable()
        {
            public void run()
            {
                try
                {
                    raise(receiveArgs.getOnSuccess(), new TcpReceiveSuccessArgs(null, receiveArgs.getState(), (byte[])take()));
                }
                catch (Exception ex)
                {
                    // Any receive failure closes this socket, which also closes its peer.
                    close();
                    raise(receiveArgs.getOnFailure(), new TcpReceiveFailureArgs(null, receiveArgs.getState(), ex, false));
                }
                raise(receiveArgs.getOnComplete(), new TcpReceiveCompleteArgs(null, receiveArgs.getState()));
            }
        });
    }

    public void send(byte[] buffer)
    {
        // Fails synchronously; sendAsync catches this and turns it into a failure callback.
        if (_closed || _peer == null)
        {
            throw new RuntimeException("Virtual socket is not connected.");
        }
        // The buffer is copied, so the caller may reuse its array after sending. Each send reaches
        // the peer as one whole item, so send boundaries are kept.
        _peer._incoming.add(buffer.clone());
    }

    public void sendAsync(final TcpSendArgs sendArgs)
    {
        VirtualUdpSocket.run(new Runnable()
        {
            public void run()
            {
                try
                {
                    send(sendArgs.getBuffer());
                    raise(sendArgs.getOnSuccess(), new TcpSendSuccessArgs(null, sendArgs.getState()));
                }
                catch (Exception ex)
                {
                    raise(sendArgs.getOnFailure(), new TcpSendFailureArgs(null, sendArgs.getState(), ex, false));
                }
                raise(sendArgs.getOnComplete(), new TcpSendCompleteArgs(null, sendArgs.getState()));
            }
        });
    }

    private Object take() throws Exception
    {
        Object item = null;
        // Once the socket is closed, no further item is taken, even if some are still queued.
        while (item == null && !_closed)
        {
            item = _incoming.poll(100, TimeUnit.MILLISECONDS);
        }
        // A null here means the socket closed before any item arrived.
        if (item == null)
        {
            throw new Exception("Virtual socket is closed.");
        }
        return item;
    }

    private void raise(SingleAction action, Dynamic args)
    {
        // The args are tagged even when no handler is set, so the socket can always be read back
        // from them.
        args.setDynamicValue(VirtualUdpSocket._socketKey, this);
        if (action != null)
        {
            action.invoke(args);
        }
    }
}
