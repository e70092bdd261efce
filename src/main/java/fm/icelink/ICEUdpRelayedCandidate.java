/*
 * Represents a UDP candidate whose address is a relay allocated on a TURN server, and keeps that
 * allocation alive. The constructor stores the TURN credentials, nonce and server address, and
 * sets the expiry from the granted lifetime; needsRefresh tells the owner when to call refresh.
 * refresh, createPermission and deallocate each build a long-term-credential STUN request and hand
 * it to the message broker. The broker's callbacks route to the matching success or failure
 * handler. Failure handlers adopt a new nonce on a stale-nonce error and resend with the attempt
 * count raised. Results go to the caller's args callbacks or, for deallocate, to a CallbackState.
 */
package fm.icelink;

import fm.CallbackState;
import fm.DateExtensions;
import fm.IntegerExtensions;
import fm.Log;
import fm.ManagedThread;
import fm.StringExtensions;

import java.util.Date;

class ICEUdpRelayedCandidate extends ICEUdpCandidate 
{
	/**
	 * Type preference passed into the priority calculation for relayed candidates; it is lower
	 * than the 100 used by server-reflexive candidates.
	 */
	private static byte _typePreference = 7;
	/**
	 * Key for the CallbackState carried on deallocate requests, so the response handlers can
	 * recover it.
	 */
	private static String _callbackStateKey = "fm.icelink.callbackstate";
	
	/**
	 * lifetimeSeconds is the allocation lifetime granted by the server; for example 600 makes the
	 * candidate expire ten minutes after construction, and needsRefresh turns true after nine.
	 */
	public ICEUdpRelayedCandidate(String foundation, int componentID, int priority, String ipAddress, int port, ICEUdpCandidate baseCandidate, TransportAddress mappedAddress, TransportAddress serverAddress, int lifetimeSeconds, String turnUsername, String turnRealm, String turnPassword, String nonce)
	{
		super(foundation, componentID, priority, ipAddress, port);
		
		super.updateFromBaseCandidate(this);
		
		this.setMappedAddress(mappedAddress);
		this.setServerAddress(serverAddress);
		this.setTurnUsername(turnUsername);
		this.setTurnRealm(turnRealm);
		this.setTurnPassword(turnPassword);
		// A null nonce becomes the empty string, so every request can still carry a nonce
		// attribute.
		_nonce = nonce == null ? StringExtensions.empty : nonce;
		
		// Without a base candidate no broker is inherited here, yet the send methods below call
		// getMessageBroker() and need one present.
		if (baseCandidate != null)
		{
			super.setMessageBroker(baseCandidate.getMessageBroker());
			
			if (baseCandidate instanceof ICEUdpHostCandidate)
			{
				ICEUdpHostCandidate hostCandidate = (ICEUdpHostCandidate)baseCandidate;
				// Links the host candidate back to this relay and reuses its local preference,
				// while this candidate supplies the relayed type preference.
				hostCandidate.setRelayedCandidate(this);
				super.setPriority(_typePreference, hostCandidate.getLocalPreference());
			}
		}
		
		// Expiry is measured from construction time, not from when the server granted the
		// allocation.
		_expires = DateExtensions.addSeconds(DateExtensions.getUtcNow(), lifetimeSeconds);
	}
	
	private Date _expires = new Date();
	/**
	 * Keys for the caller's args stored on each outgoing request and read back in the success and
	 * failure handlers.
	 */
	private String _refreshArgsKey = "fm.icelink.iceudprelayedcandidate.refreshargs";
	private String _createPermissionArgsKey = "fm.icelink.iceudprelayedcandidate.createpermissionargs";
	private String _nonce = StringExtensions.empty;
	
	/**
	 * Compares against the expiry set in the constructor or by the last successful refresh; once
	 * that point has passed it stays true until a refresh succeeds with a lifetime.
	 */
	public boolean needsRefresh()
	{
		// refresh once less than one minute (in ticks) remains
		return (DateExtensions.getTicks(DateExtensions.getUtcNow()) > (DateExtensions.getTicks(_expires) - 600000000L));
	}
	
	private String _turnUsername;
	
	public String getTurnUsername()
	{
		return _turnUsername;
	}
	private void setTurnUsername(String value)
	{
		_turnUsername = value;
	}
	
	private String _turnRealm;
	
	public String getTurnRealm()
	{
		return _turnRealm;
	}
	private void setTurnRealm(String value)
	{
		_turnRealm = value;
	}
	
	private String _turnPassword;
	
	public String getTurnPassword()
	{
		return _turnPassword;
	}
	private void setTurnPassword(String value)
	{
		_turnPassword = value;
	}
	
	private TransportAddress _mappedAddress;
	
	public TransportAddress getMappedAddress()
	{
		return _mappedAddress;
	}
	private void setMappedAddress(TransportAddress value)
	{
		_mappedAddress = value;
	}
	
	private TransportAddress _serverAddress;
	
	/**
	 * The TURN server returned here is the destination for every refresh, permission and
	 * deallocate request.
	 */
	@Override
	public TransportAddress getServerAddress()
	{
		return _serverAddress;
	}
	private void setServerAddress(TransportAddress value)
	{
		_serverAddress = value;
	}
	
	/**
	 * Starts a refresh at attempt 0; the outcome arrives through the callbacks in args, and
	 * complete is raised after either success or failure.
	 */
	public void refresh(ICERefreshArgs args)
	{
		refresh(args, 0);
	}
	/**
	 * Each attempt builds a new request from the current _nonce, so a nonce learned from a
	 * stale-nonce error is used on the retry; the attempt number and the caller's args ride on the
	 * request args back to refreshSuccess or refreshFailure.
	 */
	private void refresh(final ICERefreshArgs args, int attempt)
	{
		STUNRefreshRequest request = new STUNRefreshRequest();
		request.setUsername(new STUNUsernameAttribute(this.getTurnUsername()));
		request.setRealm(new STUNRealmAttribute(this.getTurnRealm()));
		request.setNonce(new STUNNonceAttribute(_nonce));
		// Message integrity uses the long-term key derived from the TURN username, realm and
		// password.
		request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey(this.getTurnUsername(), this.getTurnRealm(), this.getTurnPassword())));
		
		ICESendRequestArgs requestArgs = new ICESendRequestArgs(request, this.getServerAddress());
		requestArgs.setAttempt(attempt);
		// The broker gets its own max attempts; the failure handler below keeps a separate count
		// through getAttempt.
		requestArgs.setMaxAttempts(7);
		requestArgs.setOnSuccess(new ICESendRequestSuccessHandler() {
			public void handle(ICESendRequestSuccessArgs s)
			{
				refreshSuccess(s);
				
			}
		});
		requestArgs.setOnFailure(new ICESendRequestFailureHandler() {
			public void handle(ICESendRequestFailureArgs f)
			{
				refreshFailure(f);
			}
		});
		requestArgs.setDynamicValue(_refreshArgsKey, args);
		this.getMessageBroker().sendRequest(requestArgs);
	}
	/**
	 * Gives up once the failed attempt number is 3 or more: failures at attempts 0, 1 and 2 may be
	 * resent, and a failure at attempt 3 raises failure then complete.
	 */
	final void refreshFailure(ICESendRequestFailureArgs args)
	{
		ICERefreshArgs refreshArgs = (ICERefreshArgs)args.getDynamicValue(_refreshArgsKey);
		
		// try 3 times before giving up
		if (args.getAttempt() >= 3)
		{
			raiseRefreshFailure(refreshArgs, new Exception(
				StringExtensions.format("Refresh request failed for {0} after several attempts. {1}", this.toString(), args.getException().getMessage()), args.getException()));
			raiseRefreshComplete(refreshArgs);
		}
		else
		{
			// A stale nonce is adopted and retried, and a server error is retried unchanged; any
			// other error fails at once.
			if (args.getException() instanceof STUNStaleNonceException)
			{
				STUNStaleNonceException staleNonceException = (STUNStaleNonceException)args.getException();
				_nonce = staleNonceException.getNonce().getValue();
			}
			else if (args.getException() instanceof STUNServerErrorException)
			{
			}
			else
			{
				raiseRefreshFailure(refreshArgs, new Exception(
					StringExtensions.format("Refresh request failed for {0}. {1}", this.toString(), args.getException().getMessage()), args.getException()));
				raiseRefreshComplete(refreshArgs);
				return;
			}
			
			// wait for a small retry interval
			ManagedThread.sleep(20);
			// Resends with the attempt number raised by one, after the pause above has blocked the
			// thread running this handler.
			refresh(refreshArgs, args.getAttempt() + 1);
		}
	}
	final void refreshSuccess(ICESendRequestSuccessArgs args)
	{
		if (args.getDiscardedPacketCount() > 0 && Log.getIsWarnEnabled())
		{
			Log.warnFormat("{0} packets discarded while refreshing {1}.", new String[] { IntegerExtensions.toString(args.getDiscardedPacketCount()), this.toString() });
		}
		
		// update expiry time
		STUNLifetimeAttribute lifetimeAttribute = args.getResponse().getLifetime();
		// Without a lifetime attribute the old expiry is kept, so needsRefresh may stay true.
		if (lifetimeAttribute != null)
		{
			if (Log.getIsDebugEnabled())
			{
				Log.debugFormat("Allocation extended by {0} seconds for {1}.", new String[] { IntegerExtensions.toString(lifetimeAttribute.getLifetime()), this.toString() });
			}
			
			// The new expiry counts from now; for example a lifetime of 600 sets it 600 seconds
			// ahead.
			_expires = DateExtensions.addSeconds(DateExtensions.getUtcNow(), lifetimeAttribute.getLifetime());
		}
		
		ICERefreshArgs refreshArgs = (ICERefreshArgs)args.getDynamicValue(_refreshArgsKey);
		
		// Success is raised before complete, the same order the failure path uses.
		raiseRefreshSuccess(refreshArgs);
		raiseRefreshComplete(refreshArgs);
	}
	
	public void createPermission(ICECreatePermissionArgs args)
	{
		createPermission(args, 0);
	}
	/**
	 * Same request shape as refresh, plus the peer address being permitted.
	 */
	private void createPermission(final ICECreatePermissionArgs args, int attempt)
	{
		STUNCreatePermissionRequest request = new STUNCreatePermissionRequest();
		// Port 0 is sent because TURN permissions are keyed on IP address only; the transaction ID
		// is supplied for the XOR encoding.
		request.setXorPeerAddress(new STUNXorPeerAddressAttribute(args.getRemoteAddress().getIPAddress(), 0, request.getTransactionId()));
		request.setUsername(new STUNUsernameAttribute(this.getTurnUsername()));
		request.setRealm(new STUNRealmAttribute(this.getTurnRealm()));
		request.setNonce(new STUNNonceAttribute(_nonce));
		request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey(this.getTurnUsername(), this.getTurnRealm(), this.getTurnPassword())));
		
		ICESendRequestArgs requestArgs = new ICESendRequestArgs(request, this.getServerAddress());
		requestArgs.setAttempt(attempt);
		requestArgs.setMaxAttempts(7);
		requestArgs.setOnSuccess(new ICESendRequestSuccessHandler() {
			public void handle(ICESendRequestSuccessArgs s)
			{
				createPermissionSuccess(s);
			}
		});
		requestArgs.setOnFailure(new ICESendRequestFailureHandler() {
			public void handle(ICESendRequestFailureArgs f)
			{
				createPermissionFailure(f);
			}
		});
		requestArgs.setDynamicValue(_createPermissionArgsKey, args);
		this.getMessageBroker().sendRequest(requestArgs);
	}
	/**
	 * Same retry rule as refreshFailure: attempt 3 or later gives up, stale nonce and server error
	 * retry, anything else fails at once.
	 */
	final void createPermissionFailure(ICESendRequestFailureArgs args)
	{
		ICECreatePermissionArgs createPermissionArgs = (ICECreatePermissionArgs)args.getDynamicValue(_createPermissionArgsKey);
		
		// try 3 times before giving up
		if (args.getAttempt() >= 3)
		{
			raiseCreatePermissionFailure(createPermissionArgs, new Exception(
				StringExtensions.format("CreatePermission request failed for {0} after several attempts. {1}", this.toString(), args.getException().getMessage()), args.getException()));
			raiseCreatePermissionComplete(createPermissionArgs);
		}
		else
		{
			if (args.getException() instanceof STUNStaleNonceException)
			{
				STUNStaleNonceException staleNonceException = (STUNStaleNonceException)args.getException();
				_nonce = staleNonceException.getNonce().getValue();
			}
			else if (args.getException() instanceof STUNServerErrorException)
			{
			}
			else
			{
				raiseCreatePermissionFailure(createPermissionArgs, new Exception(
					StringExtensions.format("CreatePermission request failed for {0}. {1}", this.toString(), args.getException().getMessage()), args.getException()));
				raiseCreatePermissionComplete(createPermissionArgs);
				return;
			}
			
			// This retry is sent without the pause used by refresh and deallocate.
			createPermission(createPermissionArgs, args.getAttempt() + 1);
		}
	}
	final void createPermissionSuccess(ICESendRequestSuccessArgs args)
	{
		if (args.getDiscardedPacketCount() > 0 && Log.getIsWarnEnabled())
		{
			Log.warnFormat("{0} packets discarded while creating permission for {1}.", new String[] { IntegerExtensions.toString(args.getDiscardedPacketCount()), this.toString() });
		}
		
		ICECreatePermissionArgs createPermissionArgs = (ICECreatePermissionArgs)args.getDynamicValue(_createPermissionArgsKey);
		
		raiseCreatePermissionSuccess(createPermissionArgs);
		raiseCreatePermissionComplete(createPermissionArgs);
	}
	
	/**
	 * Releases the allocation; a non-null callbackState is executed once the attempt sequence
	 * ends, whether or not the server confirmed.
	 */
	public void deallocate(CallbackState callbackState)
	{
		deallocate(callbackState, 0);
	}
	private void deallocate(final CallbackState callbackState, int attempt)
	{
		STUNRefreshRequest request = new STUNRefreshRequest();
		// A refresh with lifetime 0 asks the TURN server to delete the allocation.
		request.setLifetime(new STUNLifetimeAttribute(0));
		request.setUsername(new STUNUsernameAttribute(this.getTurnUsername()));
		request.setRealm(new STUNRealmAttribute(this.getTurnRealm()));
		request.setNonce(new STUNNonceAttribute(_nonce));
		request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey(this.getTurnUsername(), this.getTurnRealm(), this.getTurnPassword())));
		
		ICESendRequestArgs requestArgs = new ICESendRequestArgs(request, this.getServerAddress());
		requestArgs.setAttempt(attempt);
		requestArgs.setMaxAttempts(7);
		requestArgs.setOnSuccess(new ICESendRequestSuccessHandler() {
			public void handle(ICESendRequestSuccessArgs s)
			{
				deallocateSuccess(s);
				
			}
		});
		requestArgs.setOnFailure(new ICESendRequestFailureHandler() {
			public void handle(ICESendRequestFailureArgs f)
			{
				deallocateFailure(f);
			}
		});
		// The handlers remove this value after reading it, and a retry carries it forward on its
		// own new request args.
		requestArgs.setDynamicValue(_callbackStateKey, callbackState);
		this.getMessageBroker().sendRequest(requestArgs);
	}
	/**
	 * Every terminal path runs callbackState: giving up after attempt 3, an allocation mismatch,
	 * or any error that is not retried. Errors are only logged, never reported to the caller.
	 */
	final void deallocateFailure(ICESendRequestFailureArgs args)
	{
		CallbackState callbackState = (CallbackState)args.getDynamicValue(_callbackStateKey);
		args.unsetDynamicValue(_callbackStateKey);
		
		// try 3 times before giving up
		if (args.getAttempt() >= 3)
		{
			if (Log.getIsWarnEnabled())
			{
				Log.warnFormat("Deallocate failed for {0} after several attempts. {1}", new String[] { this.toString(), args.getException().getMessage() });
			}
			
			if (callbackState != null)
			{
				callbackState.execute();
			}
		}
		else
		{
			if (args.getException() instanceof STUNStaleNonceException)
			{
				STUNStaleNonceException staleNonceException = (STUNStaleNonceException)args.getException();
				_nonce = staleNonceException.getNonce().getValue();
			}
			else if (args.getException() instanceof STUNServerErrorException)
			{
			}
			else if (args.getException() instanceof STUNAllocationMismatchException)
			{
				// allocation mismatch means that requested relay no longer exists
				// consider deallocation successful
				if (callbackState != null)
				{
					callbackState.execute();
				}
				return;
			}
			else
			{
				if (Log.getIsDebugEnabled())
				{
					Log.debugFormat("Deallocate failed for {0}. {1}", new String[] { this.toString(), args.getException().getMessage() });
				}
				
				if (callbackState != null)
				{
					callbackState.execute();
				}
				return;
			}

			// wait for a small retry interval
			ManagedThread.sleep(20);
			deallocate(callbackState, args.getAttempt() + 1);
		}
	}
	/**
	 * Runs the callback without looking at the response, since a successful zero-lifetime refresh
	 * needs nothing further.
	 */
	final void deallocateSuccess(ICESendRequestSuccessArgs args)
	{
		if (args.getDiscardedPacketCount() > 0 && Log.getIsWarnEnabled())
		{
			Log.warnFormat("{0} packets discarded while deallocating {1}.", new String[] { IntegerExtensions.toString(args.getDiscardedPacketCount()), this.toString() });
		}
		
		CallbackState callbackState = (CallbackState)args.getDynamicValue(_callbackStateKey);
		args.unsetDynamicValue(_callbackStateKey);
		
		if (callbackState != null)
		{
			callbackState.execute();
		}
	}
	
	/**
	 * Each raise helper does nothing when its callback is unset, and copies the caller's dynamic
	 * properties onto the event args so the callback sees what the caller attached.
	 */
	private void raiseRefreshComplete(ICERefreshArgs args)
	{
		if (args.getOnComplete() != null)
		{
			ICERefreshCompleteArgs eventArgs = new ICERefreshCompleteArgs();
			eventArgs.setDynamicProperties(args.getDynamicProperties());
			args.getOnComplete().invoke(eventArgs);
		}
	}
	private void raiseRefreshFailure(ICERefreshArgs args, Exception ex)
	{
		if (args.getOnFailure() != null)
		{
			ICERefreshFailureArgs eventArgs = new ICERefreshFailureArgs();
			eventArgs.setDynamicProperties(args.getDynamicProperties());
			eventArgs.setException(ex);
			args.getOnFailure().invoke(eventArgs);
		}
	}
	private void raiseRefreshSuccess(ICERefreshArgs args)
	{
		if (args.getOnSuccess() != null)
		{
			ICERefreshSuccessArgs eventArgs = new ICERefreshSuccessArgs();
			eventArgs.setDynamicProperties(args.getDynamicProperties());
			args.getOnSuccess().invoke(eventArgs);
		}
	}
	/**
	 * Permission events also carry the remote address the permission was requested for.
	 */
	private void raiseCreatePermissionComplete(ICECreatePermissionArgs args)
	{
		if (args.getOnComplete() != null)
		{
			ICECreatePermissionCompleteArgs eventArgs = new ICECreatePermissionCompleteArgs();
			eventArgs.setRemoteAddress(args.getRemoteAddress());
			eventArgs.setDynamicProperties(args.getDynamicProperties());
			args.getOnComplete().invoke(eventArgs);
		}
	}
	private void raiseCreatePermissionFailure(ICECreatePermissionArgs args, Exception ex)
	{
		if (args.getOnFailure() != null)
		{
			ICECreatePermissionFailureArgs eventArgs = new ICECreatePermissionFailureArgs();
			eventArgs.setRemoteAddress(args.getRemoteAddress());
			eventArgs.setDynamicProperties(args.getDynamicProperties());
			eventArgs.setException(ex);
			args.getOnFailure().invoke(eventArgs);
		}
	}
	private void raiseCreatePermissionSuccess(ICECreatePermissionArgs args)
	{
		if (args.getOnSuccess() != null)
		{
			ICECreatePermissionSuccessArgs eventArgs = new ICECreatePermissionSuccessArgs();
			eventArgs.setRemoteAddress(args.getRemoteAddress());
			eventArgs.setDynamicProperties(args.getDynamicProperties());
			args.getOnSuccess().invoke(eventArgs);
		}
	}
}
