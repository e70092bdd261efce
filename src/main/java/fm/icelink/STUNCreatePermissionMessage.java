/*
 * Shared base for create-permission messages, forwarding type and transaction id to STUNMessage.
 */
package fm.icelink;

abstract class STUNCreatePermissionMessage extends STUNMessage
{
	public STUNCreatePermissionMessage(STUNMessageType messageType, byte[] transactionId)
	{
		super(messageType, transactionId);
	}
}
