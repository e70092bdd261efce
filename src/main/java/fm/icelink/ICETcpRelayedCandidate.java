/*
 * Represents a TCP candidate allocated on a TURN server and keeps that allocation alive. It
 * borrows the message broker of the candidate it was gathered from, and sends three kinds of
 * request: CreatePermission, Refresh, and a zero-lifetime Refresh that deallocates. Each request
 * carries the current nonce and is signed with a long-term key built from the stored TURN
 * username, realm and password. Each request also carries an attempt number, and its failure
 * handler retries on a stale-nonce or server error until attempt 3, then gives up. The nonce field
 * is shared by all three request kinds, so a nonce learned on one is reused by the others.
 */
package fm.icelink;

import fm.Action1;
import fm.CallbackState;
import fm.DateExtensions;
import fm.IntegerExtensions;
import fm.Log;
import fm.ManagedThread;
import fm.StringExtensions;

import java.util.Date;

class ICETcpRelayedCandidate extends ICETcpCandidate
{
	public ICETcpRelayedCandidate(
		String address,
		int port,
		int componentId,
		String foundation,
		int priority,
		ICETcpCandidate baseCandidate,
		TransportAddress mappedAddress,
		TransportAddress serverAddress,
		int lifetime,
		String turnUsername,
		String turnRealm,
		String turnPassword,
		String nonce)
	{
		// A relayed candidate is its own base, so the base address below comes from this
		// candidate, not from baseCandidate; a null nonce is stored as empty so the first request
		// still carries a nonce attribute.
		super(address, port, componentId, foundation, priority);

		// init base address
		super.updateFromBaseCandidate(this);

		// save mapped address
		this.setMappedAddress(mappedAddress);

		// save server address
		this.setServerAddress(serverAddress);
		
		// save TURN credentials
		this.setTurnUsername(turnUsername);
		this.setTurnRealm(turnRealm);
		this.setTurnPassword(turnPassword);

		// save nonce
		_nonce = (nonce == null) ? StringExtensions.empty : nonce;

		// init message broker and priority
		if (baseCandidate != null)
		{
			// Requests go out through the base candidate's broker, so they use its connection;
			// with a null baseCandidate neither the broker nor the priority is set here.
			super.setMessageBroker(baseCandidate.getMessageBroker());

			if (baseCandidate instanceof ICETcpHostCandidate)
			{
				ICETcpHostCandidate hostCandidate = (ICETcpHostCandidate)baseCandidate;
				// Links the host back to this relayed candidate, and the priority combines type
				// preference 0 with the host's local preference as read at this moment.
				hostCandidate.setRelayedCandidate(this);
				super.setPriority(_typePreference, hostCandidate.getLocalPreference());
			}
		}

		// save the time at which the allocation expires
		_expires = DateExtensions.addSeconds(DateExtensions.getUtcNow(), lifetime);
	}

	/**
	 * Type preference handed to setPriority; other candidate types in this package use higher
	 * values, such as 126 for UDP host and 110 for UDP peer-reflexive.
	 */
	private static byte _typePreference = 0;
	/**
	 * UTC expiry of the TURN allocation, set from the lifetime in seconds in the constructor and
	 * again on each successful refresh; for example, a lifetime of 600 gives now plus 600 s, and
	 * refresh() starts sending once less than 60 s remain, i.e. after 540 s.
	 */
	private Date _expires = new Date();
	/**
	 * Key under which the caller's ICECreatePermissionArgs travel on the outgoing request args, so
	 * the success and failure callbacks can recover them.
	 */
	private String _createPermissionArgsKey = "fm.icelink.icetcprelayedcandidate.createpermissionargs";
	/**
	 * Plays the same role for the deallocate completion callback; each send builds its own
	 * ICESendRequestArgs, so concurrent requests do not share the stored value.
	 */
	private static String _callbackStateKey = "fm.icelink.callbackstate";
	/**
	 * Current server nonce, replaced whenever a stale-nonce error supplies a new one and read by
	 * every request this class builds.
	 */
	private String _nonce = StringExtensions.empty;
	private TransportAddress _mappedAddress;
	private String _turnPassword;
	private String _turnRealm;
	private String _turnUsername;
	public TransportAddress getMappedAddress()
	{
		return _mappedAddress;
	}
	private void setMappedAddress(TransportAddress value)
	{
		this._mappedAddress = value;
	}
	private TransportAddress _serverAddress;
	@Override
	public TransportAddress getServerAddress()
	{
		return _serverAddress;
	}
	private void setServerAddress(TransportAddress value)
	{
		this._serverAddress = value;
	}
	public String getTurnPassword()
	{
		return _turnPassword;
	}
	private void setTurnPassword(String value)
	{
		this._turnPassword = value;
	}
	public String getTurnRealm()
	{
		return _turnRealm;
	}
	private void setTurnRealm(String value)
	{
		this._turnRealm = value;
	}
	public String getTurnUsername()
	{
		return _turnUsername;
	}
	private void setTurnUsername(String value)
	{
		this._turnUsername = value;
	}

	/**
	 * Builds and sends one CreatePermission request; attempt is the retry counter that
	 * createPermissionFailure compares with 3.
	 */
	private void createPermission(ICECreatePermissionArgs args, int attempt)
	{
		// create request
		STUNCreatePermissionRequest request = new STUNCreatePermissionRequest();
		// The peer port is sent as 0 because TURN permissions cover an IP address, not a port.
		request.setXorPeerAddress(new STUNXorPeerAddressAttribute(args.getRemoteAddress().getIPAddress(), 0, request.getTransactionId()));
		request.setUsername(new STUNUsernameAttribute(this.getTurnUsername()));
		request.setRealm(new STUNRealmAttribute(this.getTurnRealm()));
		request.setNonce(new STUNNonceAttribute(_nonce));
		// The integrity key depends only on username, realm and password, while the nonce goes in
		// its own attribute, so a new nonce needs no new key.
		request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey(this.getTurnUsername(), this.getTurnRealm(), this.getTurnPassword())));

		// create send request args
		ICESendRequestArgs sendRequestArgs = new ICESendRequestArgs(request, this.getServerAddress());
		sendRequestArgs.setAttempt(attempt);
		// The 7 is a limit handed to the broker, whereas the attempt value set above is what the
		// failure handler checks against 3.
		sendRequestArgs.setMaxAttempts(7);
		sendRequestArgs.setOnSuccess(new Action1<ICESendRequestSuccessArgs>()
		{
			public void invoke(ICESendRequestSuccessArgs a)
			{
				ICETcpRelayedCandidate.this.createPermissionSuccess(a);
			}
		});
		sendRequestArgs.setOnFailure(new Action1<ICESendRequestFailureArgs>()
		{
			public void invoke(ICESendRequestFailureArgs a)
			{
				ICETcpRelayedCandidate.this.createPermissionFailure(a);
			}
		});
		sendRequestArgs.setDynamicValue(_createPermissionArgsKey, args);

		// send
		super.getMessageBroker().sendRequest(sendRequestArgs);
	}

	/**
	 * Starts at attempt 0, so up to four requests, attempts 0 to 3, can be sent before the failure
	 * handler gives up.
	 */
	public void createPermission(ICECreatePermissionArgs args)
	{
		this.createPermission(args, 0);
	}

	/*internal*/ final void createPermissionFailure(ICESendRequestFailureArgs args)
	{
		ICECreatePermissionArgs createPermissionArgs = (ICECreatePermissionArgs)args.getDynamicValue(_createPermissionArgsKey);

		// The attempt cap is checked before the error type, so even a stale nonce on attempt 3
		// ends the operation; failure is always raised before complete.
		if (args.getAttempt() >= 3)
		{
			this.raiseCreatePermissionFailure(createPermissionArgs, new Exception(StringExtensions.format("CreatePermission request failed for {0} after several attempts. {1}", this.toString(), args.getException().getMessage()), args.getException()));
			this.raiseCreatePermissionComplete(createPermissionArgs);
		}
		else if (args.getException() instanceof STUNStaleNonceException)
		{
			// Stores the nonce from the stale-nonce error, so this retry and later refresh and
			// deallocate requests all use it.
			_nonce = ((STUNStaleNonceException)args.getException()).getNonce().getValue();
			this.createPermission(createPermissionArgs, args.getAttempt() + 1);
		}
		else if (args.getException() instanceof STUNServerErrorException)
		{
			// A server error retries at once with the same nonce, whereas deallocate and refresh
			// first sleep 20 ms.
			this.createPermission(createPermissionArgs, args.getAttempt() + 1);
		}
		else
		{
			// Any other error fails at once without a retry.
			this.raiseCreatePermissionFailure(createPermissionArgs, new Exception(StringExtensions.format("CreatePermission request failed for {0}. {1}", this.toString(), args.getException().getMessage()), args.getException()));
			this.raiseCreatePermissionComplete(createPermissionArgs);
		}
	}

	/*internal*/ final void createPermissionSuccess(ICESendRequestSuccessArgs args)
	{
		if (args.getDiscardedPacketCount() > 0)
		{
			if (Log.getIsWarnEnabled())
			{
				Log.warnFormat("{0} packets discarded while creating permission for {1}.", new String[] { IntegerExtensions.toString(args.getDiscardedPacketCount()), this.toString() });
			}
		}

		ICECreatePermissionArgs createPermissionArgs = (ICECreatePermissionArgs)args.getDynamicValue(_createPermissionArgsKey);

		// Success is raised before complete, matching failure-then-complete on the error path, so
		// complete comes last on every outcome.
		this.raiseCreatePermissionSuccess(createPermissionArgs);
		this.raiseCreatePermissionComplete(createPermissionArgs);
	}

	/**
	 * Sends a Refresh with lifetime 0, which asks the TURN server to delete the allocation;
	 * retries follow the same attempt counting as createPermission.
	 */
	private void deallocate(CallbackState onComplete, int attempt)
	{
		// create request
		STUNRefreshRequest request = new STUNRefreshRequest();
		request.setLifetime(new STUNLifetimeAttribute(0));
		request.setUsername(new STUNUsernameAttribute(this.getTurnUsername()));
		request.setRealm(new STUNRealmAttribute(this.getTurnRealm()));
		request.setNonce(new STUNNonceAttribute(_nonce));
		request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey(this.getTurnUsername(), this.getTurnRealm(), this.getTurnPassword())));

		// create send request args
		ICESendRequestArgs sendRequestArgs = new ICESendRequestArgs(request, this.getServerAddress());
		sendRequestArgs.setAttempt(attempt);
		sendRequestArgs.setMaxAttempts(7);
		sendRequestArgs.setOnSuccess(new Action1<ICESendRequestSuccessArgs>()
		{
			public void invoke(ICESendRequestSuccessArgs a)
			{
				ICETcpRelayedCandidate.this.deallocateSuccess(a);
			}
		});
		sendRequestArgs.setOnFailure(new Action1<ICESendRequestFailureArgs>()
		{
			public void invoke(ICESendRequestFailureArgs a)
			{
				ICETcpRelayedCandidate.this.deallocateFailure(a);
			}
		});
		// onComplete may be null; every handler checks for null before running it.
		sendRequestArgs.setDynamicValue(_callbackStateKey, onComplete);

		// send the request
		super.getMessageBroker().sendRequest(sendRequestArgs);
	}

	/*internal*/ public void deallocate(CallbackState onComplete)
	{
		this.deallocate(onComplete, 0);
	}

	/*internal*/ final void deallocateFailure(ICESendRequestFailureArgs args)
	{
		// The callback is removed from the finished request's args once it has been read; a retry
		// stores it again on new args.
		CallbackState onComplete = (CallbackState)args.getDynamicValue(_callbackStateKey);
		args.unsetDynamicValue(_callbackStateKey);

		// onComplete runs both when giving up and on other errors, so a caller waiting on
		// deallocation is released whatever the outcome; only retries defer it.
		if (args.getAttempt() >= 3)
		{
			if (Log.getIsWarnEnabled())
			{
				Log.warnFormat("Deallocate failed for {0} after several attempts. {1}", new String[] { this.toString(), args.getException().getMessage() });
			}

			if (onComplete != null)
			{
				onComplete.execute();
			}
		}
		else if (args.getException() instanceof STUNStaleNonceException)
		{
			_nonce = ((STUNStaleNonceException)args.getException()).getNonce().getValue();
			// Blocks the calling thread for 20 ms before retrying with the new nonce.
			ManagedThread.sleep(20);
			this.deallocate(onComplete, args.getAttempt() + 1);
		}
		else if (args.getException() instanceof STUNServerErrorException)
		{
			ManagedThread.sleep(20);
			this.deallocate(onComplete, args.getAttempt() + 1);
		}
		else
		{
			if (Log.getIsDebugEnabled())
			{
				Log.debugFormat("Deallocate failed for {0}. {1}", new String[] { this.toString(), args.getException().getMessage() });
			}

			if (onComplete != null)
			{
				onComplete.execute();
			}
		}
	}

	/*internal*/ final void deallocateSuccess(ICESendRequestSuccessArgs args)
	{
		if (args.getDiscardedPacketCount() > 0)
		{
			if (Log.getIsWarnEnabled())
			{
				Log.warnFormat("{0} packets discarded while deallocating {1}.", new String[] { IntegerExtensions.toString(args.getDiscardedPacketCount()), this.toString() });
			}
		}

		CallbackState onComplete = (CallbackState)args.getDynamicValue(_callbackStateKey);
		args.unsetDynamicValue(_callbackStateKey);

		if (onComplete != null)
		{
			onComplete.execute();
		}
	}

	/**
	 * Each raise helper does nothing when its handler is null, and it copies the remote address
	 * and dynamic properties of the original args into fresh event args.
	 */
	private void raiseCreatePermissionComplete(ICECreatePermissionArgs createPermissionArgs)
	{
		if (createPermissionArgs.getOnComplete() != null)
		{
			ICECreatePermissionCompleteArgs args = new ICECreatePermissionCompleteArgs();
			args.setRemoteAddress(createPermissionArgs.getRemoteAddress());
			args.setDynamicProperties(createPermissionArgs.getDynamicProperties());
			createPermissionArgs.getOnComplete().invoke(args);
		}
	}

	private void raiseCreatePermissionFailure(ICECreatePermissionArgs createPermissionArgs, Exception exception)
	{
		if (createPermissionArgs.getOnFailure() != null)
		{
			ICECreatePermissionFailureArgs args = new ICECreatePermissionFailureArgs();
			args.setRemoteAddress(createPermissionArgs.getRemoteAddress());
			args.setDynamicProperties(createPermissionArgs.getDynamicProperties());
			args.setException(exception);
			createPermissionArgs.getOnFailure().invoke(args);
		}
	}

	private void raiseCreatePermissionSuccess(ICECreatePermissionArgs createPermissionArgs)
	{
		if (createPermissionArgs.getOnSuccess() != null)
		{
			ICECreatePermissionSuccessArgs args = new ICECreatePermissionSuccessArgs();
			args.setRemoteAddress(createPermissionArgs.getRemoteAddress());
			args.setDynamicProperties(createPermissionArgs.getDynamicProperties());
			createPermissionArgs.getOnSuccess().invoke(args);
		}
	}

	/**
	 * Returns true when a Refresh was sent, and false when the allocation still has a minute or
	 * more left, in which case nothing is sent.
	 */
	public boolean refresh()
	{
		return this.refresh(0);
	}

	/**
	 * The threshold 1000L * 10000 * 60 is 600,000,000 ticks, i.e. 1,000 ms times 10,000 ticks per
	 * millisecond times 60. For example, with 45 s left the request is sent, and with 90 s left it
	 * is not.
	 */
	private boolean refresh(int attempt)
	{
		boolean willExpireSoon;

		// refresh only within one minute of expiry
		if (DateExtensions.getTicks(DateExtensions.getUtcNow()) > DateExtensions.getTicks(_expires) - (1000L * 10000 * 60))
		{
			// create refresh request message
			STUNRefreshRequest request = new STUNRefreshRequest();
			// No LIFETIME attribute is set, unlike deallocate's 0, so the server grants its
			// default lifetime and refreshSuccess reads it back.
			request.setUsername(new STUNUsernameAttribute(this.getTurnUsername()));
			request.setRealm(new STUNRealmAttribute(this.getTurnRealm()));
			request.setNonce(new STUNNonceAttribute(_nonce));
			request.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createLongTermKey(this.getTurnUsername(), this.getTurnRealm(), this.getTurnPassword())));

			// create send request args
			ICESendRequestArgs sendRequestArgs = new ICESendRequestArgs(request, this.getServerAddress());
			sendRequestArgs.setAttempt(attempt);
			sendRequestArgs.setMaxAttempts(7);
			sendRequestArgs.setOnSuccess(new Action1<ICESendRequestSuccessArgs>()
			{
				public void invoke(ICESendRequestSuccessArgs a)
				{
					ICETcpRelayedCandidate.this.refreshSuccess(a);
				}
			});
			sendRequestArgs.setOnFailure(new Action1<ICESendRequestFailureArgs>()
			{
				public void invoke(ICESendRequestFailureArgs a)
				{
					ICETcpRelayedCandidate.this.refreshFailure(a);
				}
			});

			// send request
			super.getMessageBroker().sendRequest(sendRequestArgs);
			// True only means a request went out; the allocation is extended only when
			// refreshSuccess moves _expires.
			willExpireSoon = true;
		}
		else
		{
			willExpireSoon = false;
		}

		return willExpireSoon;
	}

	/*internal*/ final void refreshFailure(ICESendRequestFailureArgs args)
	{
		// Giving up only logs, and _expires is left unchanged, so the next refresh() call still
		// falls inside the last minute and sends again.
		if (args.getAttempt() >= 3)
		{
			if (Log.getIsWarnEnabled())
			{
				Log.warnFormat("Refresh failed for {0} after several attempts. {1}", new String[] { this.toString(), args.getException().getMessage() });
			}
		}
		else if (args.getException() instanceof STUNStaleNonceException)
		{
			_nonce = ((STUNStaleNonceException)args.getException()).getNonce().getValue();
			ManagedThread.sleep(20);
			// The retry goes back through refresh(attempt), which re-checks the expiry window;
			// because _expires has not moved and time has only advanced, it sends again.
			this.refresh(args.getAttempt() + 1);
		}
		else if (args.getException() instanceof STUNServerErrorException)
		{
			ManagedThread.sleep(20);
			this.refresh(args.getAttempt() + 1);
		}
		else
		{
			if (Log.getIsWarnEnabled())
			{
				Log.warnFormat("Refresh failed for {0}. {1}", new String[] { this.toString(), args.getException().getMessage() });
			}
		}
	}

	/*internal*/ final void refreshSuccess(ICESendRequestSuccessArgs args)
	{
		if (args.getDiscardedPacketCount() > 0)
		{
			if (Log.getIsWarnEnabled())
			{
				Log.warnFormat("{0} packets discarded while refreshing {1}.", new String[] { IntegerExtensions.toString(args.getDiscardedPacketCount()), this.toString() });
			}
		}

		// get the granted lifetime
		STUNLifetimeAttribute lifetimeAttrib = args.getResponse().getLifetime();

		// Without a LIFETIME attribute in the response, _expires stays put and the next refresh()
		// call sends again.
		if (lifetimeAttrib != null)
		{
			if (Log.getIsDebugEnabled())
			{
				Log.debugFormat("Allocation extended by {0} seconds for {1}.", new String[] { IntegerExtensions.toString(lifetimeAttrib.getLifetime()), this.toString() });
			}

			// move the expiry date by the granted lifetime
			_expires = DateExtensions.addSeconds(DateExtensions.getUtcNow(), lifetimeAttrib.getLifetime());
		}
	}
}
