/*
 * Creates an HTTP message transfer through the transfer factory on each invoke, so callers get a
 * fresh instance, or null if the factory throws.
 */
package fm.websync;

import fm.EmptyFunction;

final class MessageTransferCreator extends EmptyFunction
{
	@Override
	public Object invoke()
	{
		return create();
	}
	
	public MessageTransfer create()
	{
		MessageTransfer result = null;
		try
		{
			result = MessageTransferFactory.newHttpMessageTransfer();
		}
		catch (Exception x) {}
		return result;
	}
}
