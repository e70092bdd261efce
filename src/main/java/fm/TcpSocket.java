package fm;

import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.ArrayDeque;
import java.util.Arrays;

/**
 * A TCP socket with asynchronous accept, connect, receive and send; the callbacks run on worker
 * threads. A server socket listens once bound; any socket can connect to a peer.
 */
public class TcpSocket
{
    private boolean server;
    private boolean ipv6;
    private boolean noDelay;
    private ServerSocket serverSocket;
    private volatile Socket socket;
    private volatile boolean closed;
    private final Object sendLock = new Object();

    /**
     * Sends are written one after another, in the order they were started.
     */
    private final ArrayDeque<TcpSendArgs> sendQueue = new ArrayDeque<TcpSendArgs>();
    private boolean sending;

    /**
     * noDelay sends small writes at once instead of coalescing them (Nagle).
     */
    public TcpSocket(boolean server, boolean ipv6, boolean noDelay)
    {
        this.server = server;
        this.ipv6 = ipv6;
        this.noDelay = noDelay;
    }

    private TcpSocket(Socket socket, boolean ipv6, boolean noDelay)
    {
        this(false, ipv6, noDelay);
        this.socket = socket;
    }

    /**
     * Binds to the address (null or empty: every address of the socket's family). An address
     * already in use sets addressInUse instead of throwing.
     */
    public void bind(String ipAddress, int port, BooleanHolder addressInUse)
    {
        try
        {
            InetSocketAddress address = new InetSocketAddress(InetAddress.getByName(StringExtensions.isNullOrEmpty(ipAddress) ? (ipv6 ? "::" : "0.0.0.0") : ipAddress), port);
            if (server)
            {
                serverSocket = new ServerSocket();
                serverSocket.bind(address);
            }
            else
            {
                socket = new Socket();
                socket.bind(address);
            }
        }
        catch (BindException ex)
        {
            addressInUse.setValue(true);
        }
        catch (Exception ex)
        {
            throw rethrowUnchecked(ex);
        }
    }

    /**
     * Waits for one connection; success carries it as the accept socket.
     */
    public void acceptAsync(final TcpAcceptArgs acceptArgs)
    {
        WorkerPool.executor.execute(new Runnable()
        {
            public void run()
            {
                TcpSocket acceptSocket = null;
                Exception error = null;
                try
                {
                    Socket accepted = serverSocket.accept();
                    accepted.setTcpNoDelay(noDelay);
                    acceptSocket = new TcpSocket(accepted, ipv6, noDelay);
                }
                catch (Exception ex)
                {
                    error = ex;
                }
                if (error == null)
                {
                    raise(acceptArgs.getOnSuccess(), new TcpAcceptSuccessArgs(TcpSocket.this, acceptArgs.getState(), acceptSocket));
                }
                else
                {
                    raise(acceptArgs.getOnFailure(), new TcpAcceptFailureArgs(TcpSocket.this, acceptArgs.getState(), error));
                }
                raise(acceptArgs.getOnComplete(), new TcpAcceptCompleteArgs(TcpSocket.this, acceptArgs.getState()));
            }
        });
    }

    /**
     * Connects this socket (from its bound address, if a client socket was bound); a timeout
     * fails with getTimedOut set.
     */
    public void connectAsync(final TcpConnectArgs connectArgs)
    {
        WorkerPool.executor.execute(new Runnable()
        {
            public void run()
            {
                try
                {
                    Socket connecting = (socket == null) ? new Socket() : socket;
                    socket = connecting;
                    connecting.connect(new InetSocketAddress(InetAddress.getByName(connectArgs.getIPAddress()), connectArgs.getPort()), connectArgs.getTimeout());
                    connecting.setTcpNoDelay(noDelay);
                }
                catch (Exception ex)
                {
                    raise(connectArgs.getOnFailure(), new TcpConnectFailureArgs(TcpSocket.this, connectArgs.getState(), ex, ex instanceof SocketTimeoutException));
                    return;
                }
                raise(connectArgs.getOnSuccess(), new TcpConnectSuccessArgs(TcpSocket.this, connectArgs.getState()));
            }
        });
    }

    /**
     * Reads what is there (at least one byte). The end of the stream or an error closes the
     * socket, so receive loops that check getIsClosed stop. The timeout is the read's own, so a
     * timed-out receive loses no data and leaves the socket open.
     */
    public void receiveAsync(final TcpReceiveArgs receiveArgs)
    {
        WorkerPool.executor.execute(new Runnable()
        {
            public void run()
            {
                byte[] buffer = new byte[8192];
                int length;
                try
                {
                    socket.setSoTimeout(receiveArgs.getTimeout());
                    length = socket.getInputStream().read(buffer);
                    if (length < 0)
                    {
                        throw new Exception("Connection closed by the remote peer.");
                    }
                }
                catch (SocketTimeoutException ex)
                {
                    new TcpReceiveTimeout(TcpSocket.this, receiveArgs).invoke(null);
                    return;
                }
                catch (Exception ex)
                {
                    close();
                    raiseReceiveFailure(receiveArgs, ex, false);
                    raiseReceiveComplete(receiveArgs);
                    return;
                }
                raise(receiveArgs.getOnSuccess(), new TcpReceiveSuccessArgs(TcpSocket.this, receiveArgs.getState(), Arrays.copyOf(buffer, length)));
                raiseReceiveComplete(receiveArgs);
            }
        });
    }

    /**
     * Queues the buffer for writing; a send that has not finished within its timeout fails with
     * getTimedOut set, and its later outcome is not reported.
     */
    @SuppressWarnings("unchecked")
    public void sendAsync(TcpSendArgs sendArgs)
    {
        if (sendArgs.getTimeout() > 0)
        {
            sendArgs.timer = new TimeoutTimer(new TcpSendTimeout(this, sendArgs), null);
            sendArgs.timer.start(sendArgs.getTimeout());
        }
        synchronized (sendQueue)
        {
            sendQueue.add(sendArgs);
            if (sending)
            {
                return;
            }
            sending = true;
        }
        WorkerPool.executor.execute(new Runnable()
        {
            public void run()
            {
                sendQueued();
            }
        });
    }

    private void sendQueued()
    {
        while (true)
        {
            TcpSendArgs sendArgs;
            synchronized (sendQueue)
            {
                sendArgs = sendQueue.poll();
                if (sendArgs == null)
                {
                    sending = false;
                    return;
                }
            }
            Exception error = null;
            try
            {
                send(sendArgs.getBuffer());
            }
            catch (Exception ex)
            {
                error = ex;
            }
            if (sendArgs.timer == null || sendArgs.timer.stop())
            {
                if (error == null)
                {
                    raise(sendArgs.getOnSuccess(), new TcpSendSuccessArgs(this, sendArgs.getState()));
                }
                else
                {
                    raiseSendFailure(sendArgs, error, false);
                }
                raiseSendComplete(sendArgs);
            }
        }
    }

    /**
     * Writes the buffer now.
     */
    public void send(byte[] buffer)
    {
        try
        {
            synchronized (sendLock)
            {
                socket.getOutputStream().write(buffer);
            }
        }
        catch (Exception ex)
        {
            throw rethrowUnchecked(ex);
        }
    }

    /**
     * Closes the listener and the connection; pending operations then fail.
     */
    public void close()
    {
        closed = true;
        try
        {
            if (serverSocket != null)
            {
                serverSocket.close();
            }
            if (socket != null)
            {
                socket.close();
            }
        }
        catch (Exception ex)
        {
            // Nothing to do; the socket is gone either way.
        }
    }

    public boolean getIsClosed()
    {
        return closed;
    }

    public String getLocalIPAddress()
    {
        return (serverSocket != null ? serverSocket.getInetAddress() : socket.getLocalAddress()).getHostAddress();
    }

    public int getLocalPort()
    {
        return serverSocket != null ? serverSocket.getLocalPort() : socket.getLocalPort();
    }

    public String getRemoteIPAddress()
    {
        return socket.getInetAddress().getHostAddress();
    }

    public int getRemotePort()
    {
        return socket.getPort();
    }

    void raiseReceiveFailure(TcpReceiveArgs receiveArgs, Exception exception, boolean timedOut)
    {
        raise(receiveArgs.getOnFailure(), new TcpReceiveFailureArgs(this, receiveArgs.getState(), exception, timedOut));
    }

    void raiseReceiveComplete(TcpReceiveArgs receiveArgs)
    {
        raise(receiveArgs.getOnComplete(), new TcpReceiveCompleteArgs(this, receiveArgs.getState()));
    }

    void raiseSendFailure(TcpSendArgs sendArgs, Exception exception, boolean timedOut)
    {
        raise(sendArgs.getOnFailure(), new TcpSendFailureArgs(this, sendArgs.getState(), exception, timedOut));
    }

    void raiseSendComplete(TcpSendArgs sendArgs)
    {
        raise(sendArgs.getOnComplete(), new TcpSendCompleteArgs(this, sendArgs.getState()));
    }

    @SuppressWarnings("unchecked")
    private static void raise(SingleAction action, Object args)
    {
        if (action != null)
        {
            action.invoke(args);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
    {
        throw (T)thrown;
    }
}
