package fm.icelink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import fm.BitAssistant;
import fm.BooleanHolder;
import fm.SingleAction;
import fm.SingleFunction;
import fm.TcpAcceptArgs;
import fm.TcpAcceptSuccessArgs;
import fm.TcpSocket;

import java.io.DataInputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class TURNTcpConnectionTest
{
    private Server server = new Server();

    private STUNMessage request(Socket socket, STUNMessage message) throws Exception
    {
        socket.getOutputStream().write(message.getBytes());
        DataInputStream input = new DataInputStream(socket.getInputStream());
        byte[] header = new byte[20];
        input.readFully(header);
        byte[] bytes = new byte[20 + BitAssistant.toIntegerFromShortNetwork(header, 2)];
        System.arraycopy(header, 0, bytes, 0, 20);
        input.readFully(bytes, 20, bytes.length - 20);
        return STUNMessage.parseBytes(bytes);
    }

    private <T extends STUNMessage> T sign(T message)
    {
        message.setUsername(new STUNUsernameAttribute("alice"));
        message.setRealm(new STUNRealmAttribute(server.getRealm()));
        message.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey("alice", server.getRealm(), "secret")));
        return message;
    }

    /**
     * TURN-TCP (RFC 6062). The server's TCP accept wraps each accepted socket in a
     * TURNTcpConnection; the test accepts and wraps the same way, since new Server(true) refuses
     * TCP relaying.
     */
    @Test
    public void allocatesOverTcpAndConnectsToAPeer() throws Exception
    {
        server.enableRelay(new SingleFunction<RelayAuthenticateArgs, RelayAuthenticateResult>()
        {
            public RelayAuthenticateResult invoke(RelayAuthenticateArgs args)
            {
                return new RelayAuthenticateResult("secret");
            }
        });
        server.start("127.0.0.1", 0);
        TcpSocket listener = new TcpSocket(true, false, true);
        listener.bind("127.0.0.1", 0, new BooleanHolder(false));
        TcpAcceptArgs accept = new TcpAcceptArgs(null);
        accept.setOnSuccess(new SingleAction<TcpAcceptSuccessArgs>()
        {
            public void invoke(TcpAcceptSuccessArgs args)
            {
                new TURNTcpConnection(server, args.getAcceptSocket(), null).startListening();
            }
        });
        listener.acceptAsync(accept);
        listener.acceptAsync(accept);
        Socket control = new Socket("127.0.0.1", listener.getLocalPort());
        Socket data = new Socket("127.0.0.1", listener.getLocalPort());
        ServerSocket peer = new ServerSocket(0);
        try
        {
            control.setSoTimeout(5000);
            data.setSoTimeout(5000);
            peer.setSoTimeout(5000);
            STUNAllocateRequest allocate = sign(new STUNAllocateRequest());
            allocate.setRequestedTransport(new STUNRequestedTransportAttribute(STUNRequestedTransportAttribute.getTcpProtocol()));
            STUNMessage allocated = request(control, allocate);
            assertEquals(STUNMessageType.SuccessResponse, allocated.getMessageType());
            assertEquals("127.0.0.1", allocated.getXorRelayedAddress().getIPAddress());

            STUNConnectRequest connect = sign(new STUNConnectRequest());
            connect.setXorPeerAddress(new STUNXorPeerAddressAttribute("127.0.0.1", peer.getLocalPort(), connect.getTransactionId()));
            STUNMessage connected = request(control, connect);
            assertTrue(connected instanceof STUNConnectResponse);
            assertEquals(STUNMessageType.SuccessResponse, connected.getMessageType());
            long connectionId = connected.getConnectionId().getConnectionId();
            peer.accept().close();

            // One peer connection at a time per control connection; a bind names a known id.
            STUNConnectRequest again = sign(new STUNConnectRequest());
            again.setXorPeerAddress(new STUNXorPeerAddressAttribute("127.0.0.1", peer.getLocalPort(), again.getTransactionId()));
            assertEquals(446, request(control, again).getErrorCode().getCode());
            STUNConnectionBindRequest bind = sign(new STUNConnectionBindRequest());
            bind.setConnectionId(new STUNConnectionIdAttribute(connectionId ^ 1));
            assertEquals(400, request(data, bind).getErrorCode().getCode());
        }
        finally
        {
            control.close();
            data.close();
            peer.close();
            listener.close();
            server.stop();
        }
    }
}
