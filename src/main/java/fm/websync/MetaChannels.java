/*
 * Converts channel names to and from their service form by adding or stripping a fixed prefix; for
 * example, convertChannelToServiced("/chat") gives "/service/chat".
 */
package fm.websync;

/**
 * Service calls travel on the user channel with the "/service" prefix, so the server answers
 * them instead of delivering them to subscribers.
 */
public class MetaChannels
{
	private static final String servicePrefix = "/service";

	public static String convertChannelToServiced(String channel)
	{
		return servicePrefix + channel;
	}

	public static String convertChannelFromServiced(String channel)
	{
		// "/service/chat" becomes "/chat". "/servicechat" has no slash after the prefix, so it is
		// returned unchanged.
		return isServiceChannel(channel) ? channel.substring(servicePrefix.length()) : channel;
	}

	public static boolean isServiceChannel(String channel)
	{
		return channel != null && channel.startsWith(servicePrefix + "/");
	}
}
