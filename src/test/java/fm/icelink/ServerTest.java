/*
 * Runs a Server on a loopback port and talks to it over UDP the way a STUN and TURN client would:
 * a binding request, then the long-term-credential allocate, refresh, permission and relay
 * exchange, then the error codes for bad requests. start() binds both the server and the client to
 * port 0 so the system picks free ports. request() sends one message, waits for one datagram and
 * checks that the transaction id matches. sign() adds the credential attributes a relay request
 * needs, enableRelay() installs a callback that knows only alice, and the @After stop() releases
 * both sockets after every test.
 */
package fm.icelink;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fm.Encoding;
import fm.SingleFunction;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Test;

public class ServerTest
{
    /**
     * Each test gets a fresh Server, because JUnit builds a new instance for every test method;
     * tests that configure it do so before calling start().
     */
    private Server server = new Server();
    private DatagramSocket client;

    private void start() throws Exception
    {
        server.start("127.0.0.1", 0);
        client = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        // A 3-second timeout turns a missing reply into a SocketTimeoutException and a failed
        // test, rather than a receive that blocks forever.
        client.setSoTimeout(3000);
    }

    @After
    public void stop()
    {
        server.stop();
        client.close();
    }

    static STUNMessage receive(DatagramSocket socket) throws Exception
    {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        socket.receive(packet);
        // Only the received length is copied, so parseBytes sees exactly the datagram's bytes and
        // none of the buffer's trailing zeros; a datagram over 2048 bytes would arrive cut short.
        byte[] bytes = new byte[packet.getLength()];
        System.arraycopy(packet.getData(), 0, bytes, 0, bytes.length);
        return STUNMessage.parseBytes(bytes);
    }

    private STUNMessage request(STUNMessage message) throws Exception
    {
        byte[] bytes = message.getBytes();
        client.send(new DatagramPacket(bytes, bytes.length, new InetSocketAddress("127.0.0.1", server.getLocalPort())));
        STUNMessage response = receive(client);
        // Every reply here, whether error or success, must echo the request's transaction id.
        assertArrayEquals(message.getTransactionId(), response.getTransactionId());
        return response;
    }

    /**
     * Username, realm, nonce and long-term integrity, as a TURN client signs its requests.
     */
    private <T extends STUNMessage> T sign(T message, String password, String nonce)
    {
        // The key comes from alice, the server's realm and the given password, so the wrong
        // password "guess" produces a key that the server answers with 401.
        message.setUsername(new STUNUsernameAttribute("alice"));
        message.setRealm(new STUNRealmAttribute(server.getRealm()));
        message.setNonce(new STUNNonceAttribute(nonce));
        message.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey("alice", server.getRealm(), password)));
        return message;
    }

    private STUNAllocateRequest allocate()
    {
        STUNAllocateRequest allocate = new STUNAllocateRequest();
        allocate.setRequestedTransport(new STUNRequestedTransportAttribute(STUNRequestedTransportAttribute.getUdpProtocol()));
        return allocate;
    }

    private void enableRelay()
    {
        server.enableRelay(new SingleFunction<RelayAuthenticateArgs, RelayAuthenticateResult>()
        {
            public RelayAuthenticateResult invoke(RelayAuthenticateArgs args)
            {
                // Returning the password lets the server derive the same long-term key; any other
                // username gets null.
                return "alice".equals(args.getUsername()) ? new RelayAuthenticateResult("secret") : null;
            }
        });
    }

    @Test
    public void answersABindingRequestWithTheXorMappedAddress() throws Exception
    {
        start();
        STUNMessage response = request(new STUNBindingRequest());
        assertTrue(response instanceof STUNBindingResponse);
        assertEquals(STUNMessageType.SuccessResponse, response.getMessageType());
        assertEquals("127.0.0.1", response.getXorMappedAddress().getIPAddress());
        // The mapped address is the client's own socket as the server saw it.
        assertEquals(client.getLocalPort(), response.getXorMappedAddress().getPort());
    }

    @Test
    public void relaysOverUdpWithLongTermCredentials() throws Exception
    {
        enableRelay();
        start();
        // An unsigned allocate is challenged with 401, and the reply carries the realm and a nonce
        // that the signed requests below reuse.
        STUNMessage challenge = request(allocate());
        assertEquals(401, challenge.getErrorCode().getCode());
        String nonce = challenge.getNonce().getValue();
        assertEquals(server.getRealm(), challenge.getRealm().getValue());

        byte[] key = STUN.createLongTermKey("alice", server.getRealm(), "secret");
        STUNMessage allocated = request(sign(allocate(), "secret", nonce));
        assertTrue(allocated instanceof STUNAllocateResponse);
        assertEquals(STUNMessageType.SuccessResponse, allocated.getMessageType());
        // The success response is itself signed with the same long-term key.
        assertTrue(allocated.getMessageIntegrity().isValid(key));
        assertEquals(600, allocated.getLifetime().getLifetime());
        InetSocketAddress relay = new InetSocketAddress(allocated.getXorRelayedAddress().getIPAddress(), allocated.getXorRelayedAddress().getPort());
        assertEquals("127.0.0.1", relay.getHostString());

        STUNRefreshRequest refresh = sign(new STUNRefreshRequest(), "secret", nonce);
        refresh.setLifetime(new STUNLifetimeAttribute(1200));
        // The 1200 seconds asked for are granted, up from the 600 the allocate gave when no
        // lifetime was requested.
        assertEquals(1200, request(refresh).getLifetime().getLifetime());

        DatagramSocket peer = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
        try
        {
            peer.setSoTimeout(3000);
            STUNCreatePermissionRequest permission = sign(new STUNCreatePermissionRequest(), "secret", nonce);
            permission.setXorPeerAddress(new STUNXorPeerAddressAttribute("127.0.0.1", peer.getLocalPort(), permission.getTransactionId()));
            STUNMessage permitted = request(permission);
            assertTrue(permitted instanceof STUNCreatePermissionResponse);
            assertEquals(STUNMessageType.SuccessResponse, permitted.getMessageType());

            // The send indication carries no credentials; after the permission is in place, its
            // data reaches the peer as a plain datagram.
            STUNSendIndication send = new STUNSendIndication();
            send.setXorPeerAddress(new STUNXorPeerAddressAttribute("127.0.0.1", peer.getLocalPort(), send.getTransactionId()));
            send.setData(new STUNDataAttribute(Encoding.getUTF8().getBytes("hello")));
            byte[] sendBytes = send.getBytes();
            client.send(new DatagramPacket(sendBytes, sendBytes.length, new InetSocketAddress("127.0.0.1", server.getLocalPort())));
            DatagramPacket relayed = new DatagramPacket(new byte[100], 100);
            peer.receive(relayed);
            assertEquals("hello", new String(relayed.getData(), 0, relayed.getLength(), "UTF-8"));
            // That datagram comes from the relayed port, not from the server's listening port.
            assertEquals(relay.getPort(), relayed.getPort());

            // The peer sends to the relayed address, and the server wraps those bytes in a data
            // indication whose XOR-PEER-ADDRESS names the peer's port.
            peer.send(new DatagramPacket("world".getBytes("UTF-8"), 5, relay));
            STUNMessage data = receive(client);
            assertTrue(data instanceof STUNDataIndication);
            assertEquals(peer.getLocalPort(), data.getXorPeerAddress().getPort());
            assertEquals("world", new String(data.getData().getData(), "UTF-8"));
        }
        finally
        {
            peer.close();
        }

        // stop() closes the listening and the relay sockets, so both ports can be bound again.
        int port = server.getLocalPort();
        server.stop();
        bindAgain(new InetSocketAddress("127.0.0.1", port));
        bindAgain(relay);
    }

    /**
     * A socket closed while a receive waits on it frees its port once that receive ends.
     */
    static void bindAgain(InetSocketAddress address) throws Exception
    {
        // Tries up to 21 times, 100 ms apart, about two seconds in all, and then rethrows the last
        // BindException.
        for (int attempt = 0; ; attempt++)
        {
            try
            {
                new DatagramSocket(address).close();
                return;
            }
            catch (java.net.BindException ex)
            {
                if (attempt == 20)
                {
                    throw ex;
                }
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void refusesBadCredentialsStaleNoncesAndMismatchedAllocations() throws Exception
    {
        enableRelay();
        // Stale-nonce checking is turned on so that the altered nonce below is answered with 438.
        server.setStaleNonceSecurity(true);
        start();
        String nonce = request(allocate()).getNonce().getValue();

        STUNMessage wrongPassword = request(sign(allocate(), "guess", nonce));
        assertEquals(401, wrongPassword.getErrorCode().getCode());
        // Prefixing the nonce makes one the server never issued; the 438 reply hands back the
        // current nonce.
        STUNMessage staleNonce = request(sign(allocate(), "secret", "old" + nonce));
        assertEquals(438, staleNonce.getErrorCode().getCode());
        assertEquals(nonce, staleNonce.getNonce().getValue());

        // No XOR-PEER-ADDRESS is set, and the answer is 400 even though no allocation exists.
        STUNMessage noPermission = request(sign(new STUNCreatePermissionRequest(), "secret", nonce));
        assertEquals(400, noPermission.getErrorCode().getCode());
        STUNRefreshRequest noAllocation = sign(new STUNRefreshRequest(), "secret", nonce);
        // Every allocate above was refused, so this client has no allocation to refresh and gets
        // 437.
        assertEquals(437, request(noAllocation).getErrorCode().getCode());
        STUNAllocateRequest tcp = sign(new STUNAllocateRequest(), "secret", nonce);
        tcp.setRequestedTransport(new STUNRequestedTransportAttribute(STUNRequestedTransportAttribute.getTcpProtocol()));
        // A Server made without arguments answers a TCP transport request with 442.
        assertEquals(442, request(tcp).getErrorCode().getCode());
    }
}
