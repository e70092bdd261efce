/*
 * Produces a new BaseAdvice from the JSON codec when invoked as a no-argument function; if the
 * codec throws, the result is null.
 */
package fm.websync;

import fm.EmptyFunction;

final class BaseAdviceCreator extends EmptyFunction
{
	@Override
	public Object invoke()
	{
		return create();
	}
	
	public BaseAdvice create()
	{
		BaseAdvice result = null;
		try
		{
			result = JsonCodec.createBaseAdvice();
		}
		catch (Exception x) {}
		return result;
	}
}
