/*
 * The tag held by SubscriberChange; no other members are declared.
 */
package fm.websync.subscribers;

/**
 * Whether a client joined or left a channel.
 */
public enum SubscriberChangeType
{
	Subscribe,
	Unsubscribe
}
