/*
 * Builds a Refresh response that reuses the request's transaction id, so the response can be
 * matched to its request.
 */
package fm.icelink;

/**
 * Refresh response; the success flag picks success or error message type.
 */
class STUNRefreshResponse extends STUNMessage
{
	public STUNRefreshResponse(byte[] transactionId, boolean success)
	{
		super((success) ? STUNMessageType.SuccessResponse : STUNMessageType.ErrorResponse, transactionId);
	}
}
