package fm.websync;

import fm.Dynamic;
import fm.Global;
import fm.StringExtensions;

/**
 * Represents a subscription to a channel.
 */
@SuppressWarnings("all")
public class Subscription extends Dynamic
{
	/**
	 * Creates an independent copy of this instance.
	 * 
	 * @return an independent copy of this instance
	 */
	public Subscription duplicate()
	{
		// The copy shares the channel and tag strings; getTag never yields null, so a missing tag
		// becomes empty.
		Subscription result = new Subscription(getChannel(), getTag());
		return result;
	}
	
	/**
	 * Compares a specific instance with this instance.
	 * 
	 * @param obj the object to compare
	 * @return true if the two instances are the same, false otherwise
	 */
	@Override
	public boolean equals(Object obj)
	{
		// Anything that is not a Subscription, including null, gives null here and so compares
		// unequal.
		Subscription o = (Subscription)Global.tryCast(obj, Subscription.class);
		// Tags go through getTag, so a null tag and an empty tag count as equal.
		return  o == null ?  o == this : (o.getChannel().equals(getChannel()) && o.getTag().equals(getTag()));
	}
	
	/**
	 * Creates a Subscription instance from a JSON string.
	 * 
	 * @param json a JSON string
	 * @return a Subscription instance
	 */
	public static Subscription fromJson(String json)
	{
		Subscription result = JsonCodec.deserializeSubscription(json);
		return result;
	}
	
	/**
	 * Creates an array of Subscription instances from a JSON string.
	 * 
	 * @param json a JSON string
	 * @return an array of Subscription instances
	 */
	public static Subscription[] fromJsonMultiple(String json)
	{
		Subscription[] result = JsonCodec.deserializeSubscriptionArray(json);
		return result;
	}
	
	/**
	 * Gets the channel of a subscription.
	 * 
	 * @return the channel of the subscription
	 */
	public String getChannel()
	{
		return channel;
	}
	
	/**
	 * Gets the tag of a subscription.
	 * 
	 * @return the tag of the subscription.
	 */
	public String getTag()
	{
		// A tag that was never set reads as the empty string, never null.
		return tag != null ? tag : StringExtensions.empty;
	}
	
	/**
	 * Returns a value suitable for indexing.
	 * 
	 * @return a value suitable for indexing
	 */
	@Override
	public int hashCode()
	{
		// Hash is built as 17, then times 23 plus each part, so equal channel and tag always give
		// equal hashes.
		int hash = 17;
		
		hash = hash * 23 + getChannel().hashCode();
		
		// getTag never returns null, so this branch always runs.
		if (getTag() != null)
		{
			hash = hash * 23 + getTag().hashCode();
		}
		
		return hash;
	}
	
	/**
	 * Sets the channel of a subscription.
	 * 
	 * @param value the channel of the subscription
	 */
	public void setChannel(String value) {
		try {
			// Channel must not be null; a null leaves the old value and throws.
			if (value != null)
			{
				channel = value;
				super.setIsDirty(true);
			}
			else
			{
				throw new Exception("channel cannot be null.");
			}
		}
		catch(Throwable e) {
			// Rethrows the exception as is, so callers see it without it being declared.
			throw rethrow(e);
		}
	}
	
	/**
	 * Sets the tag of a subscription.
	 * A null value is stored as an empty string.
	 * 
	 * @param value the tag of the subscription.
	 */
	public void setTag(String value)
	{
		// Stores empty rather than null so equals and hashCode never see a null tag.
		tag = value != null ? value : StringExtensions.empty;
		super.setIsDirty(true);
	}
	
	private String channel;
	private String tag;
	
	/**
	 * Creates a new Subscription instance.
	 * 
	 * @param channel a channel
	 */
	public Subscription(String channel)
	{
		// Only the channel is set; tag stays unset and reads as empty.
		setChannel(channel);
	}
	
	/**
	 * Creates a new Subscription instance.
	 * 
	 * @param channel a channel
	 * @param tag a tag
	 */
	public Subscription(String channel, String tag)
	{
		// Channel is checked first, so a null channel throws before the tag is set.
		setChannel(channel);
		setTag(tag);
	}

	/**
	 * Serializes this subscription.
	 * 
	 * @return a JSON string representing this subscription
	 */
	public String toJson()
	{
		String result = toJson(this);
		return result;
	}
	
	/**
	 * Serializes a specific subscription.
	 * 
	 * @param subscription the subscription to serialize
	 * @return a JSON string representing the subscription
	 */
	public static String toJson(Subscription subscription)
	{
		String result = JsonCodec.serializeSubscription(subscription);
		return result;
	}
	
	/**
	 * Serializes an array of subscriptions.
	 * 
	 * @param value an array of subscriptions
	 * @return a JSON string representing the subscriptions
	 */
	public static String toJsonMultiple(Subscription[] value)
	{
		String result = JsonCodec.serializeSubscriptionArray(value);
		return result;
	}
	
	// Rethrows a throwable unchanged, without wrapping checked exceptions.
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast is unchecked, so any throwable leaves as it is without being wrapped.
		throw (T)thrown;
	}
}
