/*
 * Exercises TURN over TCP against new Server(true): allocations on a control connection, Connect
 * and ConnectionBind on separate data connections, peers connecting to the relayed address, plus a
 * framing case and a port-exhaustion case. open() records every socket so that stop() can close
 * them all before stopping the server. read() takes one STUN message off the stream by the length
 * in its header, and request() writes a message and reads exactly one reply. sign() adds a
 * username, realm and long-term integrity without a nonce, and start() accepts any user whose
 * password is secret.
 */
package fm.icelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.SingleFunction;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import org.junit.Test;

public class TURNTcpConnectionTest
{
    private Server server = new Server(true);
    /**
     * Every socket a test opens goes in here, and stop() closes them all whatever the outcome.
     */
    private ArrayList<Socket> sockets = new ArrayList<Socket>();

    private Socket open(String ipAddress, int port) throws Exception
    {
        Socket socket = new Socket(ipAddress, port);
        // A 5-second read timeout turns a missing reply into a test failure.
        socket.setSoTimeout(5000);
        sockets.add(socket);
        return socket;
    }

    private STUNMessage read(Socket socket) throws Exception
    {
        DataInputStream input = new DataInputStream(socket.getInputStream());
        byte[] header = new byte[20];
        input.readFully(header);
        // The header is 20 bytes and bytes 2 and 3 hold the body length, so a body length of 8
        // means 28 bytes are read in all.
        byte[] bytes = new byte[20 + BitAssistant.toIntegerFromShortNetwork(header, 2)];
        System.arraycopy(header, 0, bytes, 0, 20);
        // readFully blocks until the whole body has arrived, so a message split over segments is
        // read whole and none of the next message is consumed.
        input.readFully(bytes, 20, bytes.length - 20);
        return STUNMessage.parseBytes(bytes);
    }

    private STUNMessage request(Socket socket, STUNMessage message) throws Exception
    {
        socket.getOutputStream().write(message.getBytes());
        return read(socket);
    }

    private <T extends STUNMessage> T sign(T message)
    {
        message.setUsername(new STUNUsernameAttribute("alice"));
        message.setRealm(new STUNRealmAttribute(server.getRealm()));
        // No nonce is sent, and allocate, refresh and bind still succeed on this server.
        message.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey("alice", server.getRealm(), "secret")));
        return message;
    }

    private STUNMessage allocate(Socket control) throws Exception
    {
        STUNAllocateRequest allocate = sign(new STUNAllocateRequest());
        allocate.setRequestedTransport(new STUNRequestedTransportAttribute(STUNRequestedTransportAttribute.getTcpProtocol()));
        STUNMessage allocated = request(control, allocate);
        assertEquals(STUNMessageType.SuccessResponse, allocated.getMessageType());
        return allocated;
    }

    private STUNMessage bind(Socket data, long connectionId) throws Exception
    {
        STUNConnectionBindRequest bind = sign(new STUNConnectionBindRequest());
        bind.setConnectionId(new STUNConnectionIdAttribute(connectionId));
        // The bind goes out on its own new connection; after a successful bind that socket carries
        // raw peer bytes, not STUN messages.
        return request(data, bind);
    }

    private int start() throws Exception
    {
        server.enableRelay(new SingleFunction<RelayAuthenticateArgs, RelayAuthenticateResult>()
        {
            public RelayAuthenticateResult invoke(RelayAuthenticateArgs args)
            {
                return new RelayAuthenticateResult("secret");
            }
        });
        // Port 0 lets the system pick a free port; the socket is closed again, and its number goes
        // to the server and to the clients that connect.
        ServerSocket free = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        int port = free.getLocalPort();
        free.close();
        server.start("127.0.0.1", port);
        return port;
    }

    private void stop() throws Exception
    {
        for (Socket socket : sockets)
        {
            socket.close();
        }
        server.stop();
    }

    private void assertRelays(Socket data, Socket peer) throws Exception
    {
        // Three bytes written on the data connection must reach the peer unchanged and without
        // framing, and then two bytes travel back the other way.
        data.getOutputStream().write(new byte[] { 1, 2, 3 });
        byte[] received = new byte[3];
        new DataInputStream(peer.getInputStream()).readFully(received);
        assertEquals(3, received[2]);
        peer.getOutputStream().write(new byte[] { 4, 5 });
        new DataInputStream(data.getInputStream()).readFully(received, 0, 2);
        assertEquals(5, received[1]);
    }

    /**
     * TURN-TCP (RFC 6062) through new Server(true): Connect and ConnectionBind, then a peer
     * connecting to the relayed address gives a ConnectionAttempt; data flows both ways.
     */
    @Test
    public void relaysConnectAndConnectionAttempt() throws Exception
    {
        int port = start();
        ServerSocket peer = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        try
        {
            Socket control = open("127.0.0.1", port);
            allocate(control);
            STUNConnectRequest connect = sign(new STUNConnectRequest());
            connect.setXorPeerAddress(new STUNXorPeerAddressAttribute("127.0.0.1", peer.getLocalPort(), connect.getTransactionId()));
            STUNMessage connected = request(control, connect);
            assertTrue(connected instanceof STUNConnectResponse);
            assertEquals(STUNMessageType.SuccessResponse, connected.getMessageType());
            // The server's outgoing connection to the peer lands here once Connect has succeeded.
            Socket peerSide = peer.accept();
            sockets.add(peerSide);
            Socket data = open("127.0.0.1", port);
            // The connection id from the Connect response ties this data connection to that peer
            // connection.
            assertEquals(STUNMessageType.SuccessResponse, bind(data, connected.getConnectionId().getConnectionId()).getMessageType());
            assertRelays(data, peerSide);

            // One peer connection at a time per control connection; a bind names a known id.
            STUNConnectRequest again = sign(new STUNConnectRequest());
            again.setXorPeerAddress(new STUNXorPeerAddressAttribute("127.0.0.1", peer.getLocalPort(), again.getTransactionId()));
            // A second Connect to the same peer on the same control connection is answered with
            // 446.
            assertEquals(446, request(control, again).getErrorCode().getCode());
            // XOR with 1 flips the lowest bit, so an id of 6 would become 7, an id the server
            // never issued.
            assertEquals(400, bind(open("127.0.0.1", port), connected.getConnectionId().getConnectionId() ^ 1).getErrorCode().getCode());

            // A peer without a permission is closed; with one, the client is told and binds.
            Socket control2 = open("127.0.0.1", port);
            STUNXorRelayedAddressAttribute relayed = allocate(control2).getXorRelayedAddress();
            // With no permission for the peer, the server closes the peer's connection, so read
            // hits end of stream and returns -1.
            assertEquals(-1, open(relayed.getIPAddress(), relayed.getPort()).getInputStream().read());
            STUNCreatePermissionRequest permission = sign(new STUNCreatePermissionRequest());
            permission.setXorPeerAddress(new STUNXorPeerAddressAttribute("127.0.0.1", 0, permission.getTransactionId()));
            assertEquals(STUNMessageType.SuccessResponse, request(control2, permission).getMessageType());
            Socket peer2 = open(relayed.getIPAddress(), relayed.getPort());
            // The attempt arrives unasked on the control connection and names peer2's source port.
            STUNMessage attempt = read(control2);
            assertTrue(attempt instanceof STUNConnectionAttemptIndication);
            assertEquals(peer2.getLocalPort(), attempt.getXorPeerAddress().getPort());
            Socket data2 = open("127.0.0.1", port);
            assertEquals(STUNMessageType.SuccessResponse, bind(data2, attempt.getConnectionId().getConnectionId()).getMessageType());
            assertRelays(data2, peer2);
        }
        finally
        {
            peer.close();
            stop();
        }
    }

    /**
     * Two requests arriving in one segment are both answered.
     */
    @Test
    public void answersTwoRequestsThatArriveTogether() throws Exception
    {
        int port = start();
        try
        {
            Socket control = open("127.0.0.1", port);
            allocate(control);
            STUNRefreshRequest first = sign(new STUNRefreshRequest()), second = sign(new STUNRefreshRequest());
            ByteCollection both = new ByteCollection();
            both.addRange(first.getBytes());
            both.addRange(second.getBytes());
            // A single write puts both refreshes in the same segment, so the server must split
            // them by their length fields.
            control.getOutputStream().write(both.toArray());
            assertArrayEquals(first.getTransactionId(), read(control).getTransactionId());
            // The answers come back in request order, one message per read.
            assertArrayEquals(second.getTransactionId(), read(control).getTransactionId());
        }
        finally
        {
            stop();
        }
    }

    /**
     * With no relay port free, a TCP allocate gets an error response instead of hanging.
     */
    @Test(timeout = 20000)
    public void refusesAnAllocateWhenNoRelayPortIsFree() throws Exception
    {
        ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
        // The relay range is narrowed to the one port that taken already holds, so no relay port
        // is free.
        server.setRelayPortMin(taken.getLocalPort());
        server.setRelayPortMax(taken.getLocalPort());
        int port = start();
        try
        {
            STUNAllocateRequest allocate = sign(new STUNAllocateRequest());
            allocate.setRequestedTransport(new STUNRequestedTransportAttribute(STUNRequestedTransportAttribute.getTcpProtocol()));
            // The allocate is answered with 500, and the 20-second timeout fails the test if no
            // answer ever comes.
            assertEquals(500, request(open("127.0.0.1", port), allocate).getErrorCode().getCode());
        }
        finally
        {
            taken.close();
            stop();
        }
    }
}
