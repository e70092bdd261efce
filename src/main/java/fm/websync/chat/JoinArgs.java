/*
 * Holds the input for a chat join: the target channels, a tag, a user id and nickname, and
 * callbacks for completion, failure, receipt, success and user or client join and leave events.
 * The single-channel and array forms of the channel accessors read and write one shared array
 * through the Extensible helpers. The tag is not kept in a field but as the JSON extension
 * "fm.tag" on the base class. All four constructors set channels first, and the two that take a
 * tag then store it.
 */
package fm.websync.chat;

import fm.Serializer;
import fm.SingleAction;
import fm.StringExtensions;
import fm.websync.BaseInputArgs;
import fm.websync.Extensible;

public class JoinArgs extends BaseInputArgs
{	
	/**
	 * Package-private, so code in the same package can reach the raw array; both public getters
	 * derive their result from it through the Extensible helpers.
	 */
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
	
	private SingleAction onReceive;
	public SingleAction getOnReceive()/* get */
	{
		return this.onReceive;
	}
	
	private SingleAction onSuccess;
	public SingleAction getOnSuccess()/* get */
	{
		return this.onSuccess;
	}
	
	private SingleAction onUserClientJoin;
	public SingleAction getOnUserClientJoin()/* get */
	{
		return this.onUserClientJoin;
	}
	
	private SingleAction onUserClientLeave;
	public SingleAction getOnUserClientLeave()/* get */
	{
		return this.onUserClientLeave;
	}
	
	private SingleAction onUserJoin;
	public SingleAction getOnUserJoin()/* get */
	{
		return this.onUserJoin;
	}
	
	private SingleAction onUserLeave;
	public SingleAction getOnUserLeave()/* get */
	{
		return this.onUserLeave;
	}
		
	/**
	 * Package-private, with package-private accessors, so only code in this package can read or
	 * change it.
	 */
	private boolean initialized;
	boolean isInitialized() /* get */
	{
		return this.initialized;
	}
	
	public String getTag() /* get */
	{
		// Deserializes the "fm.tag" extension and returns the empty-string constant when that
		// yields null. The extension is read and deserialized twice, once for the test and once
		// for the result.
		return Serializer.deserializeString(super.getExtensionValueJson("fm.tag")) != null ? Serializer.deserializeString(super.getExtensionValueJson("fm.tag")) : StringExtensions.empty;
	}
	
	private String userId;
	public String getUserId()/* get */
	{
		return this.userId;
	}
	
	private String userNickname;
	public String getUserNickname()/* get */
	{
		return this.userNickname;
	}
	
	public JoinArgs(String[] channels)
	{
		this.setChannels(channels);
	}
	
	public JoinArgs(String channel)
	{
		this.setChannel(channel);
	}
	
	/**
	 * The tag is stored after the channels; the one-argument constructors leave "fm.tag" unset.
	 */
	public JoinArgs(String channel, String tag)
	{
		this.setChannel(channel);
		this.setTag(tag);
	}
	
	public JoinArgs(String[] channels, String tag)
	{
		this.setChannels(channels);
		this.setTag(tag);
	}
	
	/**
	 * Replaces the whole array through the helper, so it overrides any earlier setChannels call,
	 * and vice versa.
	 */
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
	
	public void setOnReceive(SingleAction value) /* set */
	{
		this.onReceive = value;
	}
	
	public void setOnSuccess(SingleAction value) /* set */
	{
		this.onSuccess = value;
	}
	
	public void setOnUserClientJoin(SingleAction value) /* set */
	{
		this.onUserClientJoin = value;
	}
	
	public void setOnUserClientLeave(SingleAction value) /* set */
	{
		this.onUserClientLeave = value;
	}
	
	public void setOnUserJoin(SingleAction value) /* set */
	{
		this.onUserJoin = value;
	}
	
	public void setOnUserLeave(SingleAction value) /* set */
	{
		this.onUserLeave = value;
	}
	
	void setInitialized(boolean value) /* set */
	{
		this.initialized = value;
	}

	public void setTag(String value) /* set */
	{
		// A null tag is stored as the serialized empty-string constant, so reading it back gives
		// the same result as setting the empty string.
		super.setExtensionValueJson("fm.tag", Serializer.serializeString(value != null ? value : StringExtensions.empty),false);
	}
	
	public void setUserId(String value) /* set */
	{
		this.userId = value;
	}
	
	public void setUserNickname(String value) /* set */
	{
		this.userNickname = value;
	}
}
