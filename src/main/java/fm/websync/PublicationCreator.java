/*
 * Creates a new Publication through the JSON codec when invoked, returning null if the codec
 * throws.
 */
package fm.websync;

import fm.EmptyFunction;

final class PublicationCreator extends EmptyFunction
{
	@Override
	public Object invoke()
	{
		return create();
	}
	
	public Publication create()
	{
		Publication result = null;
		try
		{
			result = JsonCodec.createPublication();
		}
		catch (Exception x) {}
		return result;
	}
}
