/*
 * Shared base for connection-attempt messages, forwarding type and transaction id to STUNMessage.
 */
package fm.icelink;

abstract class STUNConnectionAttemptMessage extends STUNMessage
{
	public STUNConnectionAttemptMessage(STUNMessageType messageType, byte[] transactionId)
	{
		super(messageType, transactionId);
	}
}
