/*
 * Binding request built with an id from STUNMessage.generateTransactionId.
 */
package fm.icelink;

class STUNBindingRequest extends STUNBindingMessage
{
	public STUNBindingRequest()
	{
		super(STUNMessageType.Request, STUNMessage.generateTransactionId());
	}
}
