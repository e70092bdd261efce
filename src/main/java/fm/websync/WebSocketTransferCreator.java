/*
 * Single-argument function that treats its context as a URL string and builds a WebSocket message
 * transfer for it, returning null if the factory throws.
 */
package fm.websync;

import fm.SingleFunction;

final class WebSocketTransferCreator extends SingleFunction
{
	@Override
	public Object invoke(Object context)
	{
		// A non-String context fails here at the cast, outside the guarded factory call.
		WebSocketMessageTransfer result = create((String)context);
		return result;
	}
	
	public WebSocketMessageTransfer create(String url)
	{
		WebSocketMessageTransfer result = null;
		try
		{
			result = MessageTransferFactory.newWebSocketMessageTransfer(url);
		}
		catch (Exception x) {}
		return result;
	}
}
