/*
 * Three retry policies, ordered from most to least willing to retry.
 */
package fm.websync;

/**
 * Whether a failed handshake is retried: always, unless the server gave an 8xx error code, or
 * never.
 */
public enum ConnectRetryMode
{
	Aggressive,
	Intelligent,
	None
}
