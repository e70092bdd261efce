/*
 * Connection-attempt indication built with an id from STUNMessage.generateTransactionId.
 */
package fm.icelink;

class STUNConnectionAttemptIndication extends STUNConnectionAttemptMessage
{
	public STUNConnectionAttemptIndication()
	{
		super(STUNMessageType.Indication, STUNMessage.generateTransactionId());
	}
}
