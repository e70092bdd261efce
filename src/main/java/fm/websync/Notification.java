/*
 * Models a notification sent to one client, keeping its target client id and tag as JSON extension
 * values ("fm.notify" and "fm.tag") instead of fields. JSON conversion delegates to JsonCodec, and
 * the static to/from Message helpers copy success, error, timestamp, data and extensions field by
 * field so notifications can travel as ordinary messages. Null inputs to these converters yield
 * null rather than throwing.
 */
package fm.websync;

import fm.ArrayExtensions;
import fm.Guid;
import fm.NullableGuid;
import fm.Serializer;

public class Notification extends BaseMessage
{
	public static Notification fromJson(String json)
	{
		return JsonCodec.deserializeNotification(json);
	}

	public static Notification[] fromJsonMultiple(String json)
	{
		return JsonCodec.deserializeNotificationArray(json);
	}

	public static Notification fromMessage(Message message)
	{
		Notification notification;
		if (message == null)
		{
			notification = null;
		}
		else
		{
			notification = new Notification();
			// The message's nullable notify client id is unwrapped here; toMessage wraps it again
			// in the other direction.
			notification.setClientId( message.getNotifyClientId().getValue());
			notification.setSuccessful(message.getSuccessful());
			notification.setError(message.getError());
			notification.setTimestamp(message.getTimestamp());
			notification.setDataJson(message.getDataJson());
			notification.setExtensions(message.getExtensions());
		}
		return notification;
	}

	public static Notification[] fromMessages(Message[] messages)
	{
		Notification[] notifications;
		if (messages == null)
		{
			notifications = null;
		}
		else
		{
			// The result has the same length as the input, and a null element becomes a null
			// notification through fromMessage.
			notifications = new Notification[ArrayExtensions.getLength(messages)];

			for (int i = 0; i < ArrayExtensions.getLength(messages); i++)
			{
				notifications[i] = Notification.fromMessage(messages[i]);
			}
		}
		return notifications;
	}

	public Guid getClientId()
	{
		NullableGuid guid = Serializer.deserializeGuid(super.getExtensionValueJson("fm.notify"));
		// An absent "fm.notify" value reads as Guid.empty rather than null.
		return guid.getHasValue() ? guid.getValue() : Guid.empty;
	}

	public String getTag()
	{
		return Serializer.deserializeString(super.getExtensionValueJson("fm.tag"));
	}

	public Notification()
	{
	}

	public Notification(Guid clientId)
	{
		this.setClientId(clientId);
	}

	public Notification(Guid clientId, String dataJson)
	{
		this(clientId, dataJson, null);
	}

	/**
	 * Client id and tag go through their setters so they land in extensions, while the data goes
	 * straight to the base message.
	 */
	public Notification(Guid clientId, String dataJson, String tag)
	{
		this.setClientId(clientId);
		super.setDataJson(dataJson);
		this.setTag(tag);
	}

	public Notification(Guid clientId, byte[] dataBytes)
	{
		this(clientId, dataBytes, null);
	}

	public Notification(Guid clientId, byte[] dataBytes, String tag)
	{
		this.setClientId(clientId);
		super.setDataBytes(dataBytes);
		this.setTag(tag);
	}

	public void setClientId(Guid value)
	{
		// The id is stored serialized under "fm.notify", so getClientId has to deserialize it on
		// every read; the message is then marked dirty.
		super.setExtensionValueJson("fm.notify", Serializer.serializeGuid(new NullableGuid(value)), false);
		super.setIsDirty(true);
	}

	public void setTag(String value)
	{
		super.setExtensionValueJson("fm.tag", Serializer.serializeString(value), false);
		super.setIsDirty(true);
	}

	public String toJson()
	{
		return Notification.toJson(this);
	}

	public static String toJson(Notification notification)
	{
		return JsonCodec.serializeNotification(notification);
	}

	public static String toJsonMultiple(Notification[] notifications)
	{
		return JsonCodec.serializeNotificationArray(notifications);
	}

	public static Message toMessage(Notification notification)
	{
		Message message;
		if (notification == null)
		{
			message = null;
		}
		else
		{
			message = new Message();
			// getClientId yields Guid.empty when no id was set, so in that case the message
			// receives a wrapped Guid.empty.
			message.setNotifyClientId( new NullableGuid( notification.getClientId()));
			message.setSuccessful(notification.getSuccessful());
			message.setError(notification.getError());
			message.setTimestamp(notification.getTimestamp());
			message.setDataJson(notification.getDataJson());
			message.setExtensions(notification.getExtensions());
		}
		return message;
	}

	public static Message[] toMessages(Notification[] notifications)
	{
		Message[] messages;
		if (notifications == null)
		{
			messages = null;
		}
		else
		{
			// Mirrors fromMessages: same length as the input, with null elements staying null.
			messages = new Message[ArrayExtensions.getLength(notifications)];

			for (int i = 0; i < ArrayExtensions.getLength(notifications); i++)
			{
				messages[i] = Notification.toMessage(notifications[i]);
			}
		}
		return messages;
	}
}
