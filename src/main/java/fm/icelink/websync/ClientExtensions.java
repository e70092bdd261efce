package fm.icelink.websync;

import fm.AsyncException;
import fm.Global;
import fm.Log;
import fm.SingleAction;
import fm.StringExtensions;
import fm.icelink.Candidate;
import fm.icelink.Conference;
import fm.icelink.LinkCandidateArgs;
import fm.icelink.LinkOfferAnswerArgs;
import fm.icelink.OfferAnswer;
import fm.websync.BaseSuccessArgs;
import fm.websync.Client;
import fm.websync.chat.JoinArgs;
import fm.websync.chat.JoinFailureArgs;
import fm.websync.chat.JoinReceiveArgs;
import fm.websync.chat.JoinSuccessArgs;
import fm.websync.chat.LeaveArgs;
import fm.websync.chat.LeaveFailureArgs;
import fm.websync.chat.LeaveSuccessArgs;
import fm.websync.chat.UserJoinArgs;
import fm.websync.chat.UserLeaveArgs;

import java.util.HashMap;

/**
 * Static entry points that join and leave an IceLink conference over WebSync chat. One State
 * object is stored on the client under both the conference channel and the instance channel, and
 * on the conference under the conference key. Every callback finds that State again through one of
 * those keys.
 */
public abstract class ClientExtensions {
	
	/**
	 * There is one shared handler instance, so add and remove on the conference always match the
	 * same object. Exceptions are logged and not rethrown, so a failing publish does not propagate
	 * into IceLink.
	 */
	private static SingleAction _onLinkOfferAnswerEvent = new SingleAction<LinkOfferAnswerArgs>() {
		@Override
		public void invoke(LinkOfferAnswerArgs e) {
			try {
				ClientExtensions.onLinkOfferAnswer(e);
			}
			catch (Exception ex) {
				Log.error("IceLink error when attempting to process an outgoing offer-answer.", ex);
			}
		}
	};
	
	private static SingleAction _onLinkCandidateEvent = new SingleAction<LinkCandidateArgs>() {
		@Override
		public void invoke(LinkCandidateArgs e) {
			try {
				ClientExtensions.onLinkCandidate(e);
			}
			catch (Exception ex) {
				Log.error("IceLink error when attempting to process an outgoing candidate.", ex);
			}
		}
	};
	
	/**
	 * The channel must be non-empty and the conference non-null. Otherwise the exception is
	 * rethrown unchecked before any state is attached.
	 */
	public static Client joinConference(Client client, JoinConferenceArgs args) {
		try {
			// Get the arguments and check if they're valid.
			Conference conference = args.getConference();
			String conferenceChannel = args.getConferenceChannel();
			if (StringExtensions.isNullOrEmpty(conferenceChannel))
				throw new Exception("Conference channel cannot be null.");
			if (conference == null)
				throw new Exception("Conference cannot be null.");
			
			// Attach the extension state to the client and the conference.
			State state = new State();
			state.setClient(client);
			state.setConference(conference);
			state.setConferenceChannel(conferenceChannel);
			state.setOnJoinSuccess(args.getOnSuccess());
			state.setOnJoinFailure(args.getOnFailure());
			state.setOnJoinComplete(args.getOnComplete());
			state.setOnJoinReceive(args.getOnReceive());
			state.setJoinShouldLink(args.getShouldLink());
			// The State is registered under both channels because WebSync reports events per
			// channel. A message on either the conference channel or this client's instance
			// channel must resolve to the same State.
			client.setDynamicValue(state.getConferenceChannel(), state);
			client.setDynamicValue(state.getInstanceChannel(), state);
			conference.setDynamicValue(State.getConferenceKey(), state);
			
			// Join the conference channel.
			JoinArgs wsArgs = new JoinArgs(new String[] { state.getConferenceChannel(), state.getInstanceChannel() }, "fm.icelink.websync");
			wsArgs.setUserId(state.getInstanceId());
			// The fixed nickname marks a user as an IceLink peer. onUserJoin, onUserLeave and
			// onJoinReceive compare against this exact string, so changing it here alone breaks
			// peer detection.
			wsArgs.setUserNickname("fm.icelink.websync");
			wsArgs.setRequestUrl(args.getRequestUrl());
			wsArgs.setSynchronous(args.getSynchronous());
			wsArgs.setOnSuccess(new SingleAction<JoinSuccessArgs>() {
				@Override
				public void invoke(JoinSuccessArgs e) {
					try {
						ClientExtensions.onJoinSuccess(e);
					}
					catch (Exception ex) {
						Log.error("IceLink error when attempting to process a successful join.", ex);
					}
				}
			});
			wsArgs.setOnFailure(new SingleAction<JoinFailureArgs>() {
				@Override
				public void invoke(JoinFailureArgs e) {
					try {
						ClientExtensions.onJoinFailure(e);
					}
					catch (Exception ex) {
						Log.error("IceLink error when attempting to process a failed join.", ex);
					}
				}
			});
			wsArgs.setOnReceive(new SingleAction<JoinReceiveArgs>() {
				@Override
				public void invoke(JoinReceiveArgs e) {
					try {
						ClientExtensions.onJoinReceive(e);
					}
					catch (Exception ex) {
						Log.error("IceLink error when attempting to process an incoming message.", ex);
					}
				}
			});
			wsArgs.setOnUserJoin(new SingleAction<UserJoinArgs>() {
				@Override
				public void invoke(UserJoinArgs e) {
					try {
						ClientExtensions.onUserJoin(e);
					}
					catch (Exception ex) {
						Log.error("IceLink error when attempting to process a user joining the conference.", ex);
					}
				}
			});
			wsArgs.setOnUserLeave(new SingleAction<UserLeaveArgs>() {
				@Override
				public void invoke(UserLeaveArgs e) {
					try {
						ClientExtensions.onUserLeave(e);
					}
					catch (Exception ex) {
						Log.error("IceLink error when attempting to process a user leaving the conference.", ex);
					}
				}
			});
			wsArgs.setDynamicProperties(args.getDynamicProperties());
			wsArgs.copyExtensions(args);
			// With an asynchronous join, this can return before any callback runs.
			return fm.websync.chat.ClientExtensions.join(client, wsArgs);
		}
		catch (Throwable thrown) {
			// The original throwable is rethrown unchecked, so the method needs no throws clause.
			throw rethrow(thrown);
		}
	}

	/**
	 * Leaving a conference that was never joined, or was already left, still succeeds. The success
	 * and complete callbacks run synchronously with a temporary State.
	 */
	public static Client leaveConference(Client client, LeaveConferenceArgs args) {
		try {
			// Get the arguments and check if they're valid.
			String conferenceChannel = args.getConferenceChannel();
			if (StringExtensions.isNullOrEmpty(conferenceChannel))
				throw new Exception("Conference channel cannot be null.");
			
			// Get the extension state.
			State state = (State)Global.tryCast(client.getDynamicValue(conferenceChannel), State.class);
			if (state == null) {
				// The client hasn't joined the conference. Since the conferenceChannel was valid, the correct response is to return a successful result.
				
				// Create an empty success result.
				LeaveSuccessArgs wsArgs = new LeaveSuccessArgs();
				wsArgs.setClient(client);
				wsArgs.setDynamicProperties(args.getDynamicProperties());
				wsArgs.copyExtensions(args);
				
				// Create a temporary state containing the callbacks.
				State callbackState = new State();
				callbackState.setClient(client);
				callbackState.setConferenceChannel(conferenceChannel);
				callbackState.setOnLeaveSuccess(args.getOnSuccess());
				callbackState.setOnLeaveFailure(args.getOnFailure());
				callbackState.setOnLeaveComplete(args.getOnComplete());
				
				// Invoke the callbacks.
				raiseLeaveSuccess(callbackState, wsArgs);
			}
			else {
				// The client has joined the conference. Proceed with leaving the conference channel.
				
				// Attach the callbacks to the extension state.
				state.setOnLeaveSuccess(args.getOnSuccess());
				state.setOnLeaveFailure(args.getOnFailure());
				state.setOnLeaveComplete(args.getOnComplete());
				
				// Leave the conference channel.
				LeaveArgs wsArgs = new LeaveArgs(new String[] { state.getConferenceChannel(), state.getInstanceChannel() }, "fm.icelink.websync");
				wsArgs.setRequestUrl(args.getRequestUrl());
				wsArgs.setSynchronous(args.getSynchronous());
				wsArgs.setOnSuccess(new SingleAction<LeaveSuccessArgs>() {
					@Override
					public void invoke(LeaveSuccessArgs e) {
						try {
							ClientExtensions.onLeaveSuccess(e);
						}
						catch (Exception ex) {
							Log.error("IceLink error when attempting to process a successful leave.", ex);
						}
					}
				});
				wsArgs.setOnFailure(new SingleAction<LeaveFailureArgs>() {
					@Override
					public void invoke(LeaveFailureArgs e) {
						try {
							ClientExtensions.onLeaveFailure(e);
						}
						catch (Exception ex) {
							Log.error("IceLink error when attempting to process a failed leave.", ex);
						}
					}
				});
				wsArgs.setDynamicProperties(args.getDynamicProperties());
				wsArgs.copyExtensions(args);
				// The stored State is detached only in onLeaveSuccess. If the leave fails, the
				// client stays registered and can retry.
				client = fm.websync.chat.ClientExtensions.leave(client, wsArgs);
			}
			
			// Return the client.
			return client;
		}
		catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	
	/**
	 * The State is detached before the failure callback runs, so the callback can call
	 * joinConference again without a stale State. If WebSync retries the join, the State is
	 * attached again. Otherwise the conference is cleared afterwards because raiseJoinFailure
	 * does not read it.
	 */
	static void onJoinFailure(JoinFailureArgs wsArgs) {
		// Get the extension state.
		State state = (State)Global.tryCast(wsArgs.getClient().getDynamicValue(wsArgs.getChannel()), State.class);
		if (state != null) {
			// Detach the extension state from the client and the conference.
			state.getClient().unsetDynamicValue(state.getConferenceChannel());
			state.getClient().unsetDynamicValue(state.getInstanceChannel());
			state.getConference().unsetDynamicValue(State.getConferenceKey());
			
			// Invoke the callbacks.
			raiseJoinFailure(state, wsArgs);
			
			if (wsArgs.getRetry()) {
				// WebSync retries the join. Attach the extension state again.
				state.getClient().setDynamicValue(state.getConferenceChannel(), state);
				state.getClient().setDynamicValue(state.getInstanceChannel(), state);
				state.getConference().setDynamicValue(State.getConferenceKey(), state);
			}
			else {
				// Clear the reference to the conference.
				state.setConference(null);
			}
		}
		else {
			Log.error("The IceLink/WebSync extension state was removed unexpectedly. WebSync could not join the conference channel, but without an extension state, a callback cannot be invoked.");
		}
	}
	
	static void onJoinReceive(JoinReceiveArgs wsArgs) {
		// Get the extension state.
		State state = (State)Global.tryCast(wsArgs.getClient().getDynamicValue(wsArgs.getChannel()), State.class);
		if (state != null) {
			String channel = wsArgs.getChannel();
			// Traffic on the conference channel is application data and is passed through.
			// Everything else came in on the instance channel.
			if (channel == null ? state.getConferenceChannel() == null : channel.equals(state.getConferenceChannel())) {
				// A user published a message to the conference channel. Invoke the callbacks.
				raiseJoinReceive(state, wsArgs);
			}
			else {
				String userNickname = wsArgs.getPublishingUser().getUserNickname();
				// Only messages from peers carrying the IceLink nickname are parsed as signalling.
				// Other publishers, and unknown tags, fall through to the user's receive callback.
				if (userNickname != null && userNickname.equals("fm.icelink.websync")) {
					// A user published an offer-answer or a candidate. Pass it to IceLink.
					String tag = wsArgs.getTag();
					if (tag == null ? State.getOfferAnswerTag() == null : tag.equals(State.getOfferAnswerTag())) {
						// A user published an offer-answer. Pass it to IceLink.
						String userId = wsArgs.getPublishingUser().getUserId();
						HashMap boundRecords = wsArgs.getPublishingUser().getBoundRecords();
						OfferAnswer oa = OfferAnswer.fromJson(wsArgs.getDataJson());
						// Only incoming offers go through shouldLink, with initiator set to false.
						// Answers always go to IceLink, because they reply to an offer this side
						// already chose to send.
						if (oa.getIsOffer()) {
							if (raiseShouldLink(state, wsArgs, userId, boundRecords, false)) {
								// Tell IceLink about the remote offer.
								state.getConference().receiveOfferAnswer(oa, userId, boundRecords);
							}
							else {
								// Don't tell IceLink about the remote offer.
								Log.debug("A remote WebSync client sent an offer, but an answer will NOT be created (denied by user code).");
							}
						}
						else {
							// Tell IceLink about the remote answer.
							state.getConference().receiveOfferAnswer(oa, userId, boundRecords);
						}
					}
					else if (tag == null ? State.getCandidateTag() == null : tag.equals(State.getCandidateTag())) {
						// A user published a candidate. Pass it to IceLink.
						state.getConference().receiveCandidate(Candidate.fromJson(wsArgs.getDataJson()), wsArgs.getPublishingUser().getUserId());
					}
					else {
						// A user published an unknown tag string. Invoke the callbacks.
						raiseJoinReceive(state, wsArgs);
					}
				}
				else {
					// The message was not published by IceLink. Invoke the callbacks.
					raiseJoinReceive(state, wsArgs);
				}
			}
		}
		else {
			Log.error("The IceLink/WebSync extension state was removed unexpectedly. WebSync received a message, but without an extension state, the message must be discarded.");
		}
	}
	
	/**
	 * The EventsAttached flag stops the shared handlers from being added twice when WebSync
	 * reports the join more than once, for example on a rejoin.
	 */
	static void onJoinSuccess(JoinSuccessArgs wsArgs) {
		// Get the extension state.
		State state = (State)Global.tryCast(wsArgs.getClient().getDynamicValue(wsArgs.getChannel()), State.class);
		if (state != null) {
			if (!state.getEventsAttached()) {
				// Attach the create offer and candidate event handlers to IceLink.
				state.getConference().addOnLinkOfferAnswer(_onLinkOfferAnswerEvent);
				state.getConference().addOnLinkCandidate(_onLinkCandidateEvent);
				state.setEventsAttached(true);
			}
			
			// Invoke the callbacks.
			raiseJoinSuccess(state, wsArgs);
		}
		else {
			Log.error("The IceLink/WebSync extension state was removed unexpectedly. WebSync joined the conference channel, but without an extension state, a callback cannot be invoked.");
		}
	}
	
	static void onLeaveFailure(LeaveFailureArgs wsArgs) {
		// Get the extension state.
		State state = (State)Global.tryCast(wsArgs.getClient().getDynamicValue(wsArgs.getChannel()), State.class);
		if (state != null) {
			// Invoke the callbacks.
			raiseLeaveFailure(state, wsArgs);
		}
		else {
			Log.error("The IceLink/WebSync extension state was removed unexpectedly. WebSync could not leave the conference channel, but without an extension state, a callback cannot be invoked.");
		}
	}
	
	/**
	 * The IceLink handlers are removed before unlinkAll, so tearing down links cannot publish more
	 * signalling. The conference is nulled only after the callbacks, because unlinkAll still needs
	 * it.
	 */
	static void onLeaveSuccess(LeaveSuccessArgs wsArgs) {
		// Get the extension state.
		State state = (State)Global.tryCast(wsArgs.getClient().getDynamicValue(wsArgs.getChannel()), State.class);
		if (state != null) {
			if (state.getEventsAttached()) {
				// Detach the create offer and candidate event handlers from IceLink.
				state.getConference().removeOnLinkCandidate(_onLinkCandidateEvent);
				state.getConference().removeOnLinkOfferAnswer(_onLinkOfferAnswerEvent);
				state.setEventsAttached(false);
			}
			
			// Detach the extension state from the client and the conference.
			state.getClient().unsetDynamicValue(state.getConferenceChannel());
			state.getClient().unsetDynamicValue(state.getInstanceChannel());
			state.getConference().unsetDynamicValue(State.getConferenceKey());
			
			// Clean up the conference.
			state.getConference().unlinkAll("Local WebSync client left the conference.");
			
			// Invoke the callbacks.
			raiseLeaveSuccess(state, wsArgs);
			
			// Clear the reference to the conference.
			state.setConference(null);
		}
		else {
			Log.error("The IceLink/WebSync extension state was removed unexpectedly. WebSync left the conference channel, but without an extension state, a callback cannot be invoked.");
		}
	}

	/**
	 * The State is looked up from the conference, because IceLink events carry no WebSync channel.
	 * The peer's instance id picks the instance channel to publish to.
	 */
	static void onLinkCandidate(LinkCandidateArgs args) {
		// Get the extension state.
		State state = (State)Global.tryCast(args.getConference().getDynamicValue(State.getConferenceKey()), State.class);
		if (state != null) {
			// IceLink generated a candidate. Publish it to the remote user over WebSync.
			state.publishCandidate(BaseLinkArgsExtensions.getPeerClient(args).getInstanceId(), args.getCandidate());
		}
		else {
			Log.error("The IceLink/WebSync extension state was removed unexpectedly. IceLink generated a candidate, but without an extension state, the candidate must be discarded.");
		}
	}

	static void onLinkOfferAnswer(LinkOfferAnswerArgs args) {
		// Get the extension state.
		State state = (State)Global.tryCast(args.getConference().getDynamicValue(State.getConferenceKey()), State.class);
		if (state != null) {
			// IceLink generated an offer/answer. Publish it to the remote user over WebSync.
			state.publishOfferAnswer(BaseLinkArgsExtensions.getPeerClient(args).getInstanceId(), args.getOfferAnswer());
		}
		else {
			Log.error("The IceLink/WebSync extension state was removed unexpectedly. IceLink generated an offer/answer, but without an extension state, the offer/answer must be discarded.");
		}
	}

	/**
	 * This runs on every existing member when a peer joins, so the side already present creates
	 * the offer with initiator set to true. The newcomer answers through onJoinReceive.
	 */
	static void onUserJoin(UserJoinArgs wsArgs) {
		String userNickname = wsArgs.getJoinedUser().getUserNickname();
		if (userNickname != null && userNickname.equals("fm.icelink.websync")) {
			// Get the extension state.
			State state = (State)Global.tryCast(wsArgs.getClient().getDynamicValue(wsArgs.getChannel()), State.class);
			if (state != null) {
				// A user joined the conference. Create an offer.
				String userId = wsArgs.getJoinedUser().getUserId();
				HashMap boundRecords = wsArgs.getSubscribedClient().getBoundRecords();
				if (raiseShouldLink(state, wsArgs, userId, boundRecords, true)) {
					// Create the offer and publish it to the remote user over WebSync.
					state.getConference().link(userId, boundRecords);
				}
				else {
					// Don't create the offer.
					Log.debug("A remote WebSync client joined the conference, but an offer will NOT be created (denied by user code).");
				}
			}
		}
		else {
			// This branch runs for any joining user whose nickname is not IceLink's, even though
			// its message speaks of missing state.
			Log.error("The IceLink/WebSync extension state was removed unexpectedly. A remote WebSync client joined the conference, but without an extension state, a link cannot be created.");
		}
	}
	
	static void onUserLeave(UserLeaveArgs wsArgs) {
		String userNickname = wsArgs.getLeftUser().getUserNickname();
		if (userNickname != null && userNickname.equals("fm.icelink.websync")) {
			// Get the extension state.
			State state = (State)Global.tryCast(wsArgs.getClient().getDynamicValue(wsArgs.getChannel()), State.class);
			if (state != null) {
				// A user left the conference. Drop the link.
				state.getConference().unlink(wsArgs.getLeftUser().getUserId(), "Remote WebSync client left the conference.");
			}
		}
		else {
			// This branch runs for non-IceLink users, even though its message speaks of missing
			// state.
			Log.error("The IceLink/WebSync extension state was removed unexpectedly. A remote WebSync client left the conference, but without an extension state, the link cannot be dropped.");
		}
	}
	
	/**
	 * Failure runs before complete. A retry flag set by the user callback is copied back to
	 * wsArgs, so WebSync sees it.
	 */
	private static void raiseJoinFailure(State state, JoinFailureArgs wsArgs) {
		// Check the callback.
		SingleAction onFailure = state.getOnJoinFailure();
		if (onFailure != null) {
			// Construct the args.
			JoinConferenceFailureArgs icArgs = new JoinConferenceFailureArgs();
			icArgs.__conferenceChannel = state.getConferenceChannel();
			icArgs.__isRejoin = wsArgs.getIsRejoin();
			icArgs.setRetry(wsArgs.getRetry());
			icArgs.setClient(wsArgs.getClient());
			icArgs.setException(wsArgs.getException());
			icArgs.setTimestamp(wsArgs.getTimestamp());
			icArgs.setDynamicProperties(wsArgs.getDynamicProperties());
			icArgs.copyExtensions(wsArgs);
			// Invoke the callback.
			try {
				onFailure.invoke(icArgs);
			}
			catch (Exception ex) {
				// An exception from a user callback goes to the client's unhandled-exception
				// handler first. It is thrown asynchronously only if that handler does not take
				// it.
				if (!wsArgs.getClient().raiseUnhandledException(ex))
					AsyncException.asyncThrow(ex, "Client -> Join -> OnFailure");
			}
			// Preserve the retry flag.
			wsArgs.setRetry(icArgs.getRetry());
		}
		
		// Check the callback.
		SingleAction onComplete = state.getOnJoinComplete();
		if (onComplete != null) {
			// Construct the args.
			JoinConferenceCompleteArgs icArgs = new JoinConferenceCompleteArgs();
			icArgs.__isRejoin = wsArgs.getIsRejoin();
			icArgs.setClient(wsArgs.getClient());
			icArgs.setTimestamp(wsArgs.getTimestamp());
			icArgs.setDynamicProperties(wsArgs.getDynamicProperties());
			icArgs.copyExtensions(wsArgs);
			// Invoke the callback.
			try {
				onComplete.invoke(icArgs);
			}
			catch (Exception ex) {
				if (!wsArgs.getClient().raiseUnhandledException(ex))
					AsyncException.asyncThrow(ex, "Client -> Join -> OnComplete");
			}
		}
	}
	
	/**
	 * Unlike the other raise methods, an exception from onReceive is not caught here. It
	 * propagates to the wrapper set in joinConference, which logs it.
	 */
	private static void raiseJoinReceive(State state, JoinReceiveArgs wsArgs) {
		// Check the callback.
		SingleAction onReceive = state.getOnJoinReceive();
		if (onReceive != null) {
			// Construct the args.
			JoinConferenceReceiveArgs icArgs = new JoinConferenceReceiveArgs(wsArgs.getChannel(), wsArgs.getDataJson(), wsArgs.getDataBytes(), wsArgs.getConnectionType(), wsArgs.getReconnectAfter());
			icArgs.__publishingPeer = new PeerClient(wsArgs.getPublishingUser().getUserId(), wsArgs.getPublishingClient().getBoundRecords());
			icArgs.setClient(wsArgs.getClient());
			icArgs.setTimestamp(wsArgs.getTimestamp());
			icArgs.setDynamicProperties(wsArgs.getDynamicProperties());
			icArgs.copyExtensions(wsArgs);
			// Invoke the callback.
			onReceive.invoke(icArgs);
		}
	}
	
	private static void raiseJoinSuccess(State state, JoinSuccessArgs wsArgs) {
		// Check the callback.
		SingleAction onSuccess = state.getOnJoinSuccess();
		if (onSuccess != null) {
			// Construct the args.
			JoinConferenceSuccessArgs icArgs = new JoinConferenceSuccessArgs();
			icArgs.__conferenceChannel = state.getConferenceChannel();
			icArgs.__users = wsArgs.getUsers();
			icArgs.__isRejoin = wsArgs.getIsRejoin();
			icArgs.setClient(wsArgs.getClient());
			icArgs.setTimestamp(wsArgs.getTimestamp());
			icArgs.setDynamicProperties(wsArgs.getDynamicProperties());
			icArgs.copyExtensions(wsArgs);
			// Invoke the callback.
			try {
				onSuccess.invoke(icArgs);
			}
			catch (Exception ex) {
				if (!wsArgs.getClient().raiseUnhandledException(ex))
					AsyncException.asyncThrow(ex, "Client -> Join -> OnSuccess");
			}
		}
		
		// Check the callback.
		SingleAction onComplete = state.getOnJoinComplete();
		if (onComplete != null) {
			// Construct the args.
			JoinConferenceCompleteArgs icArgs = new JoinConferenceCompleteArgs();
			icArgs.__isRejoin = wsArgs.getIsRejoin();
			icArgs.setClient(wsArgs.getClient());
			icArgs.setTimestamp(wsArgs.getTimestamp());
			icArgs.setDynamicProperties(wsArgs.getDynamicProperties());
			icArgs.copyExtensions(wsArgs);
			// Invoke the callback.
			try {
				onComplete.invoke(icArgs);
			}
			catch (Exception ex) {
				if (!wsArgs.getClient().raiseUnhandledException(ex))
					AsyncException.asyncThrow(ex, "Client -> Join -> OnComplete");
			}
		}
	}
	
	private static void raiseLeaveFailure(State state, LeaveFailureArgs wsArgs) {
		// Check the callback.
		SingleAction onFailure = state.getOnLeaveFailure();
		if (onFailure != null) {
			// Construct the args.
			LeaveConferenceFailureArgs icArgs = new LeaveConferenceFailureArgs();
			icArgs.__conferenceChannel = state.getConferenceChannel();
			icArgs.setRetry(wsArgs.getRetry());
			icArgs.setClient(wsArgs.getClient());
			icArgs.setException(wsArgs.getException());
			icArgs.setTimestamp(wsArgs.getTimestamp());
			icArgs.setDynamicProperties(wsArgs.getDynamicProperties());
			icArgs.copyExtensions(wsArgs);
			// Invoke the callback.
			try {
				onFailure.invoke(icArgs);
			}
			catch (Exception ex) {
				if (!wsArgs.getClient().raiseUnhandledException(ex))
					AsyncException.asyncThrow(ex, "Client -> Leave -> OnFailure");
			}
			// Preserve the retry flag.
			wsArgs.setRetry(icArgs.getRetry());
		}
		
		// Check the callback.
		SingleAction onComplete = state.getOnLeaveComplete();
		if (onComplete != null) {
			// Construct the args.
			LeaveConferenceCompleteArgs icArgs = new LeaveConferenceCompleteArgs();
			icArgs.setClient(wsArgs.getClient());
			icArgs.setTimestamp(wsArgs.getTimestamp());
			icArgs.setDynamicProperties(wsArgs.getDynamicProperties());
			icArgs.copyExtensions(wsArgs);
			// Invoke the callback.
			try {
				onComplete.invoke(icArgs);
			}
			catch (Exception ex) {
				if (!wsArgs.getClient().raiseUnhandledException(ex))
					AsyncException.asyncThrow(ex, "Client -> Leave -> OnComplete");
			}
		}
	}
	
	private static void raiseLeaveSuccess(State state, LeaveSuccessArgs wsArgs) {
		// Check the callback.
		SingleAction onSuccess = state.getOnLeaveSuccess();
		if (onSuccess != null) {
			// Construct the args.
			LeaveConferenceSuccessArgs icArgs = new LeaveConferenceSuccessArgs();
			icArgs.__conferenceChannel = state.getConferenceChannel();
			icArgs.setClient(wsArgs.getClient());
			icArgs.setTimestamp(wsArgs.getTimestamp());
			icArgs.setDynamicProperties(wsArgs.getDynamicProperties());
			icArgs.copyExtensions(wsArgs);
			// Invoke the callback.
			try {
				onSuccess.invoke(icArgs);
			}
			catch (Exception ex) {
				if (!wsArgs.getClient().raiseUnhandledException(ex))
					AsyncException.asyncThrow(ex, "Client -> Leave -> OnSuccess");
			}
		}
		
		// Check the callback.
		SingleAction onComplete = state.getOnLeaveComplete();
		if (onComplete != null) {
			// Construct the args.
			LeaveConferenceCompleteArgs icArgs = new LeaveConferenceCompleteArgs();
			icArgs.setClient(wsArgs.getClient());
			icArgs.setTimestamp(wsArgs.getTimestamp());
			icArgs.setDynamicProperties(wsArgs.getDynamicProperties());
			icArgs.copyExtensions(wsArgs);
			// Invoke the callback.
			try {
				onComplete.invoke(icArgs);
			}
			catch (Exception ex) {
				if (!wsArgs.getClient().raiseUnhandledException(ex))
					AsyncException.asyncThrow(ex, "Client -> Leave -> OnComplete");
			}
		}
	}
	
	/**
	 * The default is true: with no callback set, every peer is linked.
	 */
	private static boolean raiseShouldLink(State state, BaseSuccessArgs wsArgs, String userId, HashMap boundRecords, boolean initiator) {
		boolean shouldLink = true;
		
		// Check the callback.
		ShouldLinkCallback callback = state.getJoinShouldLink();
		if (callback != null) {
			// Construct the args.
			ShouldLinkArgs icArgs = new ShouldLinkArgs();
			icArgs.__joinedPeer = new PeerClient(userId, boundRecords);
			icArgs.__initiator = initiator;
			icArgs.setClient(wsArgs.getClient());
			icArgs.setTimestamp(wsArgs.getTimestamp());
			icArgs.setDynamicProperties(wsArgs.getDynamicProperties());
			icArgs.copyExtensions(wsArgs);
			// Invoke the callback.
			shouldLink = callback.invoke(icArgs);
		}
		
		return shouldLink;
	}
	
	// Rethrows any throwable, including checked exceptions, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	
}
