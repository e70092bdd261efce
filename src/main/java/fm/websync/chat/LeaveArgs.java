/*
 * Holds the input for a chat leave: target channels, a tag, and completion, failure and success
 * callbacks. It follows the same pattern as the join arguments. Channels go through the shared
 * Extensible helpers into one array. The tag lives in the "fm.tag" JSON extension rather than in a
 * field.
 */
package fm.websync.chat;

import fm.Serializer;
import fm.SingleAction;
import fm.StringExtensions;
import fm.websync.BaseInputArgs;
import fm.websync.Extensible;

public class LeaveArgs extends BaseInputArgs
{
	String[] channels;
	public String getChannel()/* get */
	{
		return Extensible.sharedGetChannel(this.channels);
	}
	public String[] getChannels()/* get */
	{
		return Extensible.sharedGetChannels(this.channels);
	}
	
	private SingleAction onComplete;
	public SingleAction getOnComplete()/* get */
	{
		return this.onComplete;
	}
	
	private SingleAction onFailure;
	public SingleAction getOnFailure()/* get */
	{
		return this.onFailure;
	}
	
	private SingleAction onSuccess;
	public SingleAction getOnSuccess()/* get */
	{
		return this.onSuccess;
	}	
	
	public String getTag() /* get */
	{
		// Deserializes "fm.tag" and substitutes the empty-string constant when the result is null;
		// the extension is read twice.
		return Serializer.deserializeString(super.getExtensionValueJson("fm.tag")) != null ? Serializer.deserializeString(super.getExtensionValueJson("fm.tag")) : StringExtensions.empty;
	}
	
	/**
	 * The channels are set before the tag; the constructors without a tag leave "fm.tag" unset.
	 */
	public LeaveArgs(String channel, String tag)
	{
		this.setChannel(channel);
		this.setTag(tag);
	}
	
	public LeaveArgs(String[] channels, String tag)
	{
		this.setChannels(channels);
		this.setTag(tag);
	}
	
	public LeaveArgs(String channel)
	{
		this.setChannel(channel);
	}
	
	public LeaveArgs(String[] channels)
	{
		this.setChannels(channels);
	}
	
	public void setChannel(String value) /* set */
	{
		this.channels = Extensible.sharedSetChannel(value);
	}
	
	public void setChannels(String[] value) /* set */
	{
		this.channels = Extensible.sharedSetChannels(value);
	}
	
	public void setOnComplete(SingleAction value) /* set */
	{
		this.onComplete = value;
	}
	
	public void setOnFailure(SingleAction value) /* set */
	{
		this.onFailure = value;
	}
	
	public void setOnSuccess(SingleAction value) /* set */
	{
		this.onSuccess = value;
	}

	public void setTag(String value) /* set */
	{
		// Null is written as the serialized empty-string constant.
		super.setExtensionValueJson("fm.tag", Serializer.serializeString(value != null ? value : StringExtensions.empty),false);
	}
}
