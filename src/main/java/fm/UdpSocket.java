/*
 * Wraps a DatagramSocket that is created unbound and gets its local address from bind.
 * receiveAsync gives the socket and the args to UdpReceiveTask, which runs on WorkerPool.
 * sendAsync runs send on a worker thread and then raises its results. Checked exceptions from
 * java.net leave these methods unchecked, through rethrowUnchecked.
 */
package fm;

import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;

/**
 * A UDP socket with asynchronous receive and send; the callbacks run on worker threads.
 */
public class UdpSocket
{
    /**
     * One receive runs at a time per socket, so the receive task reuses this buffer.
     */
    byte[] receiveBuffer = new byte[2048];
    /**
     * Created unbound, so options such as the receive buffer size can be set before bind.
     */
    DatagramSocket datagramSocket;
    /**
     * Chooses the wildcard address bind uses when it gets no address.
     */
    private boolean ipv6;
    private String localIPAddress;
    private int localPort;
    /**
     * volatile, so a close on one thread is seen by readers on the worker threads.
     */
    private volatile boolean closed;

    public UdpSocket(boolean ipv6)
    {
        this.ipv6 = ipv6;
        try
        {
            // A null address gives an unbound socket.
            datagramSocket = new DatagramSocket(null);
        }
        catch (Exception ex)
        {
            // rethrowUnchecked always throws; the throw keyword only ends this path for Java's
            // flow rules.
            throw rethrowUnchecked(ex);
        }
    }

    /**
     * Sizes the system receive buffer to hold this many full packets; the system drops what
     * arrives beyond it while nothing reads. A value below 1 keeps the system's size.
     */
    public void setMaxQueuedPackets(int maxQueuedPackets)
    {
        try
        {
            if (maxQueuedPackets > 0)
            {
                // For example, 64 packets ask for 64 * 2048 = 131072 bytes. The system may round
                // or cap the size it actually grants.
                datagramSocket.setReceiveBufferSize(maxQueuedPackets * receiveBuffer.length);
            }
        }
        catch (Exception ex)
        {
            throw rethrowUnchecked(ex);
        }
    }

    /**
     * Binds to the address (null or empty: every address of the socket's family). An address
     * already in use sets addressInUse instead of throwing; a bind that succeeds clears it.
     */
    public void bind(String ipAddress, int port, BooleanHolder addressInUse)
    {
        try
        {
            // getByName parses a literal address directly; a host name is resolved first.
            InetAddress address = InetAddress.getByName(StringExtensions.isNullOrEmpty(ipAddress) ? (ipv6 ? "::" : "0.0.0.0") : ipAddress);
            datagramSocket.bind(new InetSocketAddress(address, port));
            // Read back after binding, so port 0 records the port the system chose.
            localIPAddress = datagramSocket.getLocalAddress().getHostAddress();
            localPort = datagramSocket.getLocalPort();
            addressInUse.setValue(false);
        }
        catch (BindException ex)
        {
            // The local address fields stay unset when the address is in use.
            addressInUse.setValue(true);
        }
        catch (Exception ex)
        {
            throw rethrowUnchecked(ex);
        }
    }

    /**
     * Starts a receive and returns false: it always completes later, through the callbacks of
     * the args, and the holders stay empty.
     */
    public boolean receiveAsync(UdpReceiveArgs receiveArgs, Holder success, Holder failure, Holder complete)
    {
        // UdpReceiveTask gets this socket and the args and does the blocking receive on a worker
        // thread.
        WorkerPool.executor.execute(new UdpReceiveTask(this, receiveArgs));
        return false;
    }

    /**
     * Sends a datagram now and returns the number of bytes sent.
     */
    public int send(byte[] buffer, String ipAddress, int port)
    {
        try
        {
            // The whole buffer goes out as one datagram, and the host name is resolved again on
            // every call.
            datagramSocket.send(new DatagramPacket(buffer, buffer.length, InetAddress.getByName(ipAddress), port));
            // DatagramSocket.send sends the entire packet or throws, so the full length is
            // reported.
            return buffer.length;
        }
        catch (Exception ex)
        {
            throw rethrowUnchecked(ex);
        }
    }

    /**
     * Sends on a worker thread, then raises success or failure, then complete.
     */
    public void sendAsync(final UdpSendArgs sendArgs)
    {
        WorkerPool.executor.execute(new Runnable()
        {
            public void run()
            {
                Exception error = null;
                try
                {
                    send(sendArgs.getBuffer(), sendArgs.getIPAddress(), sendArgs.getPort());
                }
                catch (Exception ex)
                {
                    // Unchecked exceptions are caught as well, including the ones send rethrows,
                    // so they are reported as a failure instead of escaping the worker thread.
                    error = ex;
                }
                // Success and failure exclude each other; complete follows either one, even when
                // neither handler is set.
                if (error == null && sendArgs.getOnSuccess() != null)
                {
                    sendArgs.getOnSuccess().invoke(new UdpSendSuccessArgs(UdpSocket.this, sendArgs.getState()));
                }
                if (error != null && sendArgs.getOnFailure() != null)
                {
                    sendArgs.getOnFailure().invoke(new UdpSendFailureArgs(UdpSocket.this, sendArgs.getState(), error));
                }
                if (sendArgs.getOnComplete() != null)
                {
                    sendArgs.getOnComplete().invoke(new UdpSendCompleteArgs(UdpSocket.this, sendArgs.getState()));
                }
            }
        });
    }

    /**
     * Closes the socket; a pending receive then fails. Closing twice does nothing more.
     */
    public void close()
    {
        // The flag is set before the socket closes, so code handling the resulting receive failure
        // already sees getIsClosed return true.
        closed = true;
        datagramSocket.close();
    }

    public boolean getIsClosed()
    {
        return closed;
    }

    /**
     * The bound address, kept after closing.
     */
    public String getLocalIPAddress()
    {
        return localIPAddress;
    }

    public int getLocalPort()
    {
        return localPort;
    }

    /**
     * Exceptions of the handler reach the caller, which reports them as a receive failure.
     */
    void raiseReceiveSuccess(UdpReceiveArgs receiveArgs, byte[] buffer, String remoteIPAddress, int remotePort)
    {
        if (receiveArgs.getOnSuccess() != null)
        {
            // The discarded count is always 0 for this socket.
            receiveArgs.getOnSuccess().invoke(new UdpReceiveSuccessArgs(this, receiveArgs.getState(), buffer, remoteIPAddress, remotePort, 0));
        }
    }

    void raiseReceiveFailure(UdpReceiveArgs receiveArgs, Exception exception)
    {
        if (receiveArgs.getOnFailure() != null)
        {
            receiveArgs.getOnFailure().invoke(new UdpReceiveFailureArgs(this, receiveArgs.getState(), exception));
        }
    }

    void raiseReceiveComplete(UdpReceiveArgs receiveArgs)
    {
        if (receiveArgs.getOnComplete() != null)
        {
            receiveArgs.getOnComplete().invoke(new UdpReceiveCompleteArgs(this, receiveArgs.getState()));
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
    {
        // The cast to T is erased at run time, so any Throwable, including a checked one, is
        // thrown unwrapped. The return type only lets callers write throw.
        throw (T)thrown;
    }
}
