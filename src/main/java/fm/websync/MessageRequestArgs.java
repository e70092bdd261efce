/*
 * Holds what one send needs: the headers map fixed at construction, the messages, a sender object,
 * a timeout and a URL, plus four callbacks for the request and HTTP events of the send. Every
 * field but headers is set through its setter after construction; until then the references are
 * null and the timeout is 0.
 */
package fm.websync;

import fm.Dynamic;
import fm.SingleAction;

import java.util.HashMap;

/**
 * The messages of one request, where and how to send them, and the events of the send.
 */
public class MessageRequestArgs extends Dynamic
{
	private HashMap<String, String> headers;
	private Message[] messages;
	private Object sender;
	private int timeout;
	private String url;
	private SingleAction onRequestCreated;
	private SingleAction onResponseReceived;
	private SingleAction onHttpRequestCreated;
	private SingleAction onHttpResponseReceived;

	/**
	 * The map is kept as given and has no setter, so callers change headers through the map that
	 * getHeaders returns.
	 */
	public MessageRequestArgs(HashMap<String, String> headers)
	{
		this.headers = headers;
	}

	public HashMap<String, String> getHeaders()
	{
		return headers;
	}

	public Message[] getMessages()
	{
		return messages;
	}

	public void setMessages(Message[] value)
	{
		messages = value;
	}

	public Object getSender()
	{
		return sender;
	}

	public void setSender(Object value)
	{
		sender = value;
	}

	/**
	 * Milliseconds.
	 */
	public int getTimeout()
	{
		return timeout;
	}

	public void setTimeout(int value)
	{
		timeout = value;
	}

	public String getUrl()
	{
		return url;
	}

	public void setUrl(String value)
	{
		url = value;
	}

	public SingleAction getOnRequestCreated()
	{
		return onRequestCreated;
	}

	public void setOnRequestCreated(SingleAction value)
	{
		onRequestCreated = value;
	}

	public SingleAction getOnResponseReceived()
	{
		return onResponseReceived;
	}

	public void setOnResponseReceived(SingleAction value)
	{
		onResponseReceived = value;
	}

	public SingleAction getOnHttpRequestCreated()
	{
		return onHttpRequestCreated;
	}

	public void setOnHttpRequestCreated(SingleAction value)
	{
		onHttpRequestCreated = value;
	}

	public SingleAction getOnHttpResponseReceived()
	{
		return onHttpResponseReceived;
	}

	public void setOnHttpResponseReceived(SingleAction value)
	{
		onHttpResponseReceived = value;
	}
}
