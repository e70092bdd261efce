/*
 * Holds one join's bind and subscribe outcomes as they are passed to the record overloads, and
 * Java picks the overload by the argument's static type. A null field means that outcome was never
 * recorded, so isBindSucceeded just tests bindSuccess for null. A later record of the same kind
 * overwrites the earlier one.
 */
package fm.websync.chat;

import fm.websync.BindFailureArgs;
import fm.websync.BindSuccessArgs;
import fm.websync.SubscribeFailureArgs;
import fm.websync.SubscribeSuccessArgs;

/**
 * The outcomes of the two steps of a join (bind, then subscribe), kept until both are known.
 */
class JoinState
{
	private BindSuccessArgs bindSuccess;
	private BindFailureArgs bindFailure;
	private SubscribeSuccessArgs subscribeSuccess;
	private SubscribeFailureArgs subscribeFailure;

	public void record(BindSuccessArgs args)
	{
		bindSuccess = args;
	}

	public void record(BindFailureArgs args)
	{
		bindFailure = args;
	}

	public void record(SubscribeSuccessArgs args)
	{
		subscribeSuccess = args;
	}

	public void record(SubscribeFailureArgs args)
	{
		subscribeFailure = args;
	}

	public boolean isBindSucceeded()
	{
		return bindSuccess != null;
	}

	public BindFailureArgs getBindFailure()
	{
		return bindFailure;
	}
}
