/*
 * Exercises UdpSocket over loopback. Two sockets bound to ephemeral ports exchange one datagram,
 * and closing a socket ends its pending receive. Results arrive through Events collectors wired as
 * callbacks, and each operation reports success or failure before complete.
 */
package fm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class UdpSocketTest
{
    private static UdpSocket bind(int port, BooleanHolder addressInUse)
    {
        UdpSocket socket = new UdpSocket(false);
        socket.bind("127.0.0.1", port, addressInUse);
        return socket;
    }

    private static UdpReceiveArgs receiveArgs(Events events)
    {
        UdpReceiveArgs args = new UdpReceiveArgs(null);
        args.setOnSuccess(events);
        args.setOnFailure(events);
        args.setOnComplete(events);
        return args;
    }

    @Test
    public void sendsADatagramThatTheOtherSocketReceivesThroughItsCallbacks() throws Exception
    {
        UdpSocket sender = bind(0, new BooleanHolder(false));
        UdpSocket receiver = bind(0, new BooleanHolder(false));
        Events received = new Events();
        // The receive is started before anything is sent, so the datagram finds it waiting. The
        // test expects this call, made with empty holders, to return false.
        assertFalse(receiver.receiveAsync(receiveArgs(received), new Holder(null), new Holder(null), new Holder(null)));

        Events sent = new Events();
        UdpSendArgs sendArgs = new UdpSendArgs(new byte[] { 1, 2, 3 }, "127.0.0.1", receiver.getLocalPort(), "request");
        sendArgs.setOnSuccess(sent);
        sendArgs.setOnComplete(sent);
        sender.sendAsync(sendArgs);
        // The state string given to UdpSendArgs comes back on the send's success args.
        assertEquals("request", sent.<UdpSendSuccessArgs>next().getState());
        assertTrue(sent.next() instanceof UdpSendCompleteArgs);

        UdpReceiveSuccessArgs success = received.next();
        assertArrayEquals(new byte[] { 1, 2, 3 }, success.getBuffer());
        // The success args also carry the sender's address and port, which here are the other
        // socket's loopback binding.
        assertEquals("127.0.0.1", success.getRemoteIPAddress());
        assertEquals(sender.getLocalPort(), success.getRemotePort());
        assertTrue(received.next() instanceof UdpReceiveCompleteArgs);

        // The port is taken now: bind reports it instead of throwing.
        BooleanHolder addressInUse = new BooleanHolder(false);
        // Binding the receiver's own port a second time is what sets addressInUse.
        bind(receiver.getLocalPort(), addressInUse);
        assertTrue(addressInUse.getValue());
        sender.close();
        receiver.close();
    }

    @Test
    public void closingEndsAPendingReceiveWithFailureThenComplete() throws Exception
    {
        UdpSocket socket = bind(0, new BooleanHolder(false));
        Events events = new Events();
        socket.receiveAsync(receiveArgs(events), new Holder(null), new Holder(null), new Holder(null));
        socket.close();
        UdpReceiveFailureArgs failure = events.next();
        // The failure message is compared word for word, including the bound address and port, so
        // changing its wording breaks this assertion.
        assertEquals("Socket (127.0.0.1:" + socket.getLocalPort() + ") receive failed.", failure.getException().getMessage());
        assertTrue(events.next() instanceof UdpReceiveCompleteArgs);
        // The socket counts as closed once close() has ended the pending receive.
        assertTrue(socket.getIsClosed());
    }
}
