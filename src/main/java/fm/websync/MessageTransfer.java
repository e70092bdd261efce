/*
 * Base for the ways requests reach the server. Subclasses implement the blocking send and the
 * callback-based sendAsync, and call processMessageResponse once a reply arrives so the callback
 * left on the request runs.
 */
package fm.websync;

import fm.SingleAction;

/**
 * Sends the messages of a request and hands back the reply.
 */
public abstract class MessageTransfer
{
	/**
	 * Where sendAsync leaves the callback on the request args until the reply arrives.
	 */
	static final String callbackKey = "fm.callback";

	public abstract MessageResponseArgs send(MessageRequestArgs requestArgs);

	/**
	 * The callback gets the MessageResponseArgs.
	 */
	public abstract void sendAsync(MessageRequestArgs requestArgs, SingleAction callback);

	/**
	 * Releases what the transfer holds open; the base holds nothing.
	 */
	public void shutdown()
	{
	}

	/**
	 * Hands a reply to the callback its sendAsync left on the request.
	 */
	void processMessageResponse(MessageResponseArgs responseArgs)
	{
		MessageRequestArgs requestArgs = responseArgs.getRequestArgs();
		SingleAction callback = (SingleAction)requestArgs.getDynamicValue(callbackKey);
		// The key is cleared before the callback runs, so a second reply for the same request
		// finds null and invokes nothing.
		requestArgs.unsetDynamicValue(callbackKey);
		if (callback != null)
		{
			callback.invoke(responseArgs);
		}
	}
}
