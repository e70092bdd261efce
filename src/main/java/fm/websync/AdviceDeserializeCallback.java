/*
 * Applies one keyed JSON property to an Advice: invoke casts the context to Advice and hands it to
 * the codec, discarding any exception the codec raises.
 */
package fm.websync;

import fm.DeserializeCallback;

final class AdviceDeserializeCallback extends DeserializeCallback
{
	@Override
	public void invoke(Object context, String json, String key)
	{
		deserialize((Advice)context, json, key);
	}
	
	public void deserialize(Advice context, String json, String key)
	{
		try
		{
			JsonCodec.deserializeAdviceProperty(context, json, key);
		}
		catch (Exception x) {}
	}
}
