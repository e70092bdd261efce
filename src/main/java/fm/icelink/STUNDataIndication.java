/*
 * Data indication built with an id from STUNMessage.generateTransactionId.
 */
package fm.icelink;

class STUNDataIndication extends STUNDataMessage
{
	public STUNDataIndication()
	{
		super(STUNMessageType.Indication, STUNMessage.generateTransactionId());
	}
}
