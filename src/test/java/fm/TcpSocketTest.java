/*
 * Drives TcpSocket over loopback through its callback API. Each test wires an Events collector as
 * the success, failure and complete handler, starts an async operation, and then reads the
 * delivered argument objects back in order with next(). connect() builds a connected pair: it
 * starts an accept on a listener bound to an ephemeral port, connects a client to it, and then
 * closes the listener. The tests expect every operation to report success or failure first and
 * complete last. They cover end of stream, a refused connection, and receive and send timeouts.
 */
package fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import org.junit.Test;

public class TcpSocketTest
{
    /**
     * Listens, accepts and connects; returns the client and the accepted socket.
     */
    private static TcpSocket[] connect() throws Exception
    {
        // Port 0 lets the system pick a free port, and getLocalPort() later tells the client where
        // to connect.
        TcpSocket listener = new TcpSocket(true, false, false);
        listener.bind("127.0.0.1", 0, new BooleanHolder(false));
        Events accepted = new Events();
        TcpAcceptArgs acceptArgs = new TcpAcceptArgs(null);
        acceptArgs.setOnSuccess(accepted);
        acceptArgs.setOnComplete(accepted);
        // The accept must already be pending when connectAsync runs. The accepted socket comes
        // back on its success args, followed by a separate complete args.
        listener.acceptAsync(acceptArgs);

        TcpSocket client = new TcpSocket(false, false, true);
        Events connected = new Events();
        TcpConnectArgs connectArgs = new TcpConnectArgs("127.0.0.1", listener.getLocalPort(), "connect");
        connectArgs.setOnSuccess(connected);
        connectArgs.setOnFailure(connected);
        client.connectAsync(connectArgs);
        // The state string given to TcpConnectArgs comes back unchanged on the success args.
        assertEquals("connect", connected.<TcpConnectSuccessArgs>next().getState());
        TcpSocket server = accepted.<TcpAcceptSuccessArgs>next().getAcceptSocket();
        assertTrue(accepted.next() instanceof TcpAcceptCompleteArgs);
        // The accepted socket stays usable after its listener is closed, as the tests that use the
        // pair rely on.
        listener.close();
        return new TcpSocket[] { client, server };
    }

    private static TcpReceiveArgs receiveArgs(Events events, int timeout)
    {
        TcpReceiveArgs args = new TcpReceiveArgs(null);
        args.setOnSuccess(events);
        args.setOnFailure(events);
        args.setOnComplete(events);
        args.setTimeout(timeout);
        return args;
    }

    /**
     * Keeps issuing receives until at least length characters have arrived, because one receive
     * may return only part of what was sent. Each round expects one success carrying the bytes
     * read, then one complete. Example: a 4-byte send arriving as 1 and then 3 bytes takes two
     * rounds.
     */
    private static String receive(TcpSocket socket, int length) throws Exception
    {
        String text = "";
        Events events = new Events();
        while (text.length() < length)
        {
            socket.receiveAsync(receiveArgs(events, 0));
            text += new String(events.<TcpReceiveSuccessArgs>next().getBuffer(), "UTF-8");
            assertTrue(events.next() instanceof TcpReceiveCompleteArgs);
        }
        return text;
    }

    @Test
    public void connectsAndExchangesBytesBothWaysUntilThePeerCloses() throws Exception
    {
        TcpSocket[] pair = connect();
        TcpSocket client = pair[0], server = pair[1];
        // The accepted side's remote port equals the client's local port, so the two sockets are
        // the ends of the same connection.
        assertEquals(client.getLocalPort(), server.getRemotePort());

        Events sent = new Events();
        TcpSendArgs sendArgs = new TcpSendArgs("ping".getBytes("UTF-8"), "send");
        sendArgs.setOnSuccess(sent);
        sendArgs.setOnComplete(sent);
        client.sendAsync(sendArgs);
        assertEquals("send", sent.<TcpSendSuccessArgs>next().getState());
        assertTrue(sent.next() instanceof TcpSendCompleteArgs);
        assertEquals("ping", receive(server, 4));
        // The plain send takes no callbacks, so the reply is checked only by reading it on the
        // client.
        server.send("pong".getBytes("UTF-8"));
        assertEquals("pong", receive(client, 4));

        // The end of the stream fails the receive and closes the socket, which ends receive loops.
        client.close();
        Events events = new Events();
        server.receiveAsync(receiveArgs(events, 0));
        assertTrue(events.next() instanceof TcpReceiveFailureArgs);
        assertTrue(events.next() instanceof TcpReceiveCompleteArgs);
        assertTrue(server.getIsClosed());
    }

    @Test
    public void connectingToAClosedPortFails() throws Exception
    {
        // Binding an ephemeral port and closing it at once yields a port number nothing listens
        // on, so the connect is refused rather than left waiting.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        closed.close();
        Events events = new Events();
        TcpConnectArgs connectArgs = new TcpConnectArgs("127.0.0.1", closed.getLocalPort(), "connect");
        connectArgs.setOnSuccess(events);
        connectArgs.setOnFailure(events);
        new TcpSocket(false, false, false).connectAsync(connectArgs);
        TcpConnectFailureArgs failure = events.next();
        assertEquals("connect", failure.getState());
        assertNotNull(failure.getException());
        // A refusal carries an exception but is not flagged as a timeout, unlike the timed-out
        // cases below.
        assertFalse(failure.getTimedOut());
    }

    @Test
    public void receiveAndSendTimeOutWithFailureThenComplete() throws Exception
    {
        TcpSocket[] pair = connect();
        TcpSocket client = pair[0], server = pair[1];

        // A timed-out receive leaves the socket open, and nothing sent later is lost.
        Events events = new Events();
        server.receiveAsync(receiveArgs(events, 100));
        // With nothing sent yet, the receive gives up after its timeout and reports a failure with
        // getTimedOut() true.
        assertTrue(events.<TcpReceiveFailureArgs>next().getTimedOut());
        assertTrue(events.next() instanceof TcpReceiveCompleteArgs);
        assertFalse(server.getIsClosed());
        client.send("late".getBytes("UTF-8"));
        assertEquals("late", receive(server, 4));

        // The server reads nothing, so a large send cannot finish.
        TcpSendArgs sendArgs = new TcpSendArgs(new byte[64 << 20], "large");
        sendArgs.setOnSuccess(events);
        sendArgs.setOnFailure(events);
        sendArgs.setOnComplete(events);
        // 64 << 20 is 67,108,864 bytes, far more than loopback buffers can absorb while the server
        // never reads, so the send is still unfinished when its timeout of 200 runs out.
        sendArgs.setTimeout(200);
        client.sendAsync(sendArgs);
        TcpSendFailureArgs failure = events.next();
        assertEquals("large", failure.getState());
        assertTrue(failure.getTimedOut());
        assertTrue(events.next() instanceof TcpSendCompleteArgs);
        // Both ends are closed here because the timed-out send left the pair open.
        client.close();
        server.close();
    }
}
