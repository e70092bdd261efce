/*
 * Create-permission response; the success flag selects success or error response type, and the
 * bytes go to the base constructor.
 */
package fm.icelink;

class STUNCreatePermissionResponse extends STUNCreatePermissionMessage
{
	public STUNCreatePermissionResponse(byte[] messageBytes, boolean success)
	{
		super((success) ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, messageBytes);
	}
}
