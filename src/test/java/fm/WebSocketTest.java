/*
 * Runs a Java-WebSocket server on an ephemeral loopback port and drives the fm WebSocket client
 * against it. The server records the X-Client handshake header, echoes each text with an "echo "
 * prefix, and closes the connection on "bye". As a result, one Events collector sees open success,
 * then the echo, then a stream failure. A second client opened after the server stops must report
 * an open failure.
 */
package fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.Test;

public class WebSocketTest
{
    @Test
    public void opensExchangesTextsAndReportsTheServerClosingTheStream() throws Exception
    {
        final Events headers = new Events();
        // The server starts on its own thread. onStart counts this latch down, so the client
        // connects only after the server reports it has started.
        final CountDownLatch started = new CountDownLatch(1);
        WebSocketServer server = new WebSocketServer(new InetSocketAddress("127.0.0.1", 0))
        {
            public void onStart()
            {
                started.countDown();
            }

            public void onOpen(org.java_websocket.WebSocket connection, ClientHandshake handshake)
            {
                // Runs on a server thread. The header value goes into a separate collector so it
                // does not mix with the client's events.
                headers.invoke(handshake.getFieldValue("X-Client"));
            }

            public void onMessage(org.java_websocket.WebSocket connection, String message)
            {
                if (message.equals("bye"))
                {
                    // Code 1000 is the normal-closure status. The client is expected to report
                    // this server-side close as a stream failure whose message mentions the
                    // server.
                    connection.close(1000, "done");
                }
                else
                {
                    connection.send("echo " + message);
                }
            }

            public void onClose(org.java_websocket.WebSocket connection, int code, String reason, boolean remote)
            {
            }

            public void onError(org.java_websocket.WebSocket connection, Exception ex)
            {
            }
        };
        server.start();
        assertTrue(started.await(5, TimeUnit.SECONDS));
        // The URL uses the http scheme, and the test expects the open to succeed against the
        // WebSocket server anyway.
        String url = "http://127.0.0.1:" + server.getPort() + "/websync";

        Events events = new Events();
        WebSocket socket = new WebSocket(url);
        // The casts to raw SingleAction let one collector stand in for callbacks with different
        // argument types.
        socket.setOnOpenSuccess((SingleAction)events);
        socket.setOnOpenFailure((SingleAction)events);
        socket.setOnStreamFailure((SingleAction)events);
        socket.setOnReceive((SingleAction)events);
        HashMap<String, String> requestHeaders = new HashMap<String, String>();
        requestHeaders.put("X-Client", "test");
        socket.open(requestHeaders);
        assertTrue(events.next() instanceof WebSocketOpenSuccessArgs);
        assertEquals("test", headers.next());
        socket.send("hello");
        // The receive callback's argument is expected to equal the echoed text itself.
        assertEquals("echo hello", events.next());
        socket.send("bye");
        WebSocketStreamFailureArgs failure = events.next();
        assertTrue(failure.getException().getMessage(), failure.getException().getMessage().contains("server"));
        server.stop();

        // Nothing listens now: the open fails.
        WebSocket refused = new WebSocket(url);
        refused.setOnOpenSuccess((SingleAction)events);
        refused.setOnOpenFailure((SingleAction)events);
        refused.open(new HashMap<String, String>());
        assertTrue(events.next() instanceof WebSocketOpenFailureArgs);
    }
}
