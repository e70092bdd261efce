/*
 * Shared base for channel-bind messages, forwarding type and transaction id to STUNMessage.
 */
package fm.icelink;

abstract class STUNChannelBindMessage extends STUNMessage
{
	public STUNChannelBindMessage(STUNMessageType messageType, byte[] transactionId)
	{
		super(messageType, transactionId);
	}
}
