/*
 * Holds the error and the message array from a send, with single-message accessors layered over
 * that array.
 */
package fm.websync;

import fm.ArrayExtensions;

class SendResult 
{
	private Exception error;
	private Message[] messages;

	public SendResult() {
	}

	public Exception getError() {
		return error;
	}

	public Message getMessage() {
		// Yields the first element, or null when the array is null or empty; for example, a
		// zero-length array gives null.
		return getMessages() != null && ArrayExtensions.getLength(getMessages()) != 0 ? getMessages()[0] : null;
	}

	public Message[] getMessages() {
		return messages;
	}

	public void setError(Exception value) {
		error = value;
	}

	public void setMessage(Message value) {
		// Replaces any existing array with a one-element array, even when value is null.
		setMessages(new Message[] { value });
	}

	public void setMessages(Message[] value) {
		messages = value;
	}

}
