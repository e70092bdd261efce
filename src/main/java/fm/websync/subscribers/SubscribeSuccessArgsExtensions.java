/*
 * Exposes the subscribed-client map of a successful subscribe by delegating to Base, which throws
 * when it cannot be parsed.
 */
package fm.websync.subscribers;

import fm.websync.SubscribeSuccessArgs;
import fm.websync.SubscribedClient;

import java.util.HashMap;

public abstract class SubscribeSuccessArgsExtensions
{	
	public static HashMap<String, SubscribedClient[]> getSubscribedClients(SubscribeSuccessArgs args)
	{
		return Base.getSubscribedClients(args);
	}
}
