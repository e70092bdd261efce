/*
 * open builds an anonymous WebSocketClient that turns the library's callbacks into three actions.
 * The opened flag sends the end of the connection to onOpen before the handshake has finished and
 * to onClose after it, so each end is reported once. send and close act on the client made by the
 * last open.
 */
package fm;

import java.net.URI;
import java.util.HashMap;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

/**
 * The connection under a {@link WebSocket}, made with the Java-WebSocket client. An http or https
 * URL is taken as ws or wss.
 */
public class WebSocketWebRequestTransfer
{
    private URI uri;
    private WebSocketClient client;

    public WebSocketWebRequestTransfer(String url)
    {
        uri = URI.create(url.replaceFirst("^http", "ws"));
    }

    /**
     * Starts the handshake. onOpen gets null once the connection is open, or the exception that
     * ended the attempt; each text frame then goes to onMessages as (messages, null), and onClose
     * gets the reason once the open connection has ended.
     */
    public void open(HashMap<String, String> headers, final SingleAction<Exception> onOpen, final DoubleAction<String[], Object> onMessages, final SingleAction<Exception> onClose)
    {
        client = new WebSocketClient(uri, headers)
        {
            private boolean opened;
            // The last error seen; when the connection ends it is reported in place of a message
            // built from the close code.
            private Exception error;

            public void onOpen(ServerHandshake handshake)
            {
                opened = true;
                onOpen.invoke(null);
            }

            public void onMessage(String message)
            {
                onMessages.invoke(new String[] { message }, null);
            }

            public void onError(Exception ex)
            {
                error = ex;
            }

            public void onClose(int code, String reason, boolean remote)
            {
                // Without a recorded error, the message names which side closed the connection,
                // the close code and the reason.
                Exception ex = (error != null) ? error : new Exception(StringExtensions.format("Connection closed by the {0} ({1}). {2}", remote ? "server" : "client", IntegerExtensions.toString(code), reason));
                if (opened)
                {
                    onClose.invoke(ex);
                }
                else
                {
                    onOpen.invoke(ex);
                }
            }
        };
        // connect returns at once; the handshake and all the callbacks run on the library's own
        // thread.
        client.connect();
    }

    public void send(String message)
    {
        client.send(message);
    }

    public void close()
    {
        client.close();
    }
}
