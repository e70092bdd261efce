/*
 * Adds a channel to the message fields of BaseMessage. JSON conversion in both directions is
 * delegated to JsonCodec.
 */
package fm.websync;

/**
 * Data published on a channel.
 */
public class Publication extends BaseMessage
{
	private String channel;

	public String getChannel()
	{
		return channel;
	}

	public void setChannel(String value)
	{
		channel = value;
	}

	public static Publication fromJson(String json)
	{
		return JsonCodec.deserializePublication(json);
	}

	public String toJson()
	{
		return JsonCodec.serializePublication(this);
	}
}
