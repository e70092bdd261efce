/*
 * Builds a new Advice through the JSON codec when invoked as a no-argument function, returning
 * null if creation throws.
 */
package fm.websync;

import fm.EmptyFunction;

final class AdviceCreator extends EmptyFunction
{
	@Override
	public Object invoke()
	{
		return create();
	}
	
	public Advice create()
	{
		Advice result = null;
		try
		{
			result = JsonCodec.createAdvice();
		}
		catch (Exception x) {}
		return result;
	}
}
