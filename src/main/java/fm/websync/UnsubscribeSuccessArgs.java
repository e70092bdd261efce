package fm.websync;

/**
 * Passed to the unsubscribe success callbacks; forced is set when the client dropped the
 * subscription itself (disconnect or stream failure).
 */
public class UnsubscribeSuccessArgs extends BaseSuccessArgs
{
	String[] channels;
	boolean forced;

	public String getChannel()
	{
		return Extensible.sharedGetChannel(channels);
	}

	public String[] getChannels()
	{
		return Extensible.sharedGetChannels(channels);
	}

	public boolean getForced()
	{
		return forced;
	}
}
