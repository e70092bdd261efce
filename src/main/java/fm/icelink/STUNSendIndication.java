/*
 * Builds a Send indication and draws a fresh transaction id for every instance.
 */
package fm.icelink;

/**
 * Send indication; each instance gets a new transaction id.
 */
class STUNSendIndication extends STUNMessage
{
	public STUNSendIndication()
	{
		super(STUNMessageType.Indication, STUNMessage.generateTransactionId());
	}
}
