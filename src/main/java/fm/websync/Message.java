/*
 * Holds the fields of one Bayeux message on top of BaseMessage and converts itself to and from
 * JSON by delegating to JsonCodec. Optional values use Nullable wrappers that start empty, so
 * their getters return null only after a setter was given null; arrays, strings and advice start
 * null and are then left out of the JSON. The tag and notify target are not fields but extension
 * entries, read and written through BaseMessage's extension JSON.
 */
package fm.websync;

import fm.NullableBoolean;
import fm.NullableGuid;
import fm.NullableInteger;
import fm.Serializer;

/**
 * One Bayeux message: a meta message (handshake, connect, bind, subscribe, ...), a publication on
 * a user channel, a notification or a service call, or the server's reply to one of them.
 */
public class Message extends BaseMessage
{
	private String id;
	/**
	 * Written and read under the JSON key "channel"; getChannel derives its result from this
	 * value.
	 */
	private String bayeuxChannel;
	/**
	 * Serialized under the Bayeux "subscription" key, while records go under "records".
	 */
	private String[] channels;
	private Record[] records;
	/**
	 * The GUID wrappers start empty, and JsonCodec leaves empty ones out of the output.
	 */
	private NullableGuid clientId = new NullableGuid();
	private NullableGuid sessionId = new NullableGuid();
	private NullableGuid lastClientId = new NullableGuid();
	private NullableGuid lastSessionId = new NullableGuid();
	private String version;
	private String minimumVersion;
	private ConnectionType[] supportedConnectionTypes;
	/**
	 * Starts as an empty wrapper because writeMessage calls getHasValue on it without a null
	 * check, so setting null makes serialization throw.
	 */
	private NullableConnectionType connectionType = new NullableConnectionType(null);
	private NullableBoolean acknowledgement = new NullableBoolean();
	private NullableBoolean disableBinary = new NullableBoolean();
	private NullableInteger serverTimeout = new NullableInteger();
	private Advice advice;
	/**
	 * Nested messages, serialized recursively under "serverActions".
	 */
	private Message[] serverActions;

	public Message()
	{
	}

	/**
	 * Sets only the Bayeux channel; every other field keeps its default.
	 */
	public Message(String bayeuxChannel)
	{
		this.bayeuxChannel = bayeuxChannel;
	}

	public static Message fromJson(String json)
	{
		return JsonCodec.deserializeMessage(json);
	}

	public static Message[] fromJsonMultiple(String json)
	{
		// Returns null whenever the Serializer's array reader yields null.
		return JsonCodec.deserializeMessageArray(json);
	}

	public String toJson()
	{
		return JsonCodec.serializeMessage(this);
	}

	public static String toJsonMultiple(Message[] messages)
	{
		return JsonCodec.serializeMessageArray(messages);
	}

	/**
	 * The handshake is the message that goes out without a client id.
	 */
	public boolean isConnect()
	{
		// The constant comes first so a null channel gives false instead of throwing.
		return "/meta/handshake".equals(bayeuxChannel);
	}

	/**
	 * The channel without the "/service" prefix of a service call.
	 */
	public String getChannel()
	{
		return MetaChannels.convertChannelFromServiced(bayeuxChannel);
	}

	public String getTag()
	{
		// The extension holds raw JSON, so it is decoded as a JSON string here.
		return Serializer.deserializeString(getExtensionValueJson("fm.tag"));
	}

	/**
	 * The target of a notification, kept in the "fm.notify" extension.
	 */
	public NullableGuid getNotifyClientId()
	{
		return Serializer.deserializeGuid(getExtensionValueJson("fm.notify"));
	}

	public void setNotifyClientId(NullableGuid value)
	{
		// An empty value is stored as null extension JSON; the argument itself must not be null,
		// since getHasValue is called on it.
		setExtensionValueJson("fm.notify", value.getHasValue() ? Serializer.serializeGuid(value) : null, false);
	}

	public String getId()
	{
		return id;
	}

	public void setId(String value)
	{
		id = value;
	}

	public String getBayeuxChannel()
	{
		return bayeuxChannel;
	}

	public void setBayeuxChannel(String value)
	{
		bayeuxChannel = value;
	}

	public String[] getChannels()
	{
		return channels;
	}

	public void setChannels(String[] value)
	{
		channels = value;
	}

	public Record[] getRecords()
	{
		return records;
	}

	public void setRecords(Record[] value)
	{
		records = value;
	}

	public NullableGuid getClientId()
	{
		return clientId;
	}

	public void setClientId(NullableGuid value)
	{
		clientId = value;
	}

	public NullableGuid getSessionId()
	{
		return sessionId;
	}

	public void setSessionId(NullableGuid value)
	{
		sessionId = value;
	}

	public NullableGuid getLastClientId()
	{
		return lastClientId;
	}

	public void setLastClientId(NullableGuid value)
	{
		lastClientId = value;
	}

	public NullableGuid getLastSessionId()
	{
		return lastSessionId;
	}

	public void setLastSessionId(NullableGuid value)
	{
		lastSessionId = value;
	}

	public String getVersion()
	{
		return version;
	}

	public void setVersion(String value)
	{
		version = value;
	}

	public String getMinimumVersion()
	{
		return minimumVersion;
	}

	public void setMinimumVersion(String value)
	{
		minimumVersion = value;
	}

	public ConnectionType[] getSupportedConnectionTypes()
	{
		return supportedConnectionTypes;
	}

	public void setSupportedConnectionTypes(ConnectionType[] value)
	{
		supportedConnectionTypes = value;
	}

	public NullableConnectionType getConnectionType()
	{
		return connectionType;
	}

	public void setConnectionType(NullableConnectionType value)
	{
		connectionType = value;
	}

	public NullableBoolean getAcknowledgement()
	{
		return acknowledgement;
	}

	public void setAcknowledgement(NullableBoolean value)
	{
		acknowledgement = value;
	}

	public NullableBoolean getDisableBinary()
	{
		return disableBinary;
	}

	public void setDisableBinary(NullableBoolean value)
	{
		disableBinary = value;
	}

	public NullableInteger getServerTimeout()
	{
		return serverTimeout;
	}

	public void setServerTimeout(NullableInteger value)
	{
		serverTimeout = value;
	}

	public Advice getAdvice()
	{
		return advice;
	}

	public void setAdvice(Advice value)
	{
		advice = value;
	}

	public Message[] getServerActions()
	{
		return serverActions;
	}

	public void setServerActions(Message[] value)
	{
		serverActions = value;
	}
}
