/*
 * Function that maps a URL string to a new request transfer, returning null instead of throwing
 * when creation fails.
 */
package fm;

final class WebSocketTransferCreator extends SingleFunction
  {
    @Override
    public Object invoke(Object obj)
    {
      // A non-String argument throws here.
      return tryCreateTransfer((String)obj);
    }
    
    public fm.WebSocketWebRequestTransfer tryCreateTransfer(String url)
    {
      fm.WebSocketWebRequestTransfer transfer = null;
      try
      {
        transfer = WebSocketTransferFactory.createTransfer(url);
      }
      catch (Exception e)
      {}
      return transfer;
    }
  }
