/*
 * Drives a WebSocketWebRequestTransfer. open starts a TimeoutTimer and the handshake together;
 * whichever ends first reports, and the other finds the timer already stopped. The closing flag,
 * set by close and by the timeout, keeps the transfer's end-of-connection report from being raised
 * as a stream failure. Text frames reach processMessages through a WebSocketMessageHandler. Every
 * raise skips a handler that is unset.
 */
package fm;

import java.util.HashMap;

/**
 * A WebSocket client. open reports success or failure; once open, each received text goes to
 * onReceive, and an end that close did not ask for goes to onStreamFailure. The callbacks run on
 * the connection's threads.
 */
public class WebSocket
{
    private WebSocketWebRequestTransfer transfer;
    private int handshakeTimeout = 15000;
    private SingleAction<WebSocketOpenSuccessArgs> onOpenSuccess;
    private SingleAction<WebSocketOpenFailureArgs> onOpenFailure;
    private SingleAction<WebSocketStreamFailureArgs> onStreamFailure;
    private SingleAction<String> onReceive;
    /**
     * volatile, because it is written on the caller's or the timer's thread and read on the
     * connection's thread.
     */
    private volatile boolean closing;

    /**
     * The connection comes from {@link WebSocketTransferFactory}.
     */
    public WebSocket(String requestUrl)
    {
        transfer = WebSocketTransferFactory.getWebSocketTransfer(requestUrl);
    }

    /**
     * WebSockets are available on this platform.
     */
    public static boolean getExists()
    {
        return true;
    }

    /**
     * Milliseconds the handshake may take before open fails (15000 unless set).
     */
    public void setHandshakeTimeout(int handshakeTimeout)
    {
        this.handshakeTimeout = handshakeTimeout;
    }

    public void setOnOpenSuccess(SingleAction<WebSocketOpenSuccessArgs> onOpenSuccess)
    {
        this.onOpenSuccess = onOpenSuccess;
    }

    public void setOnOpenFailure(SingleAction<WebSocketOpenFailureArgs> onOpenFailure)
    {
        this.onOpenFailure = onOpenFailure;
    }

    public void setOnStreamFailure(SingleAction<WebSocketStreamFailureArgs> onStreamFailure)
    {
        this.onStreamFailure = onStreamFailure;
    }

    public void setOnReceive(SingleAction<String> onReceive)
    {
        this.onReceive = onReceive;
    }

    /**
     * Opens asynchronously, sending the headers with the handshake.
     */
    public void open(HashMap<String, String> headers)
    {
        // Whichever of the handshake and the timer ends first reports the outcome.
        final TimeoutTimer timer = new TimeoutTimer(new SingleAction<Object>()
        {
            public void invoke(Object state)
            {
                // Set before the transfer closes. The transfer is not open yet, so it reports this
                // close to the open callback, where timer.stop returns false and nothing further
                // is raised.
                closing = true;
                transfer.close();
                raise(onOpenFailure, new WebSocketOpenFailureArgs(new Exception("WebSocket handshake timed out.")));
            }
        }, null);
        timer.start(handshakeTimeout);
        transfer.open(headers, new SingleAction<Exception>()
        {
            public void invoke(Exception ex)
            {
                // With the default 15000 ms, a handshake ending at 3000 ms reports here, while one
                // ending at 16000 ms finds the timeout has already reported.
                if (timer.stop())
                {
                    if (ex == null)
                    {
                        raise(onOpenSuccess, new WebSocketOpenSuccessArgs());
                    }
                    else
                    {
                        raise(onOpenFailure, new WebSocketOpenFailureArgs(ex));
                    }
                }
            }
        }, new WebSocketMessageHandler(this, this), new SingleAction<Exception>()
        {
            public void invoke(Exception ex)
            {
                // Ends that follow close or a handshake timeout are not reported.
                if (!closing)
                {
                    raise(onStreamFailure, new WebSocketStreamFailureArgs(ex));
                }
            }
        });
    }

    public void send(String message)
    {
        transfer.send(message);
    }

    public void close()
    {
        // Set first, so the transfer's close report that follows sees it.
        closing = true;
        transfer.close();
    }

    void processMessages(String[] messages, Object data)
    {
        // Each string is raised to onReceive in array order, on the connection's thread.
        for (String message : messages)
        {
            raise(onReceive, message);
        }
    }

    private static <T> void raise(SingleAction<T> action, T args)
    {
        if (action != null)
        {
            action.invoke(args);
        }
    }
}
