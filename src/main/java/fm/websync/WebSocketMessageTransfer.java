/*
 * Implements MessageTransfer over one WebSocket, with a single request in flight at a time.
 * sendAsync stores the request as pending, starts a timer and sends the messages as one JSON
 * frame. The receive path claims the pending request, builds the reply from the frame and hands it
 * on through processMessageResponse. A socket failure or the timer firing instead clears the
 * pending request and reports a stream failure. takePending is the one synchronized handoff, so
 * whichever of reply, timeout, failure or shutdown comes first claims the request. open must run
 * before any send, because the sends use the socket that open creates.
 */
package fm.websync;

import fm.Holder;
import fm.SingleAction;
import fm.TimeoutTimer;
import fm.WebSocket;
import fm.WebSocketOpenFailureArgs;
import fm.WebSocketOpenSuccessArgs;
import fm.WebSocketStreamFailureArgs;

import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Carries the stream over one WebSocket: each request goes out as a text frame holding a JSON
 * array of messages, and the next frame that comes back is its reply. No reply within the stream
 * timeout, or the socket ending, is a stream failure.
 */
public class WebSocketMessageTransfer extends MessageTransfer
{
	private String url;
	private WebSocket socket;
	/**
	 * Read only in open, so it must be set before open to take effect.
	 */
	private int handshakeTimeout = 15000;
	/**
	 * Milliseconds. It is used both by the timer that each sendAsync starts and by the wait in
	 * send.
	 */
	private int streamTimeout = 40000;
	private Object sender;
	private SingleAction onRequestCreated;
	private SingleAction onResponseReceived;
	private SingleAction<WebSocketOpenSuccessArgs> onOpenSuccess;
	private SingleAction<WebSocketOpenFailureArgs> onOpenFailure;
	private SingleAction<WebSocketStreamFailureArgs> onStreamFailure;
	/**
	 * Holds a single request. An arriving frame is matched to whatever request is pending at that
	 * moment.
	 */
	private MessageRequestArgs pending;
	private TimeoutTimer timer;

	public WebSocketMessageTransfer(String url)
	{
		this.url = url;
	}

	public void setHandshakeTimeout(int value)
	{
		handshakeTimeout = value;
	}

	public void setStreamTimeout(int value)
	{
		streamTimeout = value;
	}

	public void setSender(Object value)
	{
		sender = value;
	}

	public void setOnRequestCreated(SingleAction value)
	{
		onRequestCreated = value;
	}

	public void setOnResponseReceived(SingleAction value)
	{
		onResponseReceived = value;
	}

	public void setOnOpenSuccess(SingleAction<WebSocketOpenSuccessArgs> value)
	{
		onOpenSuccess = value;
	}

	public void setOnOpenFailure(SingleAction<WebSocketOpenFailureArgs> value)
	{
		onOpenFailure = value;
	}

	public void setOnStreamFailure(SingleAction<WebSocketStreamFailureArgs> value)
	{
		onStreamFailure = value;
	}

	/**
	 * Opens asynchronously; the outcome goes to the open success or failure callback.
	 */
	public void open(HashMap<String, String> headers)
	{
		socket = new WebSocket(url);
		socket.setHandshakeTimeout(handshakeTimeout);
		socket.setOnOpenSuccess(onOpenSuccess);
		socket.setOnOpenFailure(onOpenFailure);
		// Socket failures go through fail, so the pending request is cleared before
		// onStreamFailure sees them.
		socket.setOnStreamFailure(new SingleAction<WebSocketStreamFailureArgs>()
		{
			public void invoke(WebSocketStreamFailureArgs args)
			{
				fail(args);
			}
		});
		// Every incoming text frame goes to receive, which treats it as the reply to the pending
		// request.
		socket.setOnReceive(new SingleAction<String>()
		{
			public void invoke(String text)
			{
				receive(text);
			}
		});
		socket.open(headers);
	}

	@SuppressWarnings("unchecked")
	public void sendAsync(MessageRequestArgs requestArgs, SingleAction callback)
	{
		// The callback is stored on the request before the frame goes out, so
		// processMessageResponse can find it even if the reply arrives at once.
		requestArgs.setDynamicValue(callbackKey, callback);
		// pending and timer are set under the same lock that takePending uses, so a racing reply
		// or failure never sees one without the other.
		synchronized (this)
		{
			pending = requestArgs;
			timer = new TimeoutTimer(new SingleAction<Object>()
			{
				public void invoke(Object state)
				{
					// The socket is closed first and the failure is reported after. fail clears
					// the pending request, so receive ignores any frame that still arrives.
					socket.close();
					fail(new WebSocketStreamFailureArgs(new Exception("No reply arrived within the stream timeout.")));
				}
			}, null);
			// With the default value of 40000, a reply that has not arrived 40 seconds after this
			// point fires the timeout.
			timer.start(streamTimeout);
		}
		// The sender and the request-created event are applied after the timer starts but before
		// the frame goes out.
		requestArgs.setSender(sender);
		if (onRequestCreated != null)
		{
			onRequestCreated.invoke(new MessageRequestCreatedArgs(requestArgs));
		}
		// All messages of the request go out in one text frame as a JSON array.
		socket.send(Message.toJsonMultiple(requestArgs.getMessages()));
	}

	/**
	 * Waits for the reply at most the stream timeout; without one the reply holds an exception.
	 */
	public MessageResponseArgs send(MessageRequestArgs requestArgs)
	{
		// The holder and the latch let the callback, run on whatever thread delivers the reply,
		// pass the reply back to this blocking caller.
		final Holder<MessageResponseArgs> reply = new Holder<MessageResponseArgs>(null);
		final CountDownLatch done = new CountDownLatch(1);
		sendAsync(requestArgs, new SingleAction<MessageResponseArgs>()
		{
			public void invoke(MessageResponseArgs responseArgs)
			{
				reply.setValue(responseArgs);
				done.countDown();
			}
		});
		try
		{
			// await returns false on timeout instead of throwing, so the null check below covers
			// both timeout and interruption.
			done.await(streamTimeout, TimeUnit.MILLISECONDS);
		}
		catch (InterruptedException e)
		{
			// Restores the interrupt flag so callers still see it. The method then falls through
			// to the no-reply result.
			Thread.currentThread().interrupt();
		}
		// Without a reply, callers get a response that carries an exception, never null.
		if (reply.getValue() == null)
		{
			reply.setValue(new MessageResponseArgs(requestArgs));
			reply.getValue().setException(new Exception("No reply arrived over the WebSocket."));
		}
		return reply.getValue();
	}

	public void shutdown()
	{
		// Claiming the pending request stops its timer first, so the timer cannot fire and report
		// a failure after shutdown.
		takePending();
		if (socket != null)
		{
			socket.close();
		}
	}

	@SuppressWarnings("unchecked")
	private void receive(String text)
	{
		// Claiming the request here settles the race with the timeout. If the timer or a failure
		// got there first, this frame is dropped.
		MessageRequestArgs requestArgs = takePending();
		if (requestArgs == null)
		{
			return;
		}
		MessageResponseArgs responseArgs = new MessageResponseArgs(requestArgs);
		// The whole frame is parsed as a JSON array of messages. It becomes the reply by arrival
		// order, not by any id.
		responseArgs.setMessages(Message.fromJsonMultiple(text));
		// The response-received event fires before the callback runs.
		if (onResponseReceived != null)
		{
			onResponseReceived.invoke(new MessageResponseReceivedArgs(responseArgs));
		}
		// Runs the callback that sendAsync stored and removes it from the request.
		processMessageResponse(responseArgs);
	}

	private void fail(WebSocketStreamFailureArgs args)
	{
		// Once the request is cleared, its callback is never invoked; only the failure callback
		// reports the loss.
		takePending();
		if (onStreamFailure != null)
		{
			onStreamFailure.invoke(args);
		}
	}

	/**
	 * The request waiting for its reply, if any, with its timer stopped.
	 */
	private synchronized MessageRequestArgs takePending()
	{
		MessageRequestArgs requestArgs = pending;
		pending = null;
		// timer is null when nothing is pending or the request was already claimed, so repeated
		// calls do nothing and return null.
		if (timer != null)
		{
			timer.stop();
			timer = null;
		}
		return requestArgs;
	}
}
