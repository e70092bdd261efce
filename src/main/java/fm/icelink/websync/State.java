/*
 * Keeps everything one joined conference needs and sends signalling for it. publishOfferAnswer and
 * publishCandidate each serialize to JSON, tag the message and publish it through the client to
 * the target peer's instance channel, built as conference channel plus "/" plus instance id. The
 * client and conference channel must be set before anything is published. The callbacks and the
 * events flag are only stored here, for the code that joins and leaves.
 */
package fm.icelink.websync;

import fm.Guid;
import fm.Log;
import fm.SingleAction;
import fm.icelink.Candidate;
import fm.icelink.Conference;
import fm.icelink.OfferAnswer;
import fm.websync.Client;
import fm.websync.PublishArgs;
import fm.websync.PublishFailureArgs;

/**
 * What ClientExtensions keeps for one joined conference: the client, the conference, the
 * callbacks and this instance's id. Each instance also listens on a channel of its own under the
 * conference channel, where peers publish the offers, answers and candidates meant for it.
 */
class State {
	
	private Client _client;
	private Conference _conference;
	private String _conferenceChannel;
	/**
	 * Only its accessors touch this flag; nothing in this class reads it.
	 */
	private boolean _eventsAttached;
	/**
	 * A fresh random id for each State, so every join gets its own instance id and instance
	 * channel.
	 */
	private String _instanceId = Guid.newGuid().toString();
	/**
	 * The callbacks below are stored as given and stay null until set; this class never invokes
	 * them.
	 */
	private ShouldLinkCallback _joinShouldLink;
	private SingleAction _onJoinComplete;
	private SingleAction _onJoinFailure;
	private SingleAction _onJoinReceive;
	private SingleAction _onJoinSuccess;
	private SingleAction _onLeaveComplete;
	private SingleAction _onLeaveFailure;
	private SingleAction _onLeaveSuccess;
	
	/**
	 * Gets the key the State is stored under on the conference.
	 */
	public static String getConferenceKey() {
		// Fixed key string, so the State can be fetched back from the conference it was stored on.
		return "fm.icelink.websync.state";
	}
	
	/**
	 * Gets the tag of a published offer-answer.
	 */
	public static String getOfferAnswerTag() {
		// Sent as the publish tag with the offer-answer JSON; whatever reads the message must
		// compare against this same string.
		return "fm.icelink.websync.offeranswer";
	}
	
	/**
	 * Gets the tag of a published candidate.
	 */
	public static String getCandidateTag() {
		// Sent as the publish tag with the candidate JSON, so it must differ from the offer-answer
		// tag for the two to be told apart.
		return "fm.icelink.websync.candidate";
	}
	
	/**
	 * Gets the channel of an instance: the conference channel followed by the instance id.
	 */
	private static String getInstanceChannel(String conferenceChannel, String instanceId) {
		// For conference channel "/room" and instance id "abc" this gives "/room/abc".
		return conferenceChannel + "/" + instanceId;
	}
	
	public String getInstanceChannel() {
		// This instance's own channel, built from its own id. The publish methods instead build
		// the channel of the peer id passed in.
		return getInstanceChannel(_conferenceChannel, _instanceId);
	}
	
	/**
	 * Publishes a local offer-answer to the instance channel of the peer.
	 */
	public void publishOfferAnswer(String instanceId, OfferAnswer offerAnswer) {
		// The target is the peer's channel, not this instance's; the offer-answer goes out as JSON
		// from OfferAnswer.toJson.
		publish(instanceId, OfferAnswer.toJson(offerAnswer), getOfferAnswerTag());
	}
	
	/**
	 * Publishes a local candidate to the instance channel of the peer.
	 */
	public void publishCandidate(String instanceId, Candidate candidate) {
		publish(instanceId, Candidate.toJson(candidate), getCandidateTag());
	}
	
	private void publish(String instanceId, String dataJson, String tag) {
		// Uses the conference channel and client set earlier; with no client set, the publish call
		// below throws NullPointerException.
		PublishArgs args = new PublishArgs(getInstanceChannel(_conferenceChannel, instanceId), dataJson, tag);
		// A failed publish is only logged, with its exception; it is not retried and no failure
		// reaches the caller.
		args.setOnFailure(new SingleAction<PublishFailureArgs>() {
			@Override
			public void invoke(PublishFailureArgs e) {
				Log.error("IceLink could not publish signalling to a remote WebSync client.", e.getException());
			}
		});
		_client.publish(args);
	}
	
	public String getInstanceId() {
		return _instanceId;
	}
	
	public Client getClient() {
		return _client;
	}
	
	public void setClient(Client value) {
		_client = value;
	}
	
	public Conference getConference() {
		return _conference;
	}
	
	public void setConference(Conference value) {
		_conference = value;
	}
	
	public String getConferenceChannel() {
		return _conferenceChannel;
	}
	
	public void setConferenceChannel(String value) {
		_conferenceChannel = value;
	}
	
	public boolean getEventsAttached() {
		return _eventsAttached;
	}
	
	public void setEventsAttached(boolean value) {
		_eventsAttached = value;
	}
	
	public ShouldLinkCallback getJoinShouldLink() {
		return _joinShouldLink;
	}
	
	public void setJoinShouldLink(ShouldLinkCallback value) {
		_joinShouldLink = value;
	}
	
	public SingleAction getOnJoinComplete() {
		return _onJoinComplete;
	}
	
	public void setOnJoinComplete(SingleAction value) {
		_onJoinComplete = value;
	}
	
	public SingleAction getOnJoinFailure() {
		return _onJoinFailure;
	}
	
	public void setOnJoinFailure(SingleAction value) {
		_onJoinFailure = value;
	}
	
	public SingleAction getOnJoinReceive() {
		return _onJoinReceive;
	}
	
	public void setOnJoinReceive(SingleAction value) {
		_onJoinReceive = value;
	}
	
	public SingleAction getOnJoinSuccess() {
		return _onJoinSuccess;
	}
	
	public void setOnJoinSuccess(SingleAction value) {
		_onJoinSuccess = value;
	}
	
	public SingleAction getOnLeaveComplete() {
		return _onLeaveComplete;
	}
	
	public void setOnLeaveComplete(SingleAction value) {
		_onLeaveComplete = value;
	}
	
	public SingleAction getOnLeaveFailure() {
		return _onLeaveFailure;
	}
	
	public void setOnLeaveFailure(SingleAction value) {
		_onLeaveFailure = value;
	}
	
	public SingleAction getOnLeaveSuccess() {
		return _onLeaveSuccess;
	}
	
	public void setOnLeaveSuccess(SingleAction value) {
		_onLeaveSuccess = value;
	}
	
}
