/*
 * Builds a Refresh request and draws a fresh transaction id for each new instance.
 */
package fm.icelink;

/**
 * Refresh request; each instance gets a new transaction id.
 */
class STUNRefreshRequest extends STUNMessage
{
	public STUNRefreshRequest()
	{
		super(STUNMessageType.Request, STUNMessage.generateTransactionId());
	}
}
