/*
 * Runs ICE connectivity checks on a background loop: each pass takes the next waiting candidate
 * pair from a supplied function and checks it by sending a STUN binding request through the local
 * candidate's message broker. For a relayed local candidate, a permission for the remote candidate
 * is requested first, and the check is sent only from the permission success callback. Each
 * asynchronous operation carries the pair as a dynamic value under one fixed key, and each
 * callback reads and removes it before setting the pair's state. A successful, verified response
 * yields a valid pair, which may be nominated depending on the agent role. start must run before
 * any checks happen; stop only clears the flag that the loop and the before-send callback read.
 */
package fm.icelink;

import fm.EmptyAction;
import fm.EmptyFunction;
import fm.IntegerExtensions;
import fm.Log;
import fm.ManagedThread;
import fm.SingleAction;

class ICECheckThread {
  /**
   * Created by start; stop does not touch it, so the thread ends only when the loop observes the
   * cleared flag.
   */
  private ManagedThread _thread;

  ///
  /// Key under which the candidate pair is stored on the operation arguments.
  ///
  private String _candidatePairKey = "fm.icelink.checkthread.candidatepair";

  ///
  /// Whether this check thread is live.
  ///
  private boolean _running = false;

  ///
  /// Whether this check thread is live.
  ///
  public boolean getIsRunning() {
    return _running;
  }

  /**
   * Used to prioritise newly created valid pairs and to pick the nomination rule; when null,
   * neither nomination branch in sendRequestSuccess runs.
   */
  private ICEAgentRole _role;
  /**
   * Called once per loop pass; a null result means there is nothing to check on this pass.
   */
  private EmptyFunction _getWaitingCandidatePair;
  /**
   * Invoked right after a valid pair is nominated, from either the controlling or the controlled
   * branch.
   */
  private EmptyAction _concludeProcessing;

  public ICECheckThread(final ICEAgentRole role, final EmptyFunction getWaitingCandidatePair, final EmptyAction concludeProcessing) {
    _role = role;
    _getWaitingCandidatePair = getWaitingCandidatePair;
    _concludeProcessing = concludeProcessing;
  }

  /**
   * Starts at most one check per pass and then sleeps 20, so checks are paced rather than sent in
   * a burst; the loop exits only after a pass in which _running was seen false.
   */
  final void loop(final ManagedThread mt) {
    while (_running) {
      mt.loopBegin();
      // Get the candidate pair at the top of the queue and check it.
      ICECandidatePair candidatePair = (ICECandidatePair)_getWaitingCandidatePair.invoke();
      if (candidatePair != null) {
        // The state is set before any asynchronous work, so every later callback overwrites
        // InProgress with Failed or Succeeded.
        candidatePair.setState(ICECandidatePairState.InProgress);
        // A relayed candidate cannot check through its relay until the permission exists, so the
        // check is deferred to createPermissionSuccess.
        if (candidatePair.getLocalCandidate() instanceof ICEUdpRelayedCandidate) {
          ICEUdpRelayedCandidate udpCandidatePair = (ICEUdpRelayedCandidate)candidatePair.getLocalCandidate();
          ICECreatePermissionArgs createPermissionArgs = new ICECreatePermissionArgs(candidatePair.getRemoteCandidate());
          createPermissionArgs.setOnSuccess(new SingleAction<ICECreatePermissionSuccessArgs>() {
            public void invoke(ICECreatePermissionSuccessArgs o) {
              createPermissionSuccess(o);
            }
          });
          createPermissionArgs.setOnFailure(new SingleAction<ICECreatePermissionFailureArgs>() {
            public void invoke(ICECreatePermissionFailureArgs o) {
              createPermissionFailure(o);
            }
          });
          // The callbacks receive only the args object, so the pair has to travel on it to be
          // found again.
          createPermissionArgs.setDynamicValue(_candidatePairKey, candidatePair);
          udpCandidatePair.createPermission(createPermissionArgs);
        }
        else {
          // Non-relayed pairs are checked immediately, starting at attempt 0.
          checkCandidatePair(candidatePair, 0);
        }
      }
      ManagedThread.sleep(20);
      mt.loopEnd();
    }
  }

  /**
   * Calling start again while running does nothing; the thread is marked background.
   */
  public void start() {
    if (!_running) {
      _running = true;
      _thread = new ManagedThread(new SingleAction<ManagedThread>() {
        public void invoke(ManagedThread mt) {
          loop(mt);
        }
      });
      _thread.setIsBackground(true);
      _thread.start();
    }
  }

  /**
   * Requests already queued are cancelled later in sendRequestBeforeSend when they reach that
   * point.
   */
  public void stop() {
    _running = false;
  }

  /**
   * Also used for retries, where attempt is the previous attempt plus one; the final cast requires
   * the local candidate to be an ICEUdpCandidate.
   */
  private void checkCandidatePair(final ICECandidatePair pair, final int attempt) {
    final STUNMessage request = pair.createBindingRequest();
    // Only relayed candidates supply a TURN server address; for others the request carries a null
    // relay.
    TransportAddress turnRelay = pair.getLocalCandidate() instanceof ICEUdpRelayedCandidate ? ((ICEUdpRelayedCandidate)pair.getLocalCandidate()).getServerAddress() : null;

    ICESendRequestArgs sendRequestArgs = new ICESendRequestArgs(request, pair.getRemoteCandidate());
    sendRequestArgs.setAttempt(attempt);
    sendRequestArgs.setTurnRelay(turnRelay);
    sendRequestArgs.setOnBeforeSend(new SingleAction<ICESendRequestBeforeSendArgs>() {
      public void invoke(ICESendRequestBeforeSendArgs o) {
        sendRequestBeforeSend(o);
      }
    });
    sendRequestArgs.setOnFailure(new SingleAction<ICESendRequestFailureArgs>() {
      public void invoke(ICESendRequestFailureArgs o) {
        sendRequestFailure(o);
      }
    });
    sendRequestArgs.setOnSuccess(new SingleAction<ICESendRequestSuccessArgs>() {
      public void invoke(ICESendRequestSuccessArgs o) {
        sendRequestSuccess(o);
      }
    });
    sendRequestArgs.setDynamicValue(_candidatePairKey, pair);
    ((ICEUdpCandidate)pair.getLocalCandidate()).getMessageBroker().sendRequest(sendRequestArgs);
  }

  /**
   * After the permission succeeds, the check starts at attempt 0, exactly as for a non-relayed
   * pair.
   */
  final void createPermissionSuccess(ICECreatePermissionSuccessArgs args) {
    ICECandidatePair candidatePair = (ICECandidatePair)args.getDynamicValue(_candidatePairKey);
    args.unsetDynamicValue(_candidatePairKey);
    checkCandidatePair(candidatePair, 0);
  }

  /**
   * Without a permission no binding request is sent; the pair goes straight to Failed.
   */
  final void createPermissionFailure(ICECreatePermissionFailureArgs args) {
    ICECandidatePair candidatePair = (ICECandidatePair)args.getDynamicValue(_candidatePairKey);
    args.unsetDynamicValue(_candidatePairKey);
    if (Log.getIsWarnEnabled()) {
      Log.warnFormat("Check failed from {0} to {1} for {2} stream - could not create permission. {3}", new String[] {
        candidatePair.getLocalCandidate().toString(),
        candidatePair.getRemoteCandidate().toString(),
        candidatePair.getLocalCandidate().getSdpMediaType(),
        args.getException().getMessage() }
      );
    }
    candidatePair.setState(ICECandidatePairState.Failed);
  }

  /**
   * Cancelling here lets a stopped thread drop requests that were built before stop was called.
   */
  final void sendRequestBeforeSend(ICESendRequestBeforeSendArgs args) {
    if (!_running) {
      // Abort sending this message.
      args.unsetDynamicValue(_candidatePairKey);
      args.setCancel(true);
    }
  }

  /**
   * Only STUN errors with the listed codes are retried; every other exception, or any other code,
   * marks the pair Failed.
   */
  final void sendRequestFailure(ICESendRequestFailureArgs args) {
    ICECandidatePair candidatePair = (ICECandidatePair)args.getDynamicValue(_candidatePairKey);
    args.unsetDynamicValue(_candidatePairKey);

    if (args.getException() instanceof STUNException) {
      int errorCode;
      if (args.getException() instanceof STUNUnknownErrorCodeException) {
        errorCode = ((STUNUnknownErrorCodeException)args.getException()).getErrorCode();
      }
      else {
        // Known STUN exceptions map their class to a code; unknown codes come from the exception
        // itself.
        errorCode = STUNException.getCode(args.getException().getClass());
      }

      // For example, a 401 on attempt 0 sends a fresh request with attempt 1 and returns before
      // the pair is marked Failed.
      if (errorCode == 401 || // Unauthorized
          errorCode == 430 || // Stale Credentials
          errorCode == 431 || // Integrity Check Failure
          errorCode == 432 || // Missing Username
          errorCode == 500) { // Server Error
        Log.debugFormat("Retrying check from {0} to {1} for {2} stream. {3}", new String[] {
          candidatePair.getLocalCandidate().toString(),
          candidatePair.getRemoteCandidate().toString(),
          candidatePair.getLocalCandidate().getSdpMediaType(),
          args.getException().getMessage()
        });

        checkCandidatePair(candidatePair, args.getAttempt() + 1);
        return;
      }
    }

    candidatePair.setState(ICECandidatePairState.Failed);
  }

  /**
   * A response counts only if it comes from the remote candidate's address, has message integrity
   * that verifies, and has an XOR-mapped address; failing any of these marks the pair Failed.
   */
  final void sendRequestSuccess(ICESendRequestSuccessArgs args) {
    ICECandidatePair candidatePair = (ICECandidatePair)args.getDynamicValue(_candidatePairKey);
    args.unsetDynamicValue(_candidatePairKey);

    // If packets were discarded, warn about it.
    if (args.getDiscardedPacketCount() > 0) {
      if (Log.getIsWarnEnabled()) {
        Log.warnFormat("{0} packets discarded from {1} to {2} for {3} stream.", new String[] {
          IntegerExtensions.toString(args.getDiscardedPacketCount()),
          candidatePair.getRemoteCandidate().toString(),
          candidatePair.getLocalCandidate().toString(),
          candidatePair.getLocalCandidate().getSdpMediaType() }
        );
      }
    }

    // IP addresses match if both are the same reference, including both null, or are equal by
    // equals; the port must also match.
    if ((args.getRemoteAddress().getIPAddress() == candidatePair.getRemoteCandidate().getIPAddress() || (args.getRemoteAddress().getIPAddress() != null && args.getRemoteAddress().getIPAddress().equals(candidatePair.getRemoteCandidate().getIPAddress()))) &&
        args.getRemoteAddress().getPort() == candidatePair.getRemoteCandidate().getPort()) {
      STUNMessageIntegrityAttribute messageIntegrity = args.getResponse().getMessageIntegrity();
      if (messageIntegrity == null) {
        if (Log.getIsDebugEnabled()) {
          Log.debugFormat("Check discarded from {0} to {1} for {2} stream. Message integrity not found.", new String[] {
            candidatePair.getLocalCandidate().toString(),
            candidatePair.getRemoteCandidate().toString(),
            candidatePair.getLocalCandidate().getSdpMediaType()
          });
        }
        candidatePair.setState(ICECandidatePairState.Failed);
      }
      else if (!messageIntegrity.isValid(STUN.createShortTermKey(candidatePair.getLocalCandidate().getPeerPassword()))) {
        if (Log.getIsDebugEnabled()) {
          Log.debugFormat("Check discarded from {0} to {1} for {2} stream. Message integrity check failed.", new String[] {
            candidatePair.getLocalCandidate().toString(),
            candidatePair.getRemoteCandidate().toString(),
            candidatePair.getLocalCandidate().getSdpMediaType()
          });
        }
        candidatePair.setState(ICECandidatePairState.Failed);
      }
      else {
        // Check the reflexive address.
        STUNXorMappedAddressAttribute xorMappedAddress = args.getResponse().getXorMappedAddress();
        if (xorMappedAddress == null) {
          if (Log.getIsDebugEnabled()) {
            Log.debugFormat("Check discarded from {0} to {1} for {2} stream. XOR-mapped address not found.", new String[] {
              candidatePair.getLocalCandidate().toString(),
              candidatePair.getRemoteCandidate().toString(),
              candidatePair.getLocalCandidate().getSdpMediaType()
            });
          }
          candidatePair.setState(ICECandidatePairState.Failed);
        }
        else {
          // Find a matching local candidate. If none exists, create a new peer-reflexive one.
          ICECandidate learnedCandidate = (ICECandidate)candidatePair.getLocalCandidate().getFindMatchingLocalCandidate().invoke(xorMappedAddress.getIPAddress(), xorMappedAddress.getPort());
          if (learnedCandidate == null) {
            ICEUdpCandidate udpCandidate = (ICEUdpCandidate)candidatePair.getLocalCandidate();
            ICEUdpPeerReflexiveCandidate peerReflexive = new ICEUdpPeerReflexiveCandidate(xorMappedAddress.getIPAddress(), xorMappedAddress.getPort(), udpCandidate.getComponentId(), udpCandidate.getSdpMediaType(), udpCandidate.getMediaStreamIndex(), udpCandidate);
            // The new candidate takes its priority from the PRIORITY attribute of the request that
            // was sent.
            peerReflexive.setPriority(args.getRequest().getPriority().getPriority());
            candidatePair.getLocalCandidate().raiseLearnedCandidate(peerReflexive);
            if (Log.getIsDebugEnabled()) {
              Log.debugFormat("Learned new local peer reflexive candidate {0} for {1} stream.", new String[] {
                peerReflexive.toString(),
                candidatePair.getLocalCandidate().getSdpMediaType() }
              );
            }
            learnedCandidate = peerReflexive;
          }

          // Select the matching candidate pair, or create a new peer-reflexive
          // pair.
          ICECandidatePair validPair = new ICECandidatePair(learnedCandidate, candidatePair.getRemoteCandidate());
          // An existing matching pair is reused if found; otherwise the new pair gets a priority
          // computed for this agent's role.
          ICECandidatePair localPair = (ICECandidatePair)candidatePair.getLocalCandidate().getFindMatchingCandidatePair().invoke(validPair);
          if (localPair != null) {
            validPair = localPair;
          }
          else {
            validPair.assignPriority(_role);
          }
          validPair.setValid(true);
          // The valid-pair listener is notified before the check pair records its valid pair and
          // becomes Succeeded.
          candidatePair.getLocalCandidate().getOnValidPairFound().invoke(validPair);

          // Assign the valid pair to the candidate check pair.
          candidatePair.setValidPair(validPair);

          // Set the check state to Succeeded.
          candidatePair.setState(ICECandidatePairState.Succeeded);

          // In the case of a controlling ICE agent, if this check included a USE-CANDIDATE attribute, set the nominated state.
          if (_role != null && _role.equals(ICEAgentRole.Controlling) && args.getRequest().getUseCandidate() != null) {
            // Controlling agent: nominates only when the request it sent carried USE-CANDIDATE.
            validPair.setNominated(true);
            validPair.getLocalCandidate().getOnNominatedPairFound().invoke();
            _concludeProcessing.invoke();
          }
          // In the case of a controlled ICE agent, if we already received a USE-CANDIDATE attribute, set the nominated state.
          else if (_role != null && _role.equals(ICEAgentRole.Controlled) && candidatePair.getUseCandidateReceived()) {
            // Controlled agent: nominates when a USE-CANDIDATE was already received for this check
            // pair.
            validPair.setNominated(true);
            validPair.getLocalCandidate().getOnNominatedPairFound().invoke();
            _concludeProcessing.invoke();
          }
        }
      }
    }
    else {
      // A response from any other address or port fails the check.
      candidatePair.setState(ICECandidatePairState.Failed);
    }
  }
}
