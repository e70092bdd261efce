package fm.icelink;

/**
 * Connection attempt indication with a newly generated transaction id.
 */
class STUNConnectionAttemptIndication extends STUNDataMessage
{
	public STUNConnectionAttemptIndication()
	{
		super(STUNMessageType.Indication, STUNMessage.generateTransactionId());
	}
}
