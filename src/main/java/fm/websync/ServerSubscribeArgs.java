/*
 * Package code sets the channels. getChannel and getChannels read them through the shared
 * Extensible helpers, so both views share one array.
 */
package fm.websync;

/**
 * Passed to the OnServerSubscribe functions when the server subscribed the client; they return the
 * receive callback.
 */
public class ServerSubscribeArgs extends BaseOutputArgs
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
