/*
 * Creates a new Message through the JSON codec when invoked, returning null if the codec throws.
 */
package fm.websync;

import fm.EmptyFunction;

final class MessageCreator extends EmptyFunction
{
	@Override
	public Object invoke()
	{
		return create();
	}
	
	public Message create()
	{
		Message result = null;
		try
		{
			result = JsonCodec.createMessage();
		}
		catch (Exception x) {}
		return result;
	}
}
