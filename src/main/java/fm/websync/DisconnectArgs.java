/*
 * Adds only a completion callback to the common call options; there are no success or failure
 * callbacks.
 */
package fm.websync;

import fm.SingleAction;

/**
 * Arguments for disconnect.
 */
public class DisconnectArgs extends BaseInputArgs
{
	private SingleAction onComplete;

	public SingleAction getOnComplete()
	{
		return onComplete;
	}

	public void setOnComplete(SingleAction value)
	{
		onComplete = value;
	}
}
