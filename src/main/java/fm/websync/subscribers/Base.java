/*
 * Reads and writes the map of subscribed clients per channel, carried as the "fm.subscribers" JSON
 * extension on an Extensible. SubscriberJson does the JSON work in both directions. A map that
 * cannot be parsed surfaces as an unchecked exception.
 */
package fm.websync.subscribers;

import fm.websync.Extensible;
import fm.websync.SubscribedClient;

import java.util.HashMap;

public abstract class Base
{
	/**
	 * Public and non-final; the methods below use their own string literals rather than these
	 * fields.
	 */
	public static String _subscribersChannelPrefix = "/fm/subscribers";
	
	public static String _subscribersExtensionName = "fm.subscribers";

	public static HashMap getSubscribedClients(Extensible extensible)
	{
		try
		{
			// A null result from the parser is turned into an exception; sneakyThrow rethrows it
			// without a checked-exception declaration on this method.
			HashMap<String, SubscribedClient[]> clients = SubscriberJson.parseClientMap(extensible.getExtensionValueJson("fm.subscribers"));
			
			if (clients == null)
			{
				throw new Exception("Subscribed clients could not be parsed.");
			}
			
			return clients;
		}
		catch (Throwable thrown)
		{
			throw sneakyThrow(thrown);
		}
	}
	
	public static void setSubscribedClients(Extensible extensible, HashMap /* <string, SubscribedClient[]> */ clients)
	{
		// Replaces the whole extension value with the serialized map.
		extensible.setExtensionValueJson("fm.subscribers", SubscriberJson.serializeClientMap(clients));
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T)thrown;
	}
}
