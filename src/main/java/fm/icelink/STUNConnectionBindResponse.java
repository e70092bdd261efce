/*
 * Connection-bind response; the flag picks success or error type, and the bytes go to the base
 * constructor.
 */
package fm.icelink;

class STUNConnectionBindResponse extends STUNConnectionBindMessage
{
	public STUNConnectionBindResponse(byte[] messageBytes, boolean success)
	{
		super((success) ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, messageBytes);
	}
}
