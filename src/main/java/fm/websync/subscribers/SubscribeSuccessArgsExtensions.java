package fm.websync.subscribers;

import fm.websync.SubscribeSuccessArgs;

import java.util.HashMap;

public abstract class SubscribeSuccessArgsExtensions
{	
	/**
	 * Reads the subscriber map from the success arguments' extensions; fails if it cannot be
	 * parsed.
	 */
	public static HashMap getSubscribedClients(SubscribeSuccessArgs args)
	{
		return Base.getSubscribedClients(args);
	}
}
