/*
 * Shared base for binding messages; passes type and transaction id straight to STUNMessage.
 */
package fm.icelink;

abstract class STUNBindingMessage extends STUNMessage
{
	public STUNBindingMessage(STUNMessageType messageType, byte[] transactionId)
	{
		super(messageType, transactionId);
	}
}
