/*
 * Converts between JSON and subscriber data: maps from channel to SubscribedClient arrays, and
 * single changes with "client" and "type" fields. For parsing, Serializer receives a factory for
 * the empty result and a per-key callback that gets each value's raw JSON. For writing, it
 * receives a callback that fills a map with already-serialized values. Change types map to
 * "subscribe" and "unsubscribe"; any other value throws unchecked through sneakyThrow.
 */
package fm.websync.subscribers;

import fm.Action3;
import fm.HashMapExtensions;
import fm.Serializer;
import fm.websync.SubscribedClient;

import java.util.HashMap;
import java.util.Set;

class SubscriberJson
{
	static HashMap newClientMap()
	{
		return new HashMap/* <string, SubscribedClient[]> */();
	}
	
	static SubscriberChange newChange()
	{
		return new SubscriberChange();
	}
	
	public static HashMap /* <string, SubscribedClient[]> */ parseClientMap(String json)
	{
		// Serializer builds the map with newClientMap and calls putClientJson once per key.
		return (HashMap /* <string, SubscribedClient[]> */)Serializer.deserializeObject(json, () -> SubscriberJson.newClientMap(), new Action3<HashMap, String, Object>() { public void invoke(HashMap /* <string, SubscribedClient[]> */ hashMap, String key, Object item) { SubscriberJson.putClientJson(hashMap, key, (String)item); } });
	}
	
	static void putClientJson(HashMap /* <string, SubscribedClient[]> */ hashMap, String key, String json)
	{
		// Each value is parsed as an array of clients; a repeated key replaces the earlier entry.
		HashMapExtensions.getItem(hashMap).put(key, SubscribedClient.fromJsonMultiple(json));
	}
	
	public static SubscriberChange parseChange(String json)
	{
		return (SubscriberChange)Serializer.deserializeObjectFast(json, () -> SubscriberJson.newChange(), new Action3<SubscriberChange, String, Object>() { public void invoke(SubscriberChange change, String key, Object item) { SubscriberJson.setChangeField(change, key, (String)item); } });
	}

	static void setChangeField(SubscriberChange change, String key, String json)
	{
		// Unknown keys are ignored, so a change missing "client" or "type" keeps that field unset.
		if (key != null) switch (key)
		{
			case "client":
				change.setClient(SubscribedClient.fromJson(json));
				break;
				
			case "type":
				change.setType(parseChangeType(json));
				break;
		}
	}
	
	public static SubscriberChangeType parseChangeType(String json)
	{
		try
		{
			String type = Serializer.deserializeString(json);
			
			SubscriberChangeType retval;
			
			// Matching is exact and case-sensitive; "Subscribe" would be rejected.
			if (type.equals("subscribe"))
			{
				retval = SubscriberChangeType.Subscribe;
			}
			else if (type.equals("unsubscribe"))
			{
				retval = SubscriberChangeType.Unsubscribe;					
			}
			else
			{
				throw new Exception("Unknown subscriber change type.");
			}
			
			return retval;
		}
		catch (Throwable thrown)
		{
			throw sneakyThrow(thrown);
		}
	}

	public SubscriberJson()
	{
	}
		
	public static String serializeClientMap(HashMap/* <string, SubscribedClient[]> */ hashMap)
	{
		return Serializer.serializeObject(hashMap, (HashMap /* <string, SubscribedClient[]> */ hashMap2, HashMap /* <string, Object> */ hashMap3) -> convertClientMap(hashMap2, hashMap3));
	}
	
	static void convertClientMap(HashMap /* <string, SubscribedClient[]> */ hashMap, HashMap /* <string, Object> */ newHashMap)
	{
		for (String key : (Set<String>)HashMapExtensions.getKeys(hashMap))
		{
			// Each value is stored as JSON text produced by SubscribedClient, for Serializer to
			// embed.
			HashMapExtensions.getItem(newHashMap).put(key, SubscribedClient.toJsonMultiple((SubscribedClient[])HashMapExtensions.getItem(hashMap).get(key)));			
		}
	}	

	public static String serializeChange(SubscriberChange change)
	{
		return Serializer.serializeObjectFast(change, (SubscriberChange subscriberChange, HashMap /* <string, Object> */ hashMap) -> writeChangeFields(subscriberChange, hashMap));
	}
	
	static void writeChangeFields(SubscriberChange change, HashMap /* <string, Object> */ hashMap)
	{
		// The client is omitted when null, but the type is always written, so a null type throws
		// from serializeChangeType.
		if (change.getClient() != null)
		{
			HashMapExtensions.getItem(hashMap).put("client", SubscribedClient.toJson(change.getClient()));
		}
		
		HashMapExtensions.getItem(hashMap).put("type", serializeChangeType(change.getType()));
	}
	
	public static String serializeChangeType(SubscriberChangeType changeType)
	{
		try
		{
			String type;
			
			if (changeType == SubscriberChangeType.Subscribe)
			{
				type = "subscribe";
			}
			else if (changeType == SubscriberChangeType.Unsubscribe)
			{
				type = "unsubscribe";
			}
			else
			{
				throw new Exception("Unknown subscriber change type.");
			}
			
			return Serializer.serializeString(type);
		}
		catch (Throwable thrown)
		{
			throw sneakyThrow(thrown);
		}
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}
}
