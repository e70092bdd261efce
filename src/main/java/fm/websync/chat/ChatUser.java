/*
 * Plain holder built once per user, where only the client records map can be replaced afterwards.
 * The constructor seeds that map with the given bound records under the string form of the client
 * id. A user built with a null or empty client id therefore starts with an empty map.
 */
package fm.websync.chat;

import fm.NullableGuid;
import fm.websync.Record;

import java.util.HashMap;

/**
 * A user in a chat channel: the id and nickname bound by one of its clients, and the bound
 * records of every client the user is connected with, by client id.
 */
public class ChatUser
{
	private String userId;
	private String userNickname;
	private NullableGuid clientId;
	private HashMap<String, Record> boundRecords;
	private HashMap<String, HashMap<String, Record>> clientRecords;

	public ChatUser(String userId, String userNickname, NullableGuid clientId, HashMap<String, Record> boundRecords)
	{
		this.userId = userId;
		this.userNickname = userNickname;
		this.clientId = clientId;
		this.boundRecords = boundRecords;
		// A new map is created here, so the map is never null after construction, even when no
		// client id is given.
		clientRecords = new HashMap<String, HashMap<String, Record>>();
		if (clientId != null && clientId.getHasValue())
		{
			// The same map object is stored both here and in boundRecords, so a change made
			// through one shows through the other.
			clientRecords.put(clientId.getValue().toString(), boundRecords);
		}
	}

	public String getUserId()
	{
		return userId;
	}

	public String getUserNickname()
	{
		return userNickname;
	}

	public NullableGuid getClientId()
	{
		return clientId;
	}

	public HashMap<String, Record> getBoundRecords()
	{
		return boundRecords;
	}

	public HashMap<String, HashMap<String, Record>> getClientRecords()
	{
		return clientRecords;
	}

	/**
	 * Replacing the map drops the entry the constructor added unless the new map carries it too.
	 */
	public void setClientRecords(HashMap<String, HashMap<String, Record>> value)
	{
		clientRecords = value;
	}
}
