/*
 * Binding indication built with an id from STUNMessage.generateTransactionId.
 */
package fm.icelink;

class STUNBindingIndication extends STUNBindingMessage
{
	public STUNBindingIndication()
	{
		super(STUNMessageType.Indication, STUNMessage.generateTransactionId());
	}
}
