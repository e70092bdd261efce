/*
 * Builds a new PublishingClient through the JSON codec when invoked as a no-argument function,
 * returning null if creation throws.
 */
package fm.websync;

import fm.EmptyFunction;

final class PublishingClientCreator extends EmptyFunction
{
	@Override
	public Object invoke()
	{
		return create();
	}
	
	public PublishingClient create()
	{
		PublishingClient result = null;
		try
		{
			result = JsonCodec.createPublishingClient();
		}
		catch (Exception x) {}
		return result;
	}
}
