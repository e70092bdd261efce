/*
 * Extends the base advice with three per-transport overrides, one each for WebSocket, long polling
 * and callback polling. Each override is null until set, and nothing here merges it with the
 * inherited interval and reconnect.
 */
package fm.websync;

/**
 * Advice for every connection type, with optional overrides for each one.
 */
public class Advice extends BaseAdvice
{
	private BaseAdvice webSocket;
	private BaseAdvice longPolling;
	private BaseAdvice callbackPolling;

	public BaseAdvice getWebSocket()
	{
		return webSocket;
	}

	public void setWebSocket(BaseAdvice value)
	{
		webSocket = value;
	}

	public BaseAdvice getLongPolling()
	{
		return longPolling;
	}

	public void setLongPolling(BaseAdvice value)
	{
		longPolling = value;
	}

	public BaseAdvice getCallbackPolling()
	{
		return callbackPolling;
	}

	public void setCallbackPolling(BaseAdvice value)
	{
		callbackPolling = value;
	}
}
