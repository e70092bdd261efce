/*
 * Creates a new Record through the JSON codec when invoked, returning null if the codec throws.
 */
package fm.websync;

import fm.EmptyFunction;

final class RecordCreator extends EmptyFunction
{
	@Override
	public Object invoke()
	{
		return create();
	}
	
	public Record create()
	{
		Record result = null;
		try
		{
			result = JsonCodec.createRecord();
		}
		catch (Exception x) {}
		return result;
	}
}
