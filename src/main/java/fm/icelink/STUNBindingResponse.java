/*
 * Binding response whose type, success or error response, follows the given flag.
 */
package fm.icelink;

class STUNBindingResponse extends STUNBindingMessage
{
	public STUNBindingResponse(byte[] messageBytes, boolean success)
	{
		super((success) ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, messageBytes);
	}
}
