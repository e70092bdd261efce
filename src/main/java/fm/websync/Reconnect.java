/*
 * Wrapped by NullableReconnect when the advice may be absent.
 */
package fm.websync;

/**
 * The server's advice after a failed connect: poll again, handshake again, or stop.
 */
public enum Reconnect
{
	Retry,
	Handshake,
	None
}
