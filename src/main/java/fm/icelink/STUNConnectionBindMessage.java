/*
 * Shared base for connection-bind messages, forwarding type and transaction id to STUNMessage.
 */
package fm.icelink;

abstract class STUNConnectionBindMessage extends STUNMessage
{
	public STUNConnectionBindMessage(STUNMessageType messageType, byte[] transactionId)
	{
		super(messageType, transactionId);
	}
}
