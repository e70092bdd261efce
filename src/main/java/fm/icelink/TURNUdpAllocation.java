/*
 * Implements a UDP TURN allocation over either a real or a virtual socket. startReceiving runs a
 * loop in which each completed receive on the relay socket starts the next. Every datagram goes to
 * the data handler together with the sender's address, and the loop ends once the socket closes or
 * the lifetime lapses. sendData sends outbound data from the same relay socket, and close stops
 * the lifetime timer before closing that socket.
 */
package fm.icelink;

import fm.Holder;
import fm.SingleAction;
import fm.UdpReceiveArgs;
import fm.UdpReceiveCompleteArgs;
import fm.UdpReceiveSuccessArgs;
import fm.UdpSocket;

/**
 * A UDP allocation: the relay socket peers send to and receive from, and the server socket the
 * client reached the server on, which carries Data indications back to the client. Either
 * socket is real or virtual.
 */
class TURNUdpAllocation extends TURNAllocation
{
    /**
     * For each socket, only one of the real and virtual forms is used. The real one wins whenever
     * it is non-null; when it is null, the virtual one must be set.
     */
    private UdpSocket _serverSocket;
    private VirtualUdpSocket _virtualServerSocket;
    private UdpSocket _relaySocket;
    private VirtualUdpSocket _virtualRelaySocket;
    private DataReceivedHandler _dataReceived;
    /**
     * Created once in startReceiving and reused for every receive, so its callbacks stay in place
     * for the whole loop.
     */
    private UdpReceiveArgs _receiveArgs;

    public TURNUdpAllocation(UdpSocket serverSocket, VirtualUdpSocket virtualServerSocket, byte[] transactionId, byte[] reservationToken, UdpSocket relaySocket, VirtualUdpSocket virtualRelaySocket, TransportAddress clientAddress, String username, String realm, int lifetimeSeconds, DataReceivedHandler dataReceived, AllocationExpiredHandler onExpired)
    {
        super(transactionId, reservationToken, clientAddress, username, realm, lifetimeSeconds, onExpired);
        _serverSocket = serverSocket;
        _virtualServerSocket = virtualServerSocket;
        _relaySocket = relaySocket;
        _virtualRelaySocket = virtualRelaySocket;
        _dataReceived = dataReceived;
    }

    public UdpSocket getServerSocket()
    {
        return _serverSocket;
    }

    public VirtualUdpSocket getVirtualServerSocket()
    {
        return _virtualServerSocket;
    }

    @Override
    public String getLocalIPAddress()
    {
        // Reports the relay socket's local address, the one peers send to.
        return (_relaySocket != null) ? _relaySocket.getLocalIPAddress() : _virtualRelaySocket.getLocalIPAddress();
    }

    @Override
    public int getLocalPort()
    {
        return (_relaySocket != null) ? _relaySocket.getLocalPort() : _virtualRelaySocket.getLocalPort();
    }

    @Override
    public void close()
    {
        // The timer is stopped first, so a closed allocation's lifetime is not left running.
        stopTimer();
        if (_relaySocket != null)
        {
            _relaySocket.close();
        }
        else
        {
            _virtualRelaySocket.close();
        }
    }

    private boolean getIsClosed()
    {
        return (_relaySocket != null) ? _relaySocket.getIsClosed() : _virtualRelaySocket.getIsClosed();
    }

    /**
     * Receives on the relay socket until it closes or the allocation expires; every datagram
     * goes to the data handler with the peer's address.
     */
    public void startReceiving()
    {
        _receiveArgs = new UdpReceiveArgs(null);
        _receiveArgs.setOnSuccess(new SingleAction<UdpReceiveSuccessArgs>()
        {
            public void invoke(UdpReceiveSuccessArgs args)
            {
                // The handler gets this allocation and the peer's address and port, along with the
                // received buffer.
                _dataReceived.invoke(new TURNDataReceivedArgs(TURNUdpAllocation.this, new TransportAddress(args.getRemoteIPAddress(), args.getRemotePort()), args.getBuffer()));
            }
        });
        _receiveArgs.setOnComplete(new SingleAction<UdpReceiveCompleteArgs>()
        {
            public void invoke(UdpReceiveCompleteArgs args)
            {
                // Each completion calls receive again, and receive decides whether another read
                // starts.
                receive();
            }
        });
        receive();
    }

    private void receive()
    {
        // Expiry ends the loop without closing the socket. The check runs before each read, not
        // while a read is pending.
        if (!getIsClosed() && !getIsExpired())
        {
            if (_relaySocket != null)
            {
                // The three Holder arguments are passed empty, and their contents are not read
                // afterwards.
                _relaySocket.receiveAsync(_receiveArgs, new Holder(null), new Holder(null), new Holder(null));
            }
            else
            {
                _virtualRelaySocket.receiveAsync(_receiveArgs);
            }
        }
    }

    /**
     * Sends the data from the relay socket to the peer; false with the error set when it fails.
     */
    public boolean sendData(byte[] data, TransportAddress peer, Holder<Exception> error)
    {
        // No permission check is made in this method; the data goes straight to the given peer.
        try
        {
            if (_relaySocket != null)
            {
                _relaySocket.send(data, peer.getIPAddress(), peer.getPort());
            }
            else
            {
                _virtualRelaySocket.send(data, peer.getIPAddress(), peer.getPort());
            }
            return true;
        }
        catch (Exception ex)
        {
            // Any exception, including one from a null peer, is reported through error rather than
            // thrown, so error itself must be non-null.
            error.setValue(ex);
            return false;
        }
    }
}
