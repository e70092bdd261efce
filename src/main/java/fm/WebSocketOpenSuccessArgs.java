package fm;

/**
 * Raised when a {@link WebSocket} has opened.
 */
public class WebSocketOpenSuccessArgs
{
}
