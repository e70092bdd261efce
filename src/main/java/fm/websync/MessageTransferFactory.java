/*
 * Hands out HTTP and WebSocket message transfers through two replaceable static creator functions.
 * Each getter installs a default creator when none is set, invokes it, casts the result, and
 * builds the concrete transfer directly when the creator returns null. Because the creators are
 * static, a setter call changes what every later getter returns.
 */
package fm.websync;

import fm.EmptyFunction;
import fm.SingleFunction;

public class MessageTransferFactory
{
	static MessageTransfer newHttpMessageTransfer()
	{
		return new HttpMessageTransfer();
	}

	static WebSocketMessageTransfer newWebSocketMessageTransfer(String url)
	{
		return new WebSocketMessageTransfer(url);
	}

	/**
	 * Null until set, or until the first getHttpMessageTransfer call installs a
	 * MessageTransferCreator.
	 */
	private static EmptyFunction createHttpMessageTransfer;

	public static EmptyFunction getCreateHttpMessageTransfer()
	{
		return createHttpMessageTransfer;
	}

	private static SingleFunction createWebSocketMessageTransfer;

	public static SingleFunction getCreateWebSocketMessageTransfer()
	{
		return createWebSocketMessageTransfer;
	}

	public static MessageTransfer getHttpMessageTransfer()
	{
		if (MessageTransferFactory.getCreateHttpMessageTransfer() == null)
		{
			MessageTransferFactory.setCreateHttpMessageTransfer(new MessageTransferCreator());
		}

		// The cast is unchecked, so a custom creator that returns anything other than a
		// MessageTransfer or null throws ClassCastException here.
		MessageTransfer obj = (MessageTransfer) MessageTransferFactory.getCreateHttpMessageTransfer().invoke();
		if (obj == null)
		{
			obj = MessageTransferFactory.newHttpMessageTransfer();
		}
		return obj;
	}

	public static WebSocketMessageTransfer getWebSocketMessageTransfer(String url)
	{
		if (MessageTransferFactory.getCreateWebSocketMessageTransfer() == null)
		{
			MessageTransferFactory.setCreateWebSocketMessageTransfer(new WebSocketTransferCreator());
		}

		// The url is passed as the creator's single argument; a null result falls back to a plain
		// WebSocketMessageTransfer for the same url.
		WebSocketMessageTransfer obj = (WebSocketMessageTransfer) MessageTransferFactory.getCreateWebSocketMessageTransfer().invoke(url);
		if (obj == null)
		{
			obj = MessageTransferFactory.newWebSocketMessageTransfer(url);
		}
		return obj;
	}

	public static void setCreateHttpMessageTransfer(EmptyFunction value)
	{
		MessageTransferFactory.createHttpMessageTransfer = value;
	}

	public static void setCreateWebSocketMessageTransfer(SingleFunction value)
	{
		MessageTransferFactory.createWebSocketMessageTransfer = value;
	}
}
