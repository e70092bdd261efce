package fm.websync;

/**
 * Passed to the unsubscribe failure callbacks.
 */
public class UnsubscribeFailureArgs extends BaseFailureArgs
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
}
