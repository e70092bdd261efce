/*
 * Connect response typed as success or error response according to the flag.
 */
package fm.icelink;

class STUNConnectResponse extends STUNConnectMessage
{
	public STUNConnectResponse(byte[] messageBytes, boolean success)
	{
		super((success) ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, messageBytes);
	}
}
