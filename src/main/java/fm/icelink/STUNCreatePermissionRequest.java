/*
 * Create-permission request built with an id from STUNMessage.generateTransactionId.
 */
package fm.icelink;

class STUNCreatePermissionRequest extends STUNCreatePermissionMessage
{
	public STUNCreatePermissionRequest()
	{
		super(STUNMessageType.Request, STUNMessage.generateTransactionId());
	}
}
