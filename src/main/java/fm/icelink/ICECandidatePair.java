/*
 * Pairs a local and a remote ICE candidate and holds the priority, nomination, validity and check
 * state that callers set on it. assignPriority combines the two candidate priorities into one pair
 * priority according to the agent role. createBindingRequest builds the STUN binding request used
 * for connectivity checks and keep-alives. startKeepAlive starts a background thread running
 * keepAliveLoop, which sends a binding request each second through the local candidate's message
 * broker. For relayed local candidates, every fifteenth pass the loop also refreshes the
 * allocation or extends the permission when needed. stopKeepAlive only clears the active flag; the
 * loop then exits and deallocates the relay or runs the stored callback.
 */
package fm.icelink;

import fm.Callback1;
import fm.CallbackState;
import fm.DateExtensions;
import fm.IntegerExtensions;
import fm.Log;
import fm.ManagedThread;
import fm.ManagedThreadStart;
import fm.MathAssistant;
import fm.StringExtensions;

/**
* Represents a pair of connectivity candidates.
*/
class ICECandidatePair {
  /**
   * Type preference passed to ICECandidate.calculatePriority when the request's priority attribute
   * is built, together with the broker's local preference and the component id.
   */
  private static byte _peerReflexiveTypePreference = 110;
  private ICECandidate _localCandidate;
  private ICECandidate _remoteCandidate;
  /**
   * Set by assignPriority; a long because the result places the smaller candidate priority above
   * bit 32.
   */
  private long _priority;
  private boolean _useCandidateReceived;
  private boolean _nominated;
  private boolean _keepAliveActive;
  private Object _keepAliveLock = new Object();
  /**
   * Handed over by stopKeepAlive and used by the keep-alive thread once its loop has exited.
   */
  private CallbackState _stopKeepAliveCallbackState;
  private int _keepAliveInterval;
  /**
   * Only decides whether the next keep-alive pass is logged; notifyDataSent clears it and each
   * pass sets it back to true.
   */
  private boolean _needsKeepAlive = true;
  /**
   * Number of keep-alive passes between relay refresh and permission checks; startKeepAlive sets
   * it to 15, so with a 1000 ms interval checks run about every 15 seconds plus send time.
   */
  private int _refreshEvery;
  /**
   * Millisecond time from getTimestamp at which the relay permission counts as expired; 0 after
   * start, so the first check always finds it expiring.
   */
  private long _permissionExpiresTimestamp;
  private ManagedThread _keepAliveThread;
  private boolean _valid;
  private ICECandidatePair _validPair;
  private ICECandidatePairState _state;

  public ICECandidate getLocalCandidate() {
    return _localCandidate;
  }

  public void setLocalCandidate(ICECandidate value) {
    _localCandidate = value;
  }

  public ICECandidate getRemoteCandidate() {
    return _remoteCandidate;
  }

  public void setRemoteCandidate(ICECandidate value) {
    _remoteCandidate = value;
  }

  public long getPriority() {
    return _priority;
  }

  public void setPriority(long value) {
    _priority = value;
  }

  public boolean getUseCandidateReceived() {
    return _useCandidateReceived;
  }

  public void setUseCandidateReceived(boolean value) {
    _useCandidateReceived = value;
  }

  public boolean getNominated() {
    return _nominated;
  }

  public void setNominated(boolean value) {
    _nominated = value;
  }

  public boolean getValid() {
    return _valid;
  }

  public void setValid(boolean value) {
    _valid = value;
  }

  public ICECandidatePair getValidPair() {
    return _validPair;
  }

  public void setValidPair(ICECandidatePair value) {
    _validPair = value;
  }

  public ICECandidatePairState getState() {
    return _state;
  }

  public void setState(ICECandidatePairState value) {
    _state = value;
  }

  /**
   * Local foundation followed by remote foundation; both candidates must be non-null.
   */
  public String getFoundation() {
    return StringExtensions.concat(getLocalCandidate().getFoundation(), getRemoteCandidate().getFoundation());
  }

  /**
  * Instantiates a new instance of the pair class.
  * 
  * @param localCandidate The local candidate.
  * @param remoteCandidate The remote candidate.
  */
  public ICECandidatePair(ICECandidate localCandidate, ICECandidate remoteCandidate) {
    this.setLocalCandidate(localCandidate);
    this.setRemoteCandidate(remoteCandidate);
  }

  /**
  * Assigns the priority of this pair.
  * 
  * @param iceAgentRole The ICE agent role.
  */
  public void assignPriority(ICEAgentRole iceAgentRole) {
    long g = 0;
    long d = 0;

    // g is always the controlling side's candidate priority and d the controlled side's, so both
    // agents compute the same value for the same pair.
    if (iceAgentRole != ICEAgentRole.Controlling) {
      g = this.getRemoteCandidate().getPriority();
      d = this.getLocalCandidate().getPriority();
    } else {
      g = this.getLocalCandidate().getPriority();
      d = this.getRemoteCandidate().getPriority();
    }

    // The smaller priority sits in the high bits, so pairs are ordered first by their weaker
    // candidate, then by the stronger, and the last bit favours g > d. Example: g=100, d=50 gives
    // 4294967296*50 + 2*100 + 1 = 214748365001.
    this.setPriority(0x100000000L * MathAssistant.min(g, d) + 2 * MathAssistant.max(g, d) + (g > d ? 1 : 0));
  }

  /**
  * Returns a boolean indicating whether the provided object is equal to this object.
  * 
  * @param obj The object.
  * 
  * @return A boolean.
  */
  public boolean equals(Object obj) {
    if (obj instanceof ICECandidatePair) {
        ICECandidatePair obj2 = (ICECandidatePair) obj;
        // Equal when both local and remote candidates are equal; the argument's candidates must be
        // non-null.
        return obj2.getLocalCandidate().equals(this.getLocalCandidate()) && obj2.getRemoteCandidate().equals(this.getRemoteCandidate());
    } else {
        return false;
    }
  }

  /**
  * Returns an int code that identifies this object.
  * 
  * @return An int.
  */
  public int hashCode() {
    return super.hashCode();
  }

  /**
  * Create a binding request.
  * 
  * @return A binding request.
  */
  public STUNBindingRequest createBindingRequest() {
    STUNBindingRequest req = new STUNBindingRequest();
    // Username is the peer's username followed by the local username, joined by a colon.
    req.setUsername(new STUNUsernameAttribute(StringExtensions.format("{0}:{1}", this.getLocalCandidate().getPeerUsername(), this.getLocalCandidate().getUsername())));

    ICEAgentRole localRole = this.getLocalCandidate().getRole();
    // The role attribute carries the local tie-breaker; only the controlling side adds
    // USE-CANDIDATE, so each check it sends also nominates the pair.
    if (localRole != ICEAgentRole.Controlling) {
      req.setIceControlled(new STUNIceControlledAttribute(this.getLocalCandidate().getTieBreaker()));
    } else {
      req.setIceControlling(new STUNIceControllingAttribute(this.getLocalCandidate().getTieBreaker()));
      req.setUseCandidate(new STUNUseCandidateAttribute());
    }

    // The cast requires the local candidate to be an ICEUdpCandidate; any other type throws
    // ClassCastException.
    ICEUdpMessageBroker messageBroker = ((ICEUdpCandidate)this.getLocalCandidate()).getMessageBroker();
    // Uses the peer-reflexive type preference, not the candidate's own type, so a candidate the
    // peer learns from this request gets this priority.
    long priority = ICECandidate.calculatePriority(ICECandidatePair._peerReflexiveTypePreference, messageBroker.getLocalPreference(), this.getLocalCandidate().getComponentId());
    req.setPriority(new STUNPriorityAttribute(priority));
    // Message integrity is keyed with a short-term key derived from the peer's password.
    req.setMessageIntegrity(new STUNMessageIntegrityAttribute(STUN.createShortTermKey(this.getLocalCandidate().getPeerPassword())));
    req.setFingerprint(new STUNFingerprintAttribute());
    return req;
  }

  /**
  * Returns a string representation of this object.
  * 
  * @return A string.
  */
  public String toString() {
    // If either candidate's toString throws, the pair falls back to plain address:port for both
    // sides.
    try {
      return StringExtensions.format("{0} | {1}", this.getLocalCandidate().toString(), this.getRemoteCandidate().toString());
    } catch (Exception ex) {
      return StringExtensions.format("{0}:{1} | {2}:{3}", this.getLocalCandidate().getIPAddress(), IntegerExtensions.toString(this.getLocalCandidate().getPort()), this.getRemoteCandidate().getIPAddress(), IntegerExtensions.toString(this.getRemoteCandidate().getPort()));
    }
  }

  /**
  * Start the keep alive.
  * 
  * @return A boolean indicating whether or not keep alive was started.
  */
  public boolean startKeepAlive() {
    synchronized (_keepAliveLock) {
      // Under the lock, a second start while active returns false without creating another thread;
      // the local candidate can also disable keep-alive entirely.
      if (!_keepAliveActive && !this.getLocalCandidate().getDisableKeepAliveThread()) {
        _keepAliveActive = true;
        // Resets per-run state so a restart after a stop begins with a fresh interval, an expired
        // permission and no pending callback.
        _keepAliveInterval = 1000;
        this._needsKeepAlive = true;
        this._refreshEvery = 15;
        this._permissionExpiresTimestamp = 0;
        this._stopKeepAliveCallbackState = null;

        _keepAliveThread = new ManagedThread(new ManagedThreadStart() {
          public void run(ManagedThread thread) {
            keepAliveLoop(thread);
          }
        });
        _keepAliveThread.setIsBackground(true);
        _keepAliveThread.start();
        return true;
      } else {
        return false;
      }
    }
  }

  /**
  * Stop the keep alive.
  * 
  * @param callbackState The callback state to invoke when the underlying socket has been closed.
  * 
  * @return A boolean indicating whether or not keep alive was stopped.
  */
  public boolean stopKeepAlive(CallbackState callbackState) {
    synchronized (_keepAliveLock) {
      // Only clears the flag; the thread sees it at its next loop check, after the current sleep,
      // and runs the callback there later.
      if (_keepAliveActive) {
        _stopKeepAliveCallbackState = callbackState;
        _keepAliveActive = false;
        return true;
      }
    }

    // With no keep-alive running, the callback runs at once on the caller's thread, outside the
    // lock.
    if (callbackState != null) {
      callbackState.execute();
    }

    return false;
  }

  /**
  * Keep alive loop.
  */
  final void keepAliveLoop(ManagedThread thread) {
    // Decided once per run; a relayed local candidate adds TURN routing, refresh, permission and
    // deallocation.
    boolean relay = this.getLocalCandidate() instanceof ICEUdpRelayedCandidate;
    int refreshCount = 0;

    // The flag is read without the lock, so the loop stops only at this check, after a full pass
    // and sleep.
    while (_keepAliveActive) {
      thread.loopBegin();

      // A new request is built on every pass.
      STUNBindingRequest request = this.createBindingRequest();

      if (_needsKeepAlive) {
        Log.debugFormat("Keeping {0} alive for {1} stream.", this.toString(), this.getLocalCandidate().getSdpMediaType());
      }

      TransportAddress turnRelay = null;
      if (relay) {
        ICEUdpRelayedCandidate localRelayedCandidate = (ICEUdpRelayedCandidate)this.getLocalCandidate();
        turnRelay = localRelayedCandidate.getServerAddress();
      }

      // Sent to the remote candidate, via the TURN server when relayed, with up to 3 attempts.
      ICESendRequestArgs sendRequestArgs = new ICESendRequestArgs(request, this.getRemoteCandidate());
      sendRequestArgs.setTurnRelay(turnRelay);
      sendRequestArgs.setMaxAttempts(3);

      ICEUdpMessageBroker messageBroker = ((ICEUdpCandidate)this.getLocalCandidate()).getMessageBroker();
      messageBroker.sendRequest(sendRequestArgs);

      if (relay) {
        ++refreshCount;

        // refreshCount runs 1 to 15 and is reset below, so checks happen on passes 15, 30, 45 and
        // so on.
        if (refreshCount == _refreshEvery) {
          ICEUdpRelayedCandidate localRelayedCandidate = (ICEUdpRelayedCandidate)this.getLocalCandidate();
          if (localRelayedCandidate.needsRefresh()) {
            if (Log.getIsDebugEnabled()) {
              Log.debugFormat("Refreshing {0} for stream {1}...", this.getLocalCandidate().toString(), IntegerExtensions.toString(this.getLocalCandidate().getMediaStreamIndex()));
            }

            ICERefreshArgs refreshArgs = new ICERefreshArgs();
            refreshArgs.setOnFailure(new Callback1<ICERefreshFailureArgs>() {
              public void invoke(ICERefreshFailureArgs args) {
                refreshFailure(args);
              }
            });
            refreshArgs.setOnSuccess(new Callback1<ICERefreshSuccessArgs>() {
              public void invoke(ICERefreshSuccessArgs args) {
                refreshSuccess(args);
              }
            });
            localRelayedCandidate.refresh(refreshArgs);
          }

          // Checked separately from the allocation refresh, so both may be started in the same
          // pass.
          if (this.permissionIsExpiring()) {
            if (Log.getIsDebugEnabled()) {
              Log.debugFormat("Extending {0} | {1} permission for stream {2}...", this.getLocalCandidate().toString(), this.getRemoteCandidate().toString(), IntegerExtensions.toString(this.getLocalCandidate().getMediaStreamIndex()));
            }

            ICECreatePermissionArgs createPermissionArgs = new ICECreatePermissionArgs(this.getRemoteCandidate());
            createPermissionArgs.setOnFailure(new Callback1<ICECreatePermissionFailureArgs>() {
              public void invoke(ICECreatePermissionFailureArgs args) {
                createPermissionFailure(args);
              }
            });
            createPermissionArgs.setOnSuccess(new Callback1<ICECreatePermissionSuccessArgs>() {
              public void invoke(ICECreatePermissionSuccessArgs args) {
                createPermissionSuccess(args);
              }
            });
            // The expiry only moves forward in createPermissionSuccess; after a failure the next
            // fifteenth pass tries again.
            localRelayedCandidate.createPermission(createPermissionArgs);
          }

          refreshCount = 0;
        }
      }

      // Re-armed so the next pass is logged unless notifyDataSent clears it during the sleep.
      this._needsKeepAlive = true;
      ManagedThread.sleep(_keepAliveInterval);

      thread.loopEnd();
    }

    // Set by stopKeepAlive; for a relay it is passed to deallocate, otherwise run directly, and
    // null means nothing runs.
    CallbackState callbackState = _stopKeepAliveCallbackState;
    if (relay) {
      ICEUdpRelayedCandidate localRelayedCandidate = (ICEUdpRelayedCandidate)this.getLocalCandidate();
      localRelayedCandidate.deallocate(callbackState);
    }
    else {
      if (callbackState != null) {
        callbackState.execute();
      }
    }
  }
  /**
  * Refresh failure.
  * 
  * @param e The event arguments.
  */
  final void refreshFailure(ICERefreshFailureArgs e) {
    // Failures are ignored once keep-alive has stopped or the candidate is closing, so teardown
    // does not report relay failure.
    if (_keepAliveActive && !this.getLocalCandidate().getClosing()) {
      if (Log.getIsWarnEnabled()) {
        Log.warn(StringExtensions.format("Could not refresh {0} for stream {1}.", this.getLocalCandidate().toString(), IntegerExtensions.toString(this.getLocalCandidate().getMediaStreamIndex())), e.getException());
      }

      // The candidate's relay-failure handler receives this pair.
      this.getLocalCandidate().getOnRelayFailure().invoke(this);
    }
  }

  /**
  * Refresh success.
  * 
  * @param e The event arguments.
  */
  final void refreshSuccess(ICERefreshSuccessArgs e) {
    if (Log.getIsDebugEnabled()) {
      Log.debugFormat("Refreshed {0} for stream {1}.", this.getLocalCandidate().toString(), IntegerExtensions.toString(this.getLocalCandidate().getMediaStreamIndex()));
    }
  }

  /**
  * Updates the permission expires timestamp.
  */
  private void updatePermissionExpiresTimestamp() {
    // Five minutes ahead in milliseconds; with now at 1,000,000 the expiry becomes 1,300,000.
    _permissionExpiresTimestamp = this.getTimestamp() + (5 * 60 * 1000);
  }

  /**
  * Checks whether the permission expires within the next minute.
  * 
  * @return true, if the permission is expiring.
  */
  private boolean permissionIsExpiring() {
    // True in the last minute before expiry: with expiry 1,300,000 it turns true once now exceeds
    // 1,240,000.
    return this.getTimestamp() > _permissionExpiresTimestamp - 60 * 1000;
  }

  /**
  * Create permission failure.
  * 
  * @param e The event arguments.
  */
  final void createPermissionFailure(ICECreatePermissionFailureArgs e) {
    if (_keepAliveActive && !this.getLocalCandidate().getClosing()) {
      if (Log.getIsWarnEnabled()) {
        Log.warn(StringExtensions.format("Could not extend {0} | {1} permission for stream {2}.", this.getLocalCandidate().toString(), this.getRemoteCandidate().toString(), IntegerExtensions.toString(this.getLocalCandidate().getMediaStreamIndex())), e.getException());
      }

      this.getLocalCandidate().getOnRelayFailure().invoke(this);
    }
  }

  /**
  * Create permission success.
  * 
  * @param e The event arguments.
  */
  final void createPermissionSuccess(ICECreatePermissionSuccessArgs e) {
    // Only success advances the expiry; a failure leaves it, so the permission is still expiring
    // at the next check.
    this.updatePermissionExpiresTimestamp();

    if (Log.getIsDebugEnabled()) {
      Log.debugFormat("Extended {0} | {1} permission for stream {2}.", this.getLocalCandidate().toString(), this.getRemoteCandidate().toString(), IntegerExtensions.toString(this.getLocalCandidate().getMediaStreamIndex()));
    }
  }

  /**
  * Notify that data has been sent, so the next keep-alive is not logged.
  */
  public void notifyDataSent() {
    synchronized (_keepAliveLock) {
      // Affects only logging; keep-alive requests are still sent.
      this._needsKeepAlive = false;
    }
  }

  /**
  * Gets the current timestamp.
  * 
  * @return The current timestamp.
  */
  private long getTimestamp() {
    // Divides ticks by 10,000 to get milliseconds, the unit used by the permission expiry
    // arithmetic.
    return DateExtensions.getTicks(DateExtensions.getUtcNow()) / 10000;
  }
}
