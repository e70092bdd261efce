package fm.icelink.websync;

import fm.SingleAction;
import fm.websync.BaseInputArgs;

/**
 * Arguments for the Client.leaveConference method.
 */
public class LeaveConferenceArgs extends BaseInputArgs {
	
	/**
	 * This must be non-empty. It is the key used to find the state stored by joinConference.
	 */
	private String _conferenceChannel;
	
	/**
	 * Gets the WebSync conference channel.
	 */
	public String getConferenceChannel() {
		return _conferenceChannel;
	}
	
	private SingleAction _onComplete;
	
	/**
	 * Gets the leave conference complete callback.
	 */
	public SingleAction getOnComplete() {
		return _onComplete;
	}
	
	private SingleAction _onFailure;
	
	/**
	 * Gets the leave conference failure callback.
	 */
	public SingleAction getOnFailure() {
		return _onFailure;
	}
	
	/**
	 * This is also invoked when the client had not joined the channel, since that case counts as a
	 * successful leave.
	 */
	private SingleAction _onSuccess;
	
	/**
	 * Gets the leave conference success callback.
	 */
	public SingleAction getOnSuccess() {
		return _onSuccess;
	}
	
	/**
	 * Constructs a new instance of LeaveConferenceArgs.
	 * @param conferenceChannel
	 * The WebSync conference channel.
	 */
	public LeaveConferenceArgs(String conferenceChannel) {
		super();
		setConferenceChannel(conferenceChannel);
	}

	/**
	 * Sets the WebSync conference channel.
	 * @param value
	 * The WebSync conference channel.
	 */
	public void setConferenceChannel(String value) {
		_conferenceChannel = value;
	}

	/**
	 * Sets the leave conference complete callback.
	 * @param value
	 * The leave conference complete callback.
	 */
	public void setOnComplete(SingleAction value) {
		_onComplete = value;
	}

	/**
	 * Sets the leave conference failure callback.
	 * @param value
	 * The leave conference failure callback.
	 */
	public void setOnFailure(SingleAction value) {
		_onFailure = value;
	}

	/**
	 * Sets the leave conference success callback.
	 * @param value
	 * The leave conference success callback.
	 */
	public void setOnSuccess(SingleAction value) {
		_onSuccess = value;
	}

}
