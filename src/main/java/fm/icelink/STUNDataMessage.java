/*
 * Shared base for data messages, forwarding type and transaction id to STUNMessage.
 */
package fm.icelink;

abstract class STUNDataMessage extends STUNMessage
{
	public STUNDataMessage(STUNMessageType messageType, byte[] transactionId)
	{
		super(messageType, transactionId);
	}
}
