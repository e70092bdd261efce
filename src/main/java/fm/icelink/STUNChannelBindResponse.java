/*
 * Channel-bind response; the flag picks success or error type, and the bytes go to the base
 * constructor.
 */
package fm.icelink;

class STUNChannelBindResponse extends STUNChannelBindMessage
{
	public STUNChannelBindResponse(byte[] messageBytes, boolean success)
	{
		super((success) ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, messageBytes);
	}
}
