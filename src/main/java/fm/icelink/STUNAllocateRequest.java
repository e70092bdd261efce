/*
 * Constructs an Allocate message of class Request; when one is parsed, STUNMessage.create replaces
 * the fresh id with the one received.
 */
package fm.icelink;

/**
 * Allocate request; each instance gets a new transaction id.
 */
class STUNAllocateRequest extends STUNAllocateMessage
{
	public STUNAllocateRequest()
	{
		super(STUNMessageType.Request, STUNMessage.generateTransactionId());
	}
}
