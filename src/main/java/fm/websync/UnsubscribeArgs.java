/*
 * Holds the input for an unsubscribe: the channels in a package field, the tag in the extension
 * store, and three result callbacks. The channel getters and setters go through the shared
 * Extensible helpers, so the single and array forms read and replace the same field. The tagged
 * constructors set the channels first and then the tag.
 */
package fm.websync;

import fm.Serializer;
import fm.SingleAction;
import fm.StringExtensions;

/**
 * Arguments for unsubscribe: the channels and the tag they were subscribed with (kept in the
 * "fm.tag" extension; null is stored as the empty string).
 */
public class UnsubscribeArgs extends BaseInputArgs
{
	/**
	 * Each setter replaces the whole array. setChannel stores a single channel through
	 * sharedSetChannel.
	 */
	String[] __channels;

	public UnsubscribeArgs(String channel)
	{
		setChannel(channel);
	}

	public UnsubscribeArgs(String channel, String tag)
	{
		setChannel(channel);
		setTag(tag);
	}

	public UnsubscribeArgs(String[] channels)
	{
		setChannels(channels);
	}

	public UnsubscribeArgs(String[] channels, String tag)
	{
		setChannels(channels);
		setTag(tag);
	}

	public String getChannel()
	{
		return Extensible.sharedGetChannel(__channels);
	}

	public void setChannel(String value)
	{
		__channels = Extensible.sharedSetChannel(value);
	}

	public String[] getChannels()
	{
		return Extensible.sharedGetChannels(__channels);
	}

	public void setChannels(String[] value)
	{
		__channels = Extensible.sharedSetChannels(value);
	}

	public String getTag()
	{
		String tag = Serializer.deserializeString(super.getExtensionValueJson("fm.tag"));
		// A missing or null tag comes back as the empty string, so getTag never returns null.
		return tag != null ? tag : StringExtensions.empty;
	}

	public void setTag(String value)
	{
		// Null is stored as the empty string, so setTag(null) and setTag("") read back the same.
		super.setExtensionValueJson("fm.tag", Serializer.serializeString(value == null ? StringExtensions.empty : value), false);
	}

	/**
	 * The three callbacks are plain fields, null until set.
	 */
	private SingleAction onSuccess;

	public SingleAction getOnSuccess()
	{
		return onSuccess;
	}

	public void setOnSuccess(SingleAction value)
	{
		onSuccess = value;
	}

	private SingleAction onFailure;

	public SingleAction getOnFailure()
	{
		return onFailure;
	}

	public void setOnFailure(SingleAction value)
	{
		onFailure = value;
	}

	private SingleAction onComplete;

	public SingleAction getOnComplete()
	{
		return onComplete;
	}

	public void setOnComplete(SingleAction value)
	{
		onComplete = value;
	}
}
