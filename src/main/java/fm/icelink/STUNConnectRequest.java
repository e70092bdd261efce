/*
 * Connect request built with an id from STUNMessage.generateTransactionId.
 */
package fm.icelink;

class STUNConnectRequest extends STUNConnectMessage
{
	public STUNConnectRequest()
	{
		super(STUNMessageType.Request, STUNMessage.generateTransactionId());
	}
}
