/*
 * Three stream transports: WebSocket and two polling styles.
 */
package fm.websync;

/**
 * How the client keeps its stream to the server open.
 */
public enum ConnectionType
{
	WebSocket,
	LongPolling,
	CallbackPolling
}
