/*
 * Connection-bind request built with an id from STUNMessage.generateTransactionId.
 */
package fm.icelink;

class STUNConnectionBindRequest extends STUNConnectionBindMessage
{
	public STUNConnectionBindRequest()
	{
		super(STUNMessageType.Request, STUNMessage.generateTransactionId());
	}
}
