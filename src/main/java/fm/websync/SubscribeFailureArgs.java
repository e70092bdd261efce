/*
 * Package code sets the channels, which are read through the Extensible helpers. The resubscribe
 * flag instead has a public setter and defaults to false.
 */
package fm.websync;

/**
 * Passed to the subscribe failure callbacks.
 */
public class SubscribeFailureArgs extends BaseFailureArgs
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
