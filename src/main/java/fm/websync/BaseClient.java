/*
 * Holds the URL, fixed at construction with wildcards replaced, along with the request settings
 * and five handler chains. The add/remove methods combine or remove handlers through Delegate. The
 * package-private on* methods fire the request and response chains, skipping any that are empty.
 * raiseUnhandledException reports whether any handler took the exception, so the caller can decide
 * what to do when none did.
 */
package fm.websync;

import fm.Delegate;
import fm.Dynamic;
import fm.HttpRequestCreatedArgs;
import fm.HttpResponseReceivedArgs;
import fm.HttpTransfer;
import fm.SingleAction;

import java.util.HashMap;

/**
 * What a client of the server needs before it talks to it: the request URL (wildcards replaced),
 * the request timeout, the concurrency mode, the headers, and the events of each request.
 * Exceptions thrown by the caller's callbacks go to the unhandled exception handlers.
 */
public abstract class BaseClient extends Dynamic
{
	private String requestUrl;
	/**
	 * In milliseconds, so the default gives 15 seconds before a request times out.
	 */
	private int requestTimeout = 15000;
	/**
	 * Low unless set; setConcurrencyMode accepts null, since nothing here checks it.
	 */
	private ConcurrencyMode concurrencyMode = ConcurrencyMode.Low;
	/**
	 * False unless set.
	 */
	private boolean disableBinary;
	private SingleAction onUnhandledException;
	private SingleAction onRequestCreated;
	private SingleAction onResponseReceived;
	private SingleAction onHttpRequestCreated;
	private SingleAction onHttpResponseReceived;

	public BaseClient(String requestUrl)
	{
		if (requestUrl == null)
		{
			// Checked before replaceWildcards so that a null URL fails here with a clear message.
			throw new IllegalArgumentException("requestUrl cannot be null.");
		}
		// Only the replaced form is kept, so getRequestUrl never returns the wildcards that were
		// passed in.
		this.requestUrl = HttpTransfer.replaceWildcards(requestUrl);
	}

	public String getRequestUrl()
	{
		return requestUrl;
	}

	/**
	 * Milliseconds; 15000 unless set.
	 */
	public int getRequestTimeout()
	{
		return requestTimeout;
	}

	public void setRequestTimeout(int value)
	{
		requestTimeout = value;
	}

	public ConcurrencyMode getConcurrencyMode()
	{
		return concurrencyMode;
	}

	public void setConcurrencyMode(ConcurrencyMode value)
	{
		concurrencyMode = value;
	}

	public boolean getDisableBinary()
	{
		return disableBinary;
	}

	public void setDisableBinary(boolean value)
	{
		disableBinary = value;
	}

	/**
	 * The headers sent with each request.
	 */
	protected HashMap<String, String> createHeaders()
	{
		// Returns a new empty map on each call, so a caller can fill it without touching another
		// request's headers; subclasses override this to add headers.
		return new HashMap<String, String>();
	}

	/**
	 * Passes the exception to the unhandled exception handlers; false if there are none.
	 */
	public boolean raiseUnhandledException(Exception exception)
	{
		// Copied to a local so a handler removed on another thread cannot become null between the
		// check and the call.
		SingleAction handler = onUnhandledException;
		if (handler == null)
		{
			return false;
		}
		// The handler chain is called without a try, so an exception thrown by a handler reaches
		// the caller.
		handler.invoke(exception);
		return true;
	}

	/**
	 * The handler gets the Exception.
	 */
	public void addOnUnhandledException(SingleAction value)
	{
		// Delegate.combine appends to the existing chain, so every added handler runs;
		// removeOnUnhandledException takes one back out.
		onUnhandledException = Delegate.combine(onUnhandledException, value);
	}

	public void removeOnUnhandledException(SingleAction value)
	{
		onUnhandledException = Delegate.remove(onUnhandledException, value);
	}

	public void addOnRequestCreated(SingleAction value)
	{
		onRequestCreated = Delegate.combine(onRequestCreated, value);
	}

	public void removeOnRequestCreated(SingleAction value)
	{
		onRequestCreated = Delegate.remove(onRequestCreated, value);
	}

	public void addOnResponseReceived(SingleAction value)
	{
		onResponseReceived = Delegate.combine(onResponseReceived, value);
	}

	public void removeOnResponseReceived(SingleAction value)
	{
		onResponseReceived = Delegate.remove(onResponseReceived, value);
	}

	public void addOnHttpRequestCreated(SingleAction value)
	{
		onHttpRequestCreated = Delegate.combine(onHttpRequestCreated, value);
	}

	public void removeOnHttpRequestCreated(SingleAction value)
	{
		onHttpRequestCreated = Delegate.remove(onHttpRequestCreated, value);
	}

	public void addOnHttpResponseReceived(SingleAction value)
	{
		onHttpResponseReceived = Delegate.combine(onHttpResponseReceived, value);
	}

	public void removeOnHttpResponseReceived(SingleAction value)
	{
		onHttpResponseReceived = Delegate.remove(onHttpResponseReceived, value);
	}

	/**
	 * Package-private, so only classes in this package can fire these events; an empty chain is
	 * skipped.
	 */
	void onRequestCreated(MessageRequestCreatedArgs args)
	{
		raise(onRequestCreated, args);
	}

	void onResponseReceived(MessageResponseReceivedArgs args)
	{
		raise(onResponseReceived, args);
	}

	void onHttpRequestCreated(HttpRequestCreatedArgs args)
	{
		raise(onHttpRequestCreated, args);
	}

	void onHttpResponseReceived(HttpResponseReceivedArgs args)
	{
		raise(onHttpResponseReceived, args);
	}

	/**
	 * SingleAction is raw here, hence the unchecked call; each chain must be written for the args
	 * type that its on* method passes.
	 */
	@SuppressWarnings("unchecked")
	private static void raise(SingleAction handler, Object args)
	{
		if (handler != null)
		{
			handler.invoke(args);
		}
	}
}
