/*
 * Package code sets the channels, which are read through the shared Extensible helpers, so single
 * and array reads share one field. The resubscribe flag has a public setter and defaults to false.
 */
package fm.websync;

/**
 * Passed to the subscribe success callbacks, with the channels the server subscribed.
 */
public class SubscribeSuccessArgs extends BaseSuccessArgs
{
	String[] channels;

	public String getChannel()
	{
		return Extensible.sharedGetChannel(channels);
	}

	public String[] getChannels()
	{
		return Extensible.sharedGetChannels(channels);
	}

	private boolean isResubscribe;

	public boolean getIsResubscribe()
	{
		return isResubscribe;
	}

	public void setIsResubscribe(boolean value)
	{
		isResubscribe = value;
	}
}
