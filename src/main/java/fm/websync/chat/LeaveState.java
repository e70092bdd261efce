/*
 * Holds one leave's unsubscribe and unbind outcomes, each stored by the record overload that
 * matches the argument's static type. A null field means that outcome has not arrived, and a
 * second record of the same kind replaces the first. Callers can read the unsubscribe outcome
 * back, either as a yes/no answer or as the stored success or failure args.
 */
package fm.websync.chat;

import fm.websync.UnbindFailureArgs;
import fm.websync.UnbindSuccessArgs;
import fm.websync.UnsubscribeFailureArgs;
import fm.websync.UnsubscribeSuccessArgs;

/**
 * The outcomes of the two steps of a leave (unsubscribe, then unbind), kept until both are known.
 */
class LeaveState
{
	private UnsubscribeSuccessArgs unsubscribeSuccess;
	private UnsubscribeFailureArgs unsubscribeFailure;
	private UnbindSuccessArgs unbindSuccess;
	private UnbindFailureArgs unbindFailure;

	public void record(UnsubscribeSuccessArgs args)
	{
		unsubscribeSuccess = args;
	}

	public void record(UnsubscribeFailureArgs args)
	{
		unsubscribeFailure = args;
	}

	public void record(UnbindSuccessArgs args)
	{
		unbindSuccess = args;
	}

	public void record(UnbindFailureArgs args)
	{
		unbindFailure = args;
	}

	/**
	 * True exactly when a success was recorded; a recorded failure alone leaves it false.
	 */
	public boolean isUnsubscribeSucceeded()
	{
		return unsubscribeSuccess != null;
	}

	public UnsubscribeSuccessArgs getUnsubscribeSuccess()
	{
		return unsubscribeSuccess;
	}

	public UnsubscribeFailureArgs getUnsubscribeFailure()
	{
		return unsubscribeFailure;
	}
}
