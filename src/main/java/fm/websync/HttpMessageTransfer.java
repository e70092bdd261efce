/*
 * Turns a message request into an HTTP request and back, either blocking through send or
 * asynchronously through sendAsync with a callback. The message request args ride on the HTTP
 * request args under requestArgsKey, which is how processHttpResponse finds them when the reply
 * arrives. Both paths end in readResponse, so they apply the same outcome checks and the same
 * response hook.
 */
package fm.websync;

import fm.HttpRequestArgs;
import fm.HttpResponseArgs;
import fm.HttpTransfer;
import fm.HttpWebRequestTransfer;
import fm.IntegerExtensions;
import fm.SingleAction;
import fm.StringExtensions;

/**
 * Sends each request as an HTTP POST of a JSON array of messages; the reply is a JSON array too.
 * A status other than 200 fails the request.
 */
public class HttpMessageTransfer extends MessageTransfer
{
	private static final String requestArgsKey = "fm.requestArgs";

	private HttpTransfer httpTransfer = new HttpWebRequestTransfer();

	public MessageResponseArgs send(MessageRequestArgs requestArgs)
	{
		return readResponse(requestArgs, httpTransfer.send(createRequest(requestArgs)));
	}

	public void sendAsync(MessageRequestArgs requestArgs, SingleAction callback)
	{
		// The callback is stored on the request args, not passed down, so it travels with them
		// through the HTTP layer.
		requestArgs.setDynamicValue(callbackKey, callback);
		httpTransfer.sendAsync(createRequest(requestArgs), new HttpResponseForwarder(this, this));
	}

	void processHttpResponse(HttpResponseArgs httpResponseArgs)
	{
		processMessageResponse(readResponse((MessageRequestArgs)httpResponseArgs.getRequestArgs().getDynamicValue(requestArgsKey), httpResponseArgs));
	}

	@SuppressWarnings("unchecked")
	private HttpRequestArgs createRequest(MessageRequestArgs requestArgs)
	{
		if (requestArgs.getOnRequestCreated() != null)
		{
			// The hook runs before any field is copied, so any change it makes to the URL,
			// timeout, headers or messages reaches the HTTP request.
			requestArgs.getOnRequestCreated().invoke(new MessageRequestCreatedArgs(requestArgs));
		}
		HttpRequestArgs httpRequestArgs = new HttpRequestArgs();
		httpRequestArgs.setUrl(requestArgs.getUrl());
		httpRequestArgs.setTimeout(requestArgs.getTimeout());
		httpRequestArgs.getHeaders().putAll(requestArgs.getHeaders());
		// Set after the caller's headers are copied, so it replaces any Content-Type they gave.
		httpRequestArgs.getHeaders().put("Content-Type", "application/json");
		httpRequestArgs.setTextContent(Message.toJsonMultiple(requestArgs.getMessages()));
		httpRequestArgs.setSender(requestArgs.getSender());
		httpRequestArgs.setOnRequestCreated(requestArgs.getOnHttpRequestCreated());
		httpRequestArgs.setOnResponseReceived(requestArgs.getOnHttpResponseReceived());
		httpRequestArgs.setDynamicValue(requestArgsKey, requestArgs);
		return httpRequestArgs;
	}

	private MessageResponseArgs readResponse(MessageRequestArgs requestArgs, HttpResponseArgs httpResponseArgs)
	{
		MessageResponseArgs responseArgs = new MessageResponseArgs(requestArgs);
		// Exactly one of three outcomes is recorded: the transport exception, a non-200 status
		// turned into an exception, or the parsed messages; for example, status 404 gives "The
		// server answered with HTTP status 404."
		if (httpResponseArgs.getException() != null)
		{
			responseArgs.setException(httpResponseArgs.getException());
		}
		else if (httpResponseArgs.getStatusCode() != 200)
		{
			responseArgs.setException(new Exception(StringExtensions.format("The server answered with HTTP status {0}.", IntegerExtensions.toString(httpResponseArgs.getStatusCode()))));
		}
		else
		{
			responseArgs.setMessages(Message.fromJsonMultiple(httpResponseArgs.getTextContent()));
		}
		if (requestArgs.getOnResponseReceived() != null)
		{
			requestArgs.getOnResponseReceived().invoke(new MessageResponseReceivedArgs(responseArgs));
		}
		return responseArgs;
	}
}
