/*
 * Shared base for connect messages, forwarding type and transaction id to STUNMessage.
 */
package fm.icelink;

abstract class STUNConnectMessage extends STUNMessage
{
	public STUNConnectMessage(STUNMessageType messageType, byte[] transactionId)
	{
		super(messageType, transactionId);
	}
}
