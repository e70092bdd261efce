/*
 * Channel-bind request built with an id from STUNMessage.generateTransactionId.
 */
package fm.icelink;

class STUNChannelBindRequest extends STUNChannelBindMessage
{
	public STUNChannelBindRequest()
	{
		super(STUNMessageType.Request, STUNMessage.generateTransactionId());
	}
}
