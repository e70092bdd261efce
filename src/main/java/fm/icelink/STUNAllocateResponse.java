/*
 * Allocate response whose type, success or error response, follows the flag; the bytes go to the
 * base constructor.
 */
package fm.icelink;

class STUNAllocateResponse extends STUNAllocateMessage
{
	public STUNAllocateResponse(byte[] messageBytes, boolean success)
	{
		super((success) ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, messageBytes);
	}
}
