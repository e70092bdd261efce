package fm.icelink.websync;

import fm.SingleAction;
import fm.icelink.Conference;
import fm.websync.BaseInputArgs;

/**
 * Arguments for the Client.joinConference method.
 */
public class JoinConferenceArgs extends BaseInputArgs {
	
	/**
	 * This must be non-null when it reaches joinConference. joinConference rejects null.
	 */
	private Conference _conference;
	
	/**
	 * Gets the local conference.
	 */
	public Conference getConference() {
		return _conference;
	}
	
	/**
	 * This must be non-empty when it reaches joinConference. The same value is later passed to
	 * leaveConference to find the stored state.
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
	 * Gets the join conference complete callback.
	 */
	public SingleAction getOnComplete() {
		return _onComplete;
	}
	
	private SingleAction _onFailure;
	
	/**
	 * Gets the join conference failure callback.
	 */
	public SingleAction getOnFailure() {
		return _onFailure;
	}
	
	private SingleAction _onReceive;
	
	/**
	 * Gets the join conference receive callback.
	 */
	public SingleAction getOnReceive() {
		return _onReceive;
	}

	private SingleAction _onSuccess;
	
	/**
	 * Gets the join conference success callback.
	 */
	public SingleAction getOnSuccess() {
		return _onSuccess;
	}
	
	private boolean _rejoin;
	
	/**
	 * This is package-private and not read by ClientExtensions.joinConference. Rejoin status is
	 * reported through the success and failure args instead.
	 */
	boolean getRejoin() {
		return _rejoin;
	}
	
	/**
	 * Asked once for each possible peer, both when this client would send an offer and when it
	 * receives one. Returning false skips that link. A null callback links everyone.
	 */
	private ShouldLinkCallback _shouldLink;
	
	/**
	 * Gets the should link callback.
	 */
	public ShouldLinkCallback getShouldLink() {
		return _shouldLink;
	}
	
	/**
	 * Constructs a new instance of JoinConferenceArgs.
	 * @param conferenceChannel
	 * The WebSync conference channel.
	 * @param conference
	 * The local conference.
	 */
	public JoinConferenceArgs(String conferenceChannel, Conference conference) {
		super();
		setConferenceChannel(conferenceChannel);
		setConference(conference);
	}

	/**
	 * Sets the local conference.
	 * @param value
	 * The local conference.
	 */
	public void setConference(Conference value) {
		_conference = value;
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
	 * Sets the join conference complete callback.
	 * @param value
	 * The join conference complete callback.
	 */
	public void setOnComplete(SingleAction value) {
		_onComplete = value;
	}

	/**
	 * Sets the join conference failure callback.
	 * @param value
	 * The join conference failure callback.
	 */
	public void setOnFailure(SingleAction value) {
		_onFailure = value;
	}

	/**
	 * Sets the join conference receive callback.
	 * @param value
	 * The join conference receive callback.
	 */
	public void setOnReceive(SingleAction value) {
		_onReceive = value;
	}

	/**
	 * Sets the join conference success callback.
	 * @param value
	 * The join conference success callback.
	 */
	public void setOnSuccess(SingleAction value) {
		_onSuccess = value;
	}

	void setRejoin(boolean value) {
		_rejoin = value;
	}
	
	/**
	 * Sets the should link callback.
	 * @param value
	 * The should link callback.
	 */
	public void setShouldLink(ShouldLinkCallback value) {
		_shouldLink = value;
	}

}
