/*
 * Package code sets the channels. getChannel and getChannels read them through the shared
 * Extensible helpers.
 */
package fm.websync;

/**
 * Passed to the OnServerUnsubscribe callbacks when the server unsubscribed the client.
 */
public class ServerUnsubscribeArgs extends BaseOutputArgs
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
