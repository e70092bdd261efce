/*
 * Channel data is built by the SubscribeReceiveArgs constructor; the publisher and own-user fields
 * start null and are filled in from inside the package. getTag reads the raw JSON of the "fm.tag"
 * extension value and deserializes it as a string.
 */
package fm.websync.chat;

import fm.Serializer;
import fm.websync.ConnectionType;
import fm.websync.SubscribeReceiveArgs;

/**
 * Passed to the join receive callback: the data, the user who published it, and this client's
 * own user id and nickname.
 */
public class JoinReceiveArgs extends SubscribeReceiveArgs
{
	ChatUser user;
	String userId;
	String userNickname;

	public JoinReceiveArgs(String channel, String dataJson, byte[] dataBytes, ConnectionType connectionType, int reconnectAfter)
	{
		super(channel, dataJson, dataBytes, connectionType, reconnectAfter);
	}

	public ChatUser getPublishingUser()
	{
		return user;
	}

	public String getUserId()
	{
		return userId;
	}

	public String getUserNickname()
	{
		return userNickname;
	}

	public String getTag()
	{
		return Serializer.deserializeString(super.getExtensionValueJson("fm.tag"));
	}
}
