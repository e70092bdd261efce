/*
 * Converts the websync messages, records, subscriptions and client descriptions between objects
 * and JSON text through the fm Serializer. Reading runs deserializeX into read or readArray, which
 * give Serializer a creator for a blank object and a reader that sends each key and its raw JSON
 * to the matching deserializeXProperty switch; keys that no switch knows are ignored. Writing runs
 * serializeX into Serializer.serializeObject with a writeX method that fills a map from key to raw
 * JSON, calling other serializeX methods for nested records, advice and server actions. Both
 * directions share the base-message handling, and no mutable state is kept.
 */
package fm.websync;

import fm.Action3;
import fm.DeserializeCallback;
import fm.EmptyFunction;
import fm.Func;
import fm.NullableBoolean;
import fm.NullableDate;
import fm.NullableGuid;
import fm.Serializer;
import fm.StringExtensions;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TimeZone;

/**
 * JSON for the websync types. Objects are read one property at a time through the Creator and
 * DeserializeCallback helpers and written from a map of property names to raw JSON; a property
 * that is absent (or null) on the object is left out. Keys follow Bayeux where it has one
 * ("channel", "subscription", "ext", "advice"); bound records travel as an array.
 */
class JsonCodec
{
	// #region Create

	static Advice createAdvice()
	{
		return new Advice();
	}

	static BaseAdvice createBaseAdvice()
	{
		return new BaseAdvice();
	}

	static Message createMessage()
	{
		return new Message();
	}

	static Notification createNotification()
	{
		return new Notification();
	}

	static NotifyingClient createNotifyingClient()
	{
		return new NotifyingClient();
	}

	static Publication createPublication()
	{
		return new Publication();
	}

	static PublishingClient createPublishingClient()
	{
		return new PublishingClient();
	}

	/**
	 * The key is set again from the JSON.
	 */
	static Record createRecord()
	{
		// A record whose JSON has no "key" property keeps this empty key.
		return new Record(StringExtensions.empty);
	}

	static SubscribedClient createSubscribedClient()
	{
		return new SubscribedClient();
	}

	/**
	 * The channel is set again from the JSON.
	 */
	static Subscription createSubscription()
	{
		// A subscription whose JSON has no "channel" property keeps this empty channel.
		return new Subscription(StringExtensions.empty);
	}

	// #endregion

	// #region Properties

	static void deserializeMessageProperty(Message message, String json, String key)
	{
		// Base-message keys are tried first; readBaseMessageProperty returns true when it consumed
		// the key, and that skips this switch.
		if (!readBaseMessageProperty(message, json, key)) switch (key)
		{
			case "id": message.setId(readId(json)); break;
			case "channel": message.setBayeuxChannel(Serializer.deserializeString(json)); break;
			// The Bayeux "subscription" key may hold one channel string or an array; readStrings
			// turns either into an array, e.g. "/a" gives {"/a"}.
			case "subscription": message.setChannels(readStrings(json)); break;
			case "records": message.setRecords(deserializeRecords(json)); break;
			case "clientId": message.setClientId(Serializer.deserializeGuid(json)); break;
			case "sessionId": message.setSessionId(Serializer.deserializeGuid(json)); break;
			case "lastClientId": message.setLastClientId(Serializer.deserializeGuid(json)); break;
			case "lastSessionId": message.setLastSessionId(Serializer.deserializeGuid(json)); break;
			case "version": message.setVersion(Serializer.deserializeString(json)); break;
			case "minimumVersion": message.setMinimumVersion(Serializer.deserializeString(json)); break;
			case "supportedConnectionTypes": message.setSupportedConnectionTypes(readConnectionTypes(json)); break;
			// An unknown name gives an empty NullableConnectionType, since readConnectionType
			// returns null for it.
			case "connectionType": message.setConnectionType(new NullableConnectionType(readConnectionType(Serializer.deserializeString(json)))); break;
			case "acknowledgement": message.setAcknowledgement(Serializer.deserializeBoolean(json)); break;
			case "disableBinary": message.setDisableBinary(Serializer.deserializeBoolean(json)); break;
			case "serverTimeout": message.setServerTimeout(Serializer.deserializeInteger(json)); break;
			// Advice is read as the full Advice type, whose own keys fall back to the base
			// interval and reconnect keys.
			case "advice": message.setAdvice(read(json, new AdviceCreator(), new AdviceDeserializeCallback())); break;
			// Server actions are themselves messages, read recursively through this same method.
			case "serverActions": message.setServerActions(deserializeMessageArray(json)); break;
		}
	}

	static void deserializeNotificationProperty(Notification notification, String json, String key)
	{
		// Notifications have only base-message properties, so the consumed-or-not result is not
		// needed.
		readBaseMessageProperty(notification, json, key);
	}

	static void deserializePublicationProperty(Publication publication, String json, String key)
	{
		if (!readBaseMessageProperty(publication, json, key) && key.equals("channel"))
		{
			publication.setChannel(Serializer.deserializeString(json));
		}
	}

	static void deserializeAdviceProperty(Advice advice, String json, String key)
	{
		switch (key)
		{
			// Each transport entry is read as a BaseAdvice that knows only interval and reconnect,
			// so transport advice cannot nest further.
			case "websocket": advice.setWebSocket(readBaseAdvice(json)); break;
			case "long-polling": advice.setLongPolling(readBaseAdvice(json)); break;
			case "callback-polling": advice.setCallbackPolling(readBaseAdvice(json)); break;
			// Keys other than the three transports, such as interval and reconnect, apply to the
			// Advice itself.
			default: deserializeBaseAdviceProperty(advice, json, key);
		}
	}

	static void deserializeBaseAdviceProperty(BaseAdvice advice, String json, String key)
	{
		switch (key)
		{
			case "interval": advice.setInterval(Serializer.deserializeInteger(json)); break;
			// Reconnect travels as a lowercase enum name; an unknown name leaves the wrapper
			// empty.
			case "reconnect": advice.setReconnect(new NullableReconnect(readReconnect(Serializer.deserializeString(json)))); break;
		}
	}

	static void deserializeRecordProperty(Record record, String json, String key)
	{
		switch (key)
		{
			case "key": record.setKey(Serializer.deserializeString(json)); break;
			// The value stays raw JSON; the literal null becomes a Java null, which writeRecord
			// later leaves out.
			case "value": record.setValueJson(json.trim().equals("null") ? null : json); break;
			// The private flag is stored as a plain boolean, unlike the message flags, which stay
			// Nullable.
			case "private": record.setPrivate(Serializer.deserializeBoolean(json).getValue()); break;
		}
	}

	static void deserializeNotifyingClientProperty(NotifyingClient client, String json, String key)
	{
		switch (key)
		{
			case "clientId": client.setClientId(Serializer.deserializeGuid(json)); break;
			// Bound records arrive as an array and are stored keyed by record key, as
			// readBoundRecords builds them.
			case "boundRecords": client.setBoundRecords(readBoundRecords(json)); break;
		}
	}

	static void deserializePublishingClientProperty(PublishingClient client, String json, String key)
	{
		switch (key)
		{
			case "clientId": client.setClientId(Serializer.deserializeGuid(json)); break;
			case "boundRecords": client.setBoundRecords(readBoundRecords(json)); break;
		}
	}

	static void deserializeSubscribedClientProperty(SubscribedClient client, String json, String key)
	{
		switch (key)
		{
			// SubscribedClient keeps a plain GUID, so the wrapper is unwrapped here and wrapped
			// again by writeSubscribedClient.
			case "clientId": client.setClientId(Serializer.deserializeGuid(json).getValue()); break;
			case "boundRecords": client.setBoundRecords(readBoundRecords(json)); break;
		}
	}

	static void deserializeSubscriptionProperty(Subscription subscription, String json, String key)
	{
		switch (key)
		{
			case "channel": subscription.setChannel(Serializer.deserializeString(json)); break;
			case "tag": subscription.setTag(Serializer.deserializeString(json)); break;
		}
	}

	// #endregion

	// #region Deserialize

	static Message deserializeMessage(String json)
	{
		return read(json, new MessageCreator(), new MessageDeserializeCallback());
	}

	static Message[] deserializeMessageArray(String json)
	{
		return readArray(json, new MessageCreator(), new MessageDeserializeCallback(), new Message[0]);
	}

	static Notification deserializeNotification(String json)
	{
		return read(json, new NotificationCreator(), new NotificationDeserializeCallback());
	}

	static Notification[] deserializeNotificationArray(String json)
	{
		return readArray(json, new NotificationCreator(), new NotificationDeserializeCallback(), new Notification[0]);
	}

	static Publication deserializePublication(String json)
	{
		return read(json, new PublicationCreator(), new PublicationDeserializeCallback());
	}

	static NotifyingClient deserializeNotifyingClient(String json)
	{
		return read(json, new NotifyingClientCreator(), new NotifyingClientDeserializeCallback());
	}

	static PublishingClient deserializePublishingClient(String json)
	{
		return read(json, new PublishingClientCreator(), new PublishingClientDeserializeCallback());
	}

	static Record deserializeRecord(String json)
	{
		return read(json, new RecordCreator(), new RecordDeserializeCallback());
	}

	static Record[] deserializeRecords(String json)
	{
		return readArray(json, new RecordCreator(), new RecordDeserializeCallback(), new Record[0]);
	}

	static SubscribedClient deserializeSubscribedClient(String json)
	{
		return read(json, new SubscribedClientCreator(), new SubscribedClientDeserializeCallback());
	}

	static SubscribedClient[] deserializeSubscribedClients(String json)
	{
		return readArray(json, new SubscribedClientCreator(), new SubscribedClientDeserializeCallback(), new SubscribedClient[0]);
	}

	static Subscription deserializeSubscription(String json)
	{
		return read(json, new SubscriptionCreator(), subscriptionCallback);
	}

	static Subscription[] deserializeSubscriptionArray(String json)
	{
		return readArray(json, new SubscriptionCreator(), subscriptionCallback, new Subscription[0]);
	}

	/**
	 * Shared, stateless callbacks; the other callback objects are created anew on each call.
	 */
	private static DeserializeCallback subscriptionCallback = new DeserializeCallback()
	{
		public void invoke(Object context, String json, String key)
		{
			deserializeSubscriptionProperty((Subscription)context, json, key);
		}
	};

	private static DeserializeCallback baseAdviceCallback = new DeserializeCallback()
	{
		public void invoke(Object context, String json, String key)
		{
			deserializeBaseAdviceProperty((BaseAdvice)context, json, key);
		}
	};

	private static BaseAdvice readBaseAdvice(String json)
	{
		// Used for the per-transport entries inside Advice.
		return read(json, new BaseAdviceCreator(), baseAdviceCallback);
	}

	private static Extensions readExtensions(String json)
	{
		// Each extension property is stored under its name as raw JSON, not decoded.
		return Serializer.deserializeObject(json, new Func<Extensions>()
		{
			public Extensions invoke()
			{
				return new Extensions();
			}
		}, new Action3<Extensions, String, String>()
		{
			public void invoke(Extensions extensions, String name, String valueJson)
			{
				extensions.setValueJson(name, valueJson, false);
			}
		});
	}

	// #endregion

	// #region Serialize

	static String serializeMessage(Message message)
	{
		return Serializer.serializeObject(message, JsonCodec::writeMessage);
	}

	static String serializeMessageArray(Message[] messages)
	{
		return Serializer.serializeObjectArray(messages, JsonCodec::writeMessage);
	}

	static String serializeNotification(Notification notification)
	{
		// A notification writes only base-message properties.
		return Serializer.serializeObject(notification, JsonCodec::writeBaseMessage);
	}

	static String serializeNotificationArray(Notification[] notifications)
	{
		return Serializer.serializeObjectArray(notifications, JsonCodec::writeBaseMessage);
	}

	static String serializePublication(Publication publication)
	{
		return Serializer.serializeObject(publication, (Publication p, HashMap map) ->
		{
			// The channel is the only property a publication adds to the base ones.
			put(map, "channel", string(p.getChannel()));
			writeBaseMessage(p, map);
		});
	}

	static String serializeNotifyingClient(NotifyingClient client)
	{
		// Both client kinds share writeClient, which takes the id as a NullableGuid and the bound
		// records as a map.
		return Serializer.serializeObject(client, (NotifyingClient c, HashMap map) -> writeClient(map, c.getClientId(), c.getBoundRecords()));
	}

	static String serializePublishingClient(PublishingClient client)
	{
		return Serializer.serializeObject(client, (PublishingClient c, HashMap map) -> writeClient(map, c.getClientId(), c.getBoundRecords()));
	}

	static String serializeSubscribedClient(SubscribedClient client)
	{
		return Serializer.serializeObject(client, JsonCodec::writeSubscribedClient);
	}

	static String serializeSubscribedClients(SubscribedClient[] clients)
	{
		return Serializer.serializeObjectArray(clients, JsonCodec::writeSubscribedClient);
	}

	static String serializeRecord(Record record)
	{
		return Serializer.serializeObject(record, JsonCodec::writeRecord);
	}

	static String serializeRecords(Record[] records)
	{
		return Serializer.serializeObjectArray(records, JsonCodec::writeRecord);
	}

	static String serializeSubscription(Subscription subscription)
	{
		return Serializer.serializeObject(subscription, JsonCodec::writeSubscription);
	}

	static String serializeSubscriptionArray(Subscription[] subscriptions)
	{
		return Serializer.serializeObjectArray(subscriptions, JsonCodec::writeSubscription);
	}

	private static void writeMessage(Message message, HashMap map)
	{
		put(map, "id", string(message.getId()));
		put(map, "channel", string(message.getBayeuxChannel()));
		put(map, "clientId", guid(message.getClientId()));
		put(map, "sessionId", guid(message.getSessionId()));
		put(map, "lastClientId", guid(message.getLastClientId()));
		put(map, "lastSessionId", guid(message.getLastSessionId()));
		put(map, "version", string(message.getVersion()));
		put(map, "minimumVersion", string(message.getMinimumVersion()));
		// Each ConnectionType becomes its wire name, e.g. LongPolling gives "long-polling"; a null
		// array leaves the key out.
		if (message.getSupportedConnectionTypes() != null)
		{
			ArrayList<String> names = new ArrayList<String>();
			for (ConnectionType type : message.getSupportedConnectionTypes())
			{
				names.add(connectionTypeName(type));
			}
			put(map, "supportedConnectionTypes", strings(names.toArray(new String[0])));
		}
		// getConnectionType must return non-null here; the field starts as an empty wrapper, which
		// writes nothing.
		if (message.getConnectionType().getHasValue())
		{
			put(map, "connectionType", string(connectionTypeName(message.getConnectionType().getValue())));
		}
		// bool drops empty wrappers, so only flags that were set appear.
		put(map, "acknowledgement", bool(message.getAcknowledgement()));
		put(map, "disableBinary", bool(message.getDisableBinary()));
		put(map, "subscription", strings(message.getChannels()));
		if (message.getRecords() != null)
		{
			// Records are nested as the JSON array built by serializeRecords.
			put(map, "records", serializeRecords(message.getRecords()));
		}
		if (message.getServerTimeout().getHasValue())
		{
			// getServerTimeout must return non-null; only a value that is set is written.
			put(map, "serverTimeout", Serializer.serializeInteger(message.getServerTimeout()));
		}
		if (message.getAdvice() != null)
		{
			put(map, "advice", Serializer.serializeObject(message.getAdvice(), JsonCodec::writeAdvice));
		}
		if (message.getServerActions() != null)
		{
			put(map, "serverActions", serializeMessageArray(message.getServerActions()));
		}
		// Base properties such as data, error and ext are added to the same map.
		writeBaseMessage(message, map);
	}

	private static void writeBaseMessage(BaseMessage message, HashMap map)
	{
		// Data is already raw JSON, so it is stored without quoting.
		put(map, "data", message.getDataJson());
		// Requests carry no outcome; replies carry it whether they succeeded or not.
		if (message.getSuccessful() || message.getError() != null)
		{
			put(map, "successful", Boolean.toString(message.getSuccessful()));
		}
		put(map, "error", string(message.getError()));
		// Timestamps are written as UTC text with milliseconds, the same pattern readDate parses.
		if (message.getTimestamp() != null && message.getTimestamp().getHasValue())
		{
			put(map, "timestamp", string(dateFormat().format(message.getTimestamp().getValue())));
		}
		// getExtensions must return non-null; an empty set writes no "ext" key at all.
		if (message.getExtensions().getCount() > 0)
		{
			put(map, "ext", Serializer.serializeObject(message.getExtensions(), (Extensions extensions, HashMap values) ->
			{
				for (String name : extensions.getNames())
				{
					// Each extension value is already raw JSON and goes in as is.
					values.put(name, extensions.getValueJson(name));
				}
			}));
		}
	}

	private static void writeAdvice(BaseAdvice advice, HashMap map)
	{
		if (advice.getReconnect().getHasValue())
		{
			// The enum name is lowercased, which readReconnect reverses by comparing lowercased
			// names.
			put(map, "reconnect", string(advice.getReconnect().getValue().name().toLowerCase()));
		}
		if (advice.getInterval().getHasValue())
		{
			put(map, "interval", Serializer.serializeInteger(advice.getInterval()));
		}
		// Only a full Advice has transport entries; a plain BaseAdvice writes just reconnect and
		// interval.
		if (advice instanceof Advice)
		{
			Advice full = (Advice)advice;
			putAdvice(map, "websocket", full.getWebSocket());
			putAdvice(map, "long-polling", full.getLongPolling());
			putAdvice(map, "callback-polling", full.getCallbackPolling());
		}
	}

	private static void putAdvice(HashMap map, String key, BaseAdvice advice)
	{
		if (advice != null)
		{
			// Transport entries are written recursively with writeAdvice; as BaseAdvice they add
			// no further nesting.
			put(map, key, Serializer.serializeObject(advice, JsonCodec::writeAdvice));
		}
	}

	private static void writeRecord(Record record, HashMap map)
	{
		put(map, "key", string(record.getKey()));
		// The value is raw JSON; a null value leaves the key out.
		put(map, "value", record.getValueJson());
		// The flag is written only when true, so false and absent read back the same.
		if (record.getPrivate())
		{
			put(map, "private", "true");
		}
	}

	private static void writeSubscription(Subscription subscription, HashMap map)
	{
		put(map, "channel", string(subscription.getChannel()));
		put(map, "tag", string(subscription.getTag()));
	}

	private static void writeSubscribedClient(SubscribedClient client, HashMap map)
	{
		// Wraps the plain id so the shared writeClient can take it.
		writeClient(map, new NullableGuid(client.getClientId()), client.getBoundRecords());
	}

	private static void writeClient(HashMap map, NullableGuid clientId, HashMap boundRecords)
	{
		put(map, "clientId", guid(clientId));
		if (boundRecords != null)
		{
			// Written as an array of the map's values in HashMap iteration order; the map keys are
			// not written, since each record carries its own key.
			put(map, "boundRecords", serializeRecords((Record[])boundRecords.values().toArray(new Record[0])));
		}
	}

	// #endregion

	// #region Helpers

	/**
	 * Data, error, outcome, time and extensions; true if the key was one of them.
	 */
	private static boolean readBaseMessageProperty(BaseMessage message, String json, String key)
	{
		switch (key)
		{
			// The payload is kept as raw JSON; the literal null becomes a Java null.
			case "data": message.payload = json.trim().equals("null") ? null : json; return true;
			case "successful": message.setSuccessful(Serializer.deserializeBoolean(json).getValue()); return true;
			case "error": message.setError(Serializer.deserializeString(json)); return true;
			// Missing or unparseable timestamp text becomes an empty NullableDate through
			// readDate.
			case "timestamp": message.setTimestamp(readDate(Serializer.deserializeString(json))); return true;
			case "ext": message.setExtensions(readExtensions(json)); return true;
			default: return false;
		}
	}

	private static <T> T read(String json, final EmptyFunction creator, final DeserializeCallback callback)
	{
		// creator and reader adapt the untyped helpers to Serializer's generic callbacks.
		return Serializer.deserializeObject(json, creator(creator), reader(callback));
	}

	private static <T> T[] readArray(String json, EmptyFunction creator, DeserializeCallback callback, T[] empty)
	{
		// A null list from the Serializer gives null; otherwise the list is copied into an array
		// of empty's type, e.g. new Record[0] yields Record[].
		ArrayList<T> items = Serializer.deserializeObjectArray(json, JsonCodec.<T>creator(creator), JsonCodec.<T>reader(callback));
		return items == null ? null : items.toArray(empty);
	}

	private static <T> Func<T> creator(final EmptyFunction creator)
	{
		return new Func<T>()
		{
			@SuppressWarnings("unchecked")
			public T invoke()
			{
				// Unchecked cast: the EmptyFunction must build the type the caller expects, or a
				// ClassCastException surfaces where the result is used.
				return (T)creator.invoke();
			}
		};
	}

	private static <T> Action3<T, String, String> reader(final DeserializeCallback callback)
	{
		return new Action3<T, String, String>()
		{
			public void invoke(T item, String key, String json)
			{
				// Serializer passes the key before the JSON, while DeserializeCallback takes the
				// JSON first, so the two are swapped here.
				callback.invoke(item, json, key);
			}
		};
	}

	private static HashMap<String, Record> readBoundRecords(String json)
	{
		Record[] records = deserializeRecords(json);
		HashMap<String, Record> map = new HashMap<String, Record>();
		if (records != null)
		{
			for (Record record : records)
			{
				// A duplicate key keeps the last record; absent or non-array input gives an empty
				// map, never null.
				map.put(record.getKey(), record);
			}
		}
		return map;
	}

	/**
	 * Ids are strings, but a numeric id is taken as its digits.
	 */
	private static String readId(String json)
	{
		String id = Serializer.deserializeString(json);
		// A JSON string gives itself; any other valid JSON except null is taken as its trimmed
		// text, e.g. 42 gives "42"; invalid JSON or null gives null.
		return id != null ? id : Serializer.isValidJson(json) && !json.trim().equals("null") ? json.trim() : null;
	}

	/**
	 * A JSON array of strings, or one string as an array of one.
	 */
	static String[] readStrings(String json)
	{
		String single = Serializer.deserializeString(json);
		if (single != null)
		{
			return new String[] { single };
		}
		// Otherwise each array element is decoded as a JSON string in place; input that is neither
		// a string nor an array gives null.
		String[] items = splitArray(json);
		if (items == null)
		{
			return null;
		}
		for (int i = 0; i < items.length; i++)
		{
			items[i] = Serializer.deserializeString(items[i]);
		}
		return items;
	}

	private static String strings(String[] values)
	{
		// Builds a JSON array of quoted strings, e.g. {"a","b"} gives ["a","b"]; null gives null
		// so put leaves the key out.
		if (values == null)
		{
			return null;
		}
		StringBuilder sb = new StringBuilder("[");
		for (int i = 0; i < values.length; i++)
		{
			sb.append(i == 0 ? "" : ",").append(Serializer.serializeString(values[i]));
		}
		return sb.append(']').toString();
	}

	/**
	 * The raw JSON of each element of an array, or null if the text is not an array.
	 */
	private static String[] splitArray(String json)
	{
		String text = json == null ? "" : json.trim();
		// Only text that starts with [, ends with ] and parses as JSON is split; the loop then
		// skips the outer brackets by starting at index 1 and stopping before the last character.
		if (!text.startsWith("[") || !text.endsWith("]") || !Serializer.isValidJson(text))
		{
			return null;
		}
		ArrayList<String> items = new ArrayList<String>();
		int depth = 0;
		int start = 1;
		// inString and depth keep commas inside strings and nested arrays or objects from counting
		// as separators.
		boolean inString = false;
		for (int i = 1; i < text.length() - 1; i++)
		{
			char c = text.charAt(i);
			if (inString)
			{
				if (c == '\\')
				{
					// A backslash skips the next character, so an escaped quote does not end the
					// string.
					i++;
				}
				else if (c == '"')
				{
					inString = false;
				}
			}
			else if (c == '"')
			{
				inString = true;
			}
			else if (c == '[' || c == '{')
			{
				depth++;
			}
			else if (c == ']' || c == '}')
			{
				depth--;
			}
			else if (c == ',' && depth == 0)
			{
				// Elements keep their surrounding whitespace and are handed on raw.
				items.add(text.substring(start, i));
				start = i + 1;
			}
		}
		// Trace: [1, [2,3]] splits at the only top-level comma into "1" and " [2,3]".
		String last = text.substring(start, text.length() - 1);
		// An empty array, [] or [ ], yields no elements rather than one blank element.
		if (items.size() > 0 || last.trim().length() > 0)
		{
			items.add(last);
		}
		return items.toArray(new String[0]);
	}

	private static ConnectionType[] readConnectionTypes(String json)
	{
		String[] names = readStrings(json);
		if (names == null)
		{
			return null;
		}
		ArrayList<ConnectionType> types = new ArrayList<ConnectionType>();
		for (String name : names)
		{
			ConnectionType type = readConnectionType(name);
			// Unknown names are dropped, e.g. ["websocket","x"] gives just WebSocket.
			if (type != null)
			{
				types.add(type);
			}
		}
		return types.toArray(new ConnectionType[0]);
	}

	static String connectionTypeName(ConnectionType type)
	{
		// Every type other than WebSocket and LongPolling is named callback-polling.
		return type == ConnectionType.WebSocket ? "websocket" : type == ConnectionType.LongPolling ? "long-polling" : "callback-polling";
	}

	private static ConnectionType readConnectionType(String name)
	{
		// Reverses connectionTypeName by trying each enum value; an unmatched name, null included,
		// gives null.
		for (ConnectionType type : ConnectionType.values())
		{
			if (connectionTypeName(type).equals(name))
			{
				return type;
			}
		}
		return null;
	}

	private static Reconnect readReconnect(String name)
	{
		for (Reconnect reconnect : Reconnect.values())
		{
			if (reconnect.name().toLowerCase().equals(name))
			{
				return reconnect;
			}
		}
		return null;
	}

	private static SimpleDateFormat dateFormat()
	{
		// SimpleDateFormat keeps mutable parsing state, so a fresh instance is built per call
		// rather than shared.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	private static NullableDate readDate(String text)
	{
		try
		{
			// Null text gives an empty date, and so does text that does not match the pattern,
			// through the catch.
			return new NullableDate(text == null ? null : dateFormat().parse(text));
		}
		catch (ParseException e)
		{
			return new NullableDate(null);
		}
	}

	@SuppressWarnings("unchecked")
	private static void put(HashMap map, String key, String json)
	{
		// Skipping null JSON is how every optional property is left out of the output.
		if (json != null)
		{
			map.put(key, json);
		}
	}

	private static String string(String value)
	{
		// null stays null so put drops it; otherwise the value is quoted and escaped as a JSON
		// string.
		return value == null ? null : Serializer.serializeString(value);
	}

	private static String guid(NullableGuid value)
	{
		// Both a null wrapper and an empty one give null.
		return value == null || !value.getHasValue() ? null : Serializer.serializeGuid(value);
	}

	private static String bool(NullableBoolean value)
	{
		return value == null || !value.getHasValue() ? null : Serializer.serializeBoolean(value);
	}

	// #endregion
}
