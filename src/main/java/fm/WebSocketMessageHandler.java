/*
 * Forwards a batch of messages and its data to the target socket, swallowing any exception from
 * processing.
 */
package fm;

class WebSocketMessageHandler extends DoubleAction
{
  final fm.WebSocket socket; final fm.WebSocket target;
  
  WebSocketMessageHandler(fm.WebSocket socket, fm.WebSocket target)
  {
    super();
    this.socket = socket;
    this.target = target;
  }
  
  @Override
  public void invoke(Object obj, Object data)
  {
    // A non-String-array argument makes this cast throw outside the try.
    this.handleMessage((String[])obj, data);
  }
  
  public void handleMessage(String[] messages, Object data)
  {
    try
    {
      this.target.processMessages(messages, data);
    }
    catch (Exception e)
    {}
  }
}
