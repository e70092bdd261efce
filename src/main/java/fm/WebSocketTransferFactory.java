package fm;

/**
 * Factory to get a WebSocket transfer.
 */ 
@SuppressWarnings("all")
public class WebSocketTransferFactory
{
  static WebSocketWebRequestTransfer createTransfer(String url)
  {
    return new WebSocketWebRequestTransfer(url);
  }
  
  private static SingleFunction createWebSocketTransfer;
  
  /**
   * Returns the create WebSocket transfer function.
   */
  public static SingleFunction getCreateWebSocketTransfer()
  {
    return createWebSocketTransfer;
  }
  
  /**
   * Returns a WebSocket transfer.
   * @param url the URL
   */
  public static WebSocketWebRequestTransfer getWebSocketTransfer(String url)
  {
    // The default creator is installed lazily on first use, so a function set earlier through
    // setCreateWebSocketTransfer always takes precedence.
    if (getCreateWebSocketTransfer() == null)
    {
      setCreateWebSocketTransfer(new WebSocketTransferCreator());
    }
    WebSocketWebRequestTransfer transfer = ((WebSocketWebRequestTransfer)getCreateWebSocketTransfer().invoke(url));
    // A custom creator that returns null falls back to the built-in transfer, so this method only
    // returns null if that constructor does.
    return (((transfer) == null) ? (createTransfer(url)) : transfer);
  }
  
  /**
   * Sets the create WebSocket transfer function.
   * @param createWebSocketTransfer the create WebSocket transfer function
   */
  public static void setCreateWebSocketTransfer(SingleFunction createWebSocketTransfer)
  {
    WebSocketTransferFactory.createWebSocketTransfer = createWebSocketTransfer;
  }
}
