/*
 * Configures one connect call: how failed handshakes are retried and spaced, whether the call is a
 * reconnect with the previous client and session ids, and four callbacks, one of them for stream
 * failures. Defaults are set in the field initialisers, so an args object works with no setter
 * calls.
 */
package fm.websync;

import fm.NullableGuid;
import fm.SingleAction;
import fm.SingleFunction;

/**
 * Arguments for connect. A failed handshake is retried as the retry mode says, each time after
 * the delay (ms) the retry backoff gives; by default that delay starts at half a second and
 * doubles up to half a minute.
 */
public class ConnectArgs extends BaseInputArgs
{
	private ConnectRetryMode retryMode = ConnectRetryMode.Intelligent;
	/**
	 * Reads the attempt count from BackoffArgs and returns a delay in ms: 500 when the attempt is
	 * zero or less, otherwise a value capped at 30000. Setting a new function replaces the whole
	 * policy.
	 */
	private SingleFunction<BackoffArgs, Integer> retryBackoff = new SingleFunction<BackoffArgs, Integer>()
	{
		public Integer invoke(BackoffArgs args)
		{
			return args.getRetryAttempt() <= 0 ? 500 : Math.min(args.getRetryAttempt() * 2, 30000);
		}
	};
	private boolean isReconnect;
	/**
	 * Both ids start as empty nullable holders, not null references.
	 */
	private NullableGuid lastClientId = new NullableGuid();
	private NullableGuid lastSessionId = new NullableGuid();

	public ConnectRetryMode getRetryMode()
	{
		return retryMode;
	}

	public void setRetryMode(ConnectRetryMode value)
	{
		retryMode = value;
	}

	public SingleFunction<BackoffArgs, Integer> getRetryBackoff()
	{
		return retryBackoff;
	}

	public void setRetryBackoff(SingleFunction<BackoffArgs, Integer> value)
	{
		retryBackoff = value;
	}

	public boolean getIsReconnect()
	{
		return isReconnect;
	}

	public void setIsReconnect(boolean value)
	{
		isReconnect = value;
	}

	public NullableGuid getLastClientId()
	{
		return lastClientId;
	}

	public void setLastClientId(NullableGuid value)
	{
		lastClientId = value;
	}

	public NullableGuid getLastSessionId()
	{
		return lastSessionId;
	}

	public void setLastSessionId(NullableGuid value)
	{
		lastSessionId = value;
	}

	private SingleAction onSuccess;

	public SingleAction getOnSuccess()
	{
		return onSuccess;
	}

	public void setOnSuccess(SingleAction value)
	{
		onSuccess = value;
	}

	private SingleAction onFailure;

	public SingleAction getOnFailure()
	{
		return onFailure;
	}

	public void setOnFailure(SingleAction value)
	{
		onFailure = value;
	}

	private SingleAction onComplete;

	public SingleAction getOnComplete()
	{
		return onComplete;
	}

	public void setOnComplete(SingleAction value)
	{
		onComplete = value;
	}

	private SingleAction onStreamFailure;

	public SingleAction getOnStreamFailure()
	{
		return onStreamFailure;
	}

	public void setOnStreamFailure(SingleAction value)
	{
		onStreamFailure = value;
	}
}
