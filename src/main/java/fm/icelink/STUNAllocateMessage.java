/*
 * Groups Allocate requests and responses under one type, which STUNMessage.getMethod maps to
 * method 0x003.
 */
package fm.icelink;

/**
 * Base class for allocate requests and responses.
 */
abstract class STUNAllocateMessage extends STUNMessage
{
	public STUNAllocateMessage(STUNMessageType messageType, byte[] transactionId)
	{
		super(messageType, transactionId);
	}
}
