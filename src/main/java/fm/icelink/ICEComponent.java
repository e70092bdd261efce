package fm.icelink;

import fm.Action3;
import fm.ArrayExtensions;
import fm.ArrayListExtensions;
import fm.BitAssistant;
import fm.ByteInputStream;
import fm.CallbackState;
import fm.DateExtensions;
import fm.DoubleAction;
import fm.DoubleFunction;
import fm.EmptyAction;
import fm.Function3;
import fm.IntegerExtensions;
import fm.LockedRandomizer;
import fm.Log;
import fm.LongExtensions;
import fm.ManagedThread;
import fm.NetworkBuffer;
import fm.SingleAction;
import fm.SingleFunction;
import fm.StringExtensions;

import java.util.ArrayList;

class ICEComponent
{
	////////////////////////////////////////////////////////////////
	/// Private Fields
	////////////////////////////////////////////////////////////////
	
	private boolean __disableKeepAliveThread;
	
	private boolean _suppressPrivateCandidates;
	
	private boolean _suppressPublicCandidates;
	
	private boolean _suppressRelayCandidates;
	
	private Object _candidatesLock;
	
	private ArrayList<ICEUdpHostCandidate> __hostCandidates;
	private ArrayList<ICEUdpHostCandidate> __suppressedHostCandidates = new ArrayList<ICEUdpHostCandidate>();
	
	private ArrayList<ICEUdpPeerReflexiveCandidate> __peerReflexiveCandidates;
	
	private ArrayList<ICEUdpRelayedCandidate> __relayedCandidates;
	
	private ArrayList<ICEUdpServerReflexiveCandidate> __serverReflexiveCandidates;
	
	private int _id;
	
	private boolean __closing;
	
	private Object _remoteCandidatesLock;
	
	private ArrayList<ICEUdpHostCandidate> __remoteHostCandidates;
	
	private ArrayList<ICEUdpPeerReflexiveCandidate> __remotePeerReflexiveCandidates;
	
	private ArrayList<ICEUdpRelayedCandidate> __remoteRelayedCandidates;
	
	private ArrayList<ICEUdpServerReflexiveCandidate> __remoteServerReflexiveCandidates;
	
	private String _sdpMediaType;
	
	private StreamProtocol _protocol;
	
	private boolean _activeCandidateLocked;
	
	private Object _activeCandidateLock;
	
	private ICECandidatePair __activeCandidatePair;
	
	private long _lastReceivedTicks;
	
	private long _maxTickDifference;
	
	private boolean _checkingForLiveness;
	
	private int _closeRemaining;
	
	private Object _closeLock;
	
	private boolean _useDtls;
	
	private ICEDtlsHandshakeState __dtlsState;
	
	private ICESctpInitializationState __sctpState;
	
	private Object __dtlsStateLock;
	
	private Object __sctpStateLock;
	
	private Certificate __localCertificate;
	
	private ManagedThread __dtlsThread;
	
	private boolean __dtlsIsServer;
	
	private boolean __sctpIsServer;
	
	DTLSClient __dtlsClient;
	
	DTLSServer __dtlsServer;
	
	private EncryptionMode[] __encryptionModes;
	
	private boolean _nextMessageDTLSFinished;
	
	private byte[] _lastDTLSCCS;
	
	private byte[] _lastDTLSFlight;
	
	private int _sctpPort;
	
	private String _sctpProtocol;
	
	private long _sctpMaxMessageSize;
	
	private int _sctpChannelCount;
	
	private ICECheckList _checkList;
	
	private ICEValidList _validList;
	
	private int _mediaStreamIndex;
	
	private ICEAgentRole __role;
	
	private String __username;
	
	private String __password;
	
	private String __peerUsername;
	
	private String __peerPassword;
	
	private long __tieBreaker;
	
	public long getSynchronizationSource()
	{
		return _synchronizationSource;
	}
	
	private void setSynchronizationSource(long value)
	{
		_synchronizationSource = value;
	}
	
	private long _synchronizationSource;
	
	/**
	 * Adds a local candidate and pairs it with the remote candidates of the
	 * same address type.
	 */
	public boolean addCandidate(ICECandidate candidate, ICEAgentRole role)
	{
		synchronized (_candidatesLock)
		{
			// A local candidate is stored only if its kind is not suppressed. Peer-reflexive
			// candidates are never suppressed. A suppressed or unknown candidate returns false; only
			// a suppressed host candidate is kept aside with callbacks and properties, because its
			// socket still carries the requests and data of the candidates found through it.
			if (!getSuppressPrivateCandidates() && candidate instanceof ICEUdpHostCandidate)
			{
				__hostCandidates.add((ICEUdpHostCandidate)candidate);
				processCandidateAdded(candidate);
			}
			else if (!getSuppressPublicCandidates() && candidate instanceof ICEUdpServerReflexiveCandidate)
			{
				__serverReflexiveCandidates.add((ICEUdpServerReflexiveCandidate)candidate);
				processCandidateAdded(candidate);
			}
			else if (candidate instanceof ICEUdpPeerReflexiveCandidate)
			{
				__peerReflexiveCandidates.add((ICEUdpPeerReflexiveCandidate)candidate);
				processCandidateAdded(candidate);
			}
			else if (!getSuppressRelayCandidates() && candidate instanceof ICEUdpRelayedCandidate)
			{
				__relayedCandidates.add((ICEUdpRelayedCandidate)candidate);
				processCandidateAdded(candidate);
			}
			else
			{
				if (candidate instanceof ICEUdpHostCandidate)
				{
					__suppressedHostCandidates.add((ICEUdpHostCandidate)candidate);
					processCandidateAdded(candidate);
				}
				return false;
			}
		}
		
		// Peer-reflexive candidates are learned from checks already in progress, so they are not
		// paired again here.
		if (candidate instanceof ICEUdpPeerReflexiveCandidate == false)
		{
			for (ICECandidate remoteCandidate : getRemoteCandidates())
			{
				// A pair is formed only between candidates of the same address type. Two
				// candidates whose type is null also count as a match. Pairing runs outside the
				// candidate lock and uses a snapshot of the remote list.
				AddressType addressType = LocalNetwork.getAddressType(candidate.getIPAddress());
				if ((addressType == null) ? (addressType == LocalNetwork.getAddressType(remoteCandidate.getIPAddress())) : addressType.equals(LocalNetwork.getAddressType(remoteCandidate.getIPAddress())))
				{
					ICECandidatePair candidatePair = new ICECandidatePair(candidate, remoteCandidate);
					// Each new pair gets its priority for the given role and enters the check list
					// as Waiting.
					candidatePair.assignPriority(role);
					candidatePair.setState(ICECandidatePairState.Waiting);
					
					getCheckList().addCandidatePair(candidatePair);
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Adds a remote candidate and pairs it with the local candidates of the
	 * same address type.
	 */
	public boolean addRemoteCandidate(ICECandidate candidate, ICEAgentRole role)
	{
		synchronized (_remoteCandidatesLock)
		{
			// Remote candidates are never filtered by the suppression flags. A remote candidate of
			// an unknown kind returns false.
			if (candidate instanceof ICEUdpHostCandidate)
			{
				__remoteHostCandidates.add((ICEUdpHostCandidate)candidate);
			}
			else if (candidate instanceof ICEUdpServerReflexiveCandidate)
			{
				__remoteServerReflexiveCandidates.add((ICEUdpServerReflexiveCandidate)candidate);
			}
			else if (candidate instanceof ICEUdpPeerReflexiveCandidate)
			{
				__remotePeerReflexiveCandidates.add((ICEUdpPeerReflexiveCandidate)candidate);
			}
			else if (candidate instanceof ICEUdpRelayedCandidate)
			{
				__remoteRelayedCandidates.add((ICEUdpRelayedCandidate)candidate);
			}
			else
			{
				return false;
			}
		}
		
		if (candidate instanceof ICEUdpPeerReflexiveCandidate == false)
		{
			for (ICECandidate localCandidate : getCandidates())
			{
				AddressType addressType = LocalNetwork.getAddressType(localCandidate.getIPAddress());
				if ((addressType == null) ? (addressType == LocalNetwork.getAddressType(candidate.getIPAddress())) : addressType.equals(LocalNetwork.getAddressType(candidate.getIPAddress())))
				{
					ICECandidatePair candidatePair = new ICECandidatePair(localCandidate, candidate);
					candidatePair.assignPriority(role);
					candidatePair.setState(ICECandidatePairState.Waiting);
					
					getCheckList().addCandidatePair(candidatePair);
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Verifies whether data was sent or received on the specified component.
	 */
	private boolean checkForLiveness()
	{
		try
		{
			// This flag stops a nested check from running while another check is in progress; the
			// finally block clears it on every return path.
			if (_checkingForLiveness)
			{
				return true;
			}
			
			_checkingForLiveness = true;
			
			// Before a pair is locked there is no active path to judge, so every send is allowed.
			if (!_activeCandidateLocked)
			{
				return true;
			}
			
			// Ticks are measured from the last received STUN, DTLS, RTP or SCTP data, or from the
			// moment the active pair was locked.
			long tickDifference = DateExtensions.getTicks(DateExtensions.getUtcNow()) - _lastReceivedTicks;
			if (tickDifference <= _maxTickDifference)
			{
				return true;
			}
			
			if (Log.getIsDebugEnabled())
			{
				// Dividing ticks by 10000 converts them to milliseconds; for example, 160,000,000
				// ticks are logged as 16000 ms.
				Log.debug(StringExtensions.format("Dead stream detected. {0}ms elapsed since last received packet.", LongExtensions.toString((tickDifference / 10000L))));
			}
			
			// The dead-component callback runs at most once per check, and the check returns false
			// so the caller's send reports failure.
			getOnDeadComponent().invoke();
			
			return false;
		}
		finally
		{
			_checkingForLiveness = false;
		}
	}
	
	/**
	 * Closes the component.
	 */
	public void close(final String reason, CallbackState callbackState)
	{
		// Closing is set first so the flag reaches every local candidate before the DTLS, SCTP and
		// keep-alive shutdown begins.
		setClosing(true);
		
		if (__dtlsClient != null)
		{
			try
			{
				__dtlsClient.close();
			}
			catch (Exception ex)
			{
				Log.warn("Could not close DTLS client.", ex);
			}
			__dtlsClient = null;
		}
		
		if (__dtlsServer != null)
		{
			try
			{
				__dtlsServer.close();
			}
			catch (Exception ex)
			{
				Log.warn("Could not close DTLS server.", ex);
			}
			__dtlsServer = null;
		}
		
		if (__sctpManager != null)
		{
			try
			{
				__sctpManager.close();
			}
			catch (Exception ex)
			{
				Log.warn("Could not close SCTP association.", ex);
			}
			__sctpManager = null;
		}
		
		ICECandidatePair[] nominatedCandidatePairs = getNominatedCandidatePairs();
		// Every nominated pair stops its keep-alive asynchronously. Host sockets are closed only
		// after the last of them reports back, and at once if there are none.
		_closeRemaining = ArrayExtensions.getLength(nominatedCandidatePairs);
		
		if (_closeRemaining > 0)
		{
			for (ICECandidatePair candidatePair : nominatedCandidatePairs)
			{
				candidatePair.stopKeepAlive(new CallbackState(
					new SingleAction()
					{
						public void invoke(Object state)
						{
							try
							{
								closeStopKeepAliveComplete(state);
							}
							catch (Exception __ex__catch)
							{
								// suppress
							}
						}
					}, callbackState
				));
			}
		}
		else
		{
			closeHostCandidates(callbackState);
		}
	}
	
	private void closeHostCandidates(CallbackState callbackState)
	{
		// Each host candidate uses either a real socket or a virtual one. A failure to close one
		// socket does not stop the rest from being closed.
		for (ICEUdpHostCandidate hostCandidate : getHostCandidates())
		{
			try
			{
				if (hostCandidate.getSocket() != null)
				{
					hostCandidate.getSocket().close();
				}
				else
				{
					hostCandidate.getVirtualSocket().close();
				}
			}
			catch (Exception ex)
			{
				// ignore
			}
		}
		
		// The caller's callback runs only after all host sockets have been handled.
		if (callbackState != null)
		{
			callbackState.execute();
		}
	}
	
	final void closeStopKeepAliveComplete(Object callbackState)
	{
		synchronized (_closeLock)
		{
			// The count is decremented under _closeLock so that exactly one completion, the one
			// that brings it to zero, closes the host candidates.
			_closeRemaining--;
			if (_closeRemaining > 0)
			{
				return;
			}
		}
		
		closeHostCandidates((CallbackState)callbackState);
	}
	
	/**
	 * Executes DTLS key exchange for the component.
	 */
	final void doDtls(ManagedThread thread)
	{
		thread.loopBegin();
		
		try
		{
			// This builds one SRTP protection profile per configured encryption mode, in the same
			// order. An unknown mode maps to 0.
			int[] profiles = new int[ArrayExtensions.getLength(__encryptionModes)];
			for (int i = 0; i < ArrayExtensions.getLength(__encryptionModes); i++)
			{
				profiles[i] = ICEComponent.getSrtpProtectionProfile(__encryptionModes[i]);
			}
			
			if (__dtlsIsServer)
			{
				__dtlsServer = new DTLSServer(__localCertificate, getDtlsRemoteFingerprintAlgorithm(), getDtlsRemoteFingerprint());
				__dtlsServer.setSupportedSrtpProtectionProfiles(profiles);
			}
			else
			{
				__dtlsClient = new DTLSClient(__localCertificate, getDtlsRemoteFingerprintAlgorithm(), getDtlsRemoteFingerprint());
				__dtlsClient.setSupportedSrtpProtectionProfiles(profiles);
			}
			
			Log.debug("Starting DTLS key exchange.");
			
			int selectedSrtpProtectionProfile;
			byte[] keyingMaterial;
			
			if (__dtlsIsServer)
			{
				Log.debug("Accepting DTLS client connection.");
				// The open call blocks this background thread until the handshake completes.
				// Outgoing handshake bytes are sent through sendDTLS so the server can keep a copy
				// for retransmission.
				if (!__dtlsServer.open(new SingleAction()
					{
						public void invoke(Object array)
						{
							try
							{
								sendDTLS((byte[])array);
							}
							catch (Exception __ex__catch)
							{
								// suppress
							}
						}
					}
				))
				{
					throw new Exception("Could not accept DTLS client connection.");
				}
				Log.debug("Accepted DTLS client connection.");
				
				selectedSrtpProtectionProfile = __dtlsServer.getSelectedSrtpProtectionProfile();
				keyingMaterial = __dtlsServer.getKeyingMaterial();
			}
			else
			{
				Log.debug("Connecting to DTLS server.");
				if (!__dtlsClient.open(new SingleAction()
					{
						public void invoke(Object array)
						{
							try
							{
								sendDTLS((byte[])array);
							}
							catch (Exception __ex__catch)
							{
								// suppress
							}
						}
					}
				))
				{
					throw new Exception("Could not connect to DTLS server.");
				}
				Log.debug("Connected to DTLS server.");
				
				selectedSrtpProtectionProfile = __dtlsClient.getSelectedSrtpProtectionProfile();
				keyingMaterial = __dtlsClient.getKeyingMaterial();
			}
			
			if (Log.getIsDebugEnabled())
			{
				Log.debug("Completed DTLS key exchange.");
			}
			
			EncryptionMode encryptionMode = ICEComponent.getEncryptionMode(selectedSrtpProtectionProfile);
			
			ByteInputStream inStream = new ByteInputStream(keyingMaterial);
			
			// The keying material follows the DTLS-SRTP layout: client key (16 bytes), server key
			// (16), client salt (14), server salt (14), 60 bytes in all. The names "local" and
			// "remote" are only correct for the client side at this point.
			byte[] localStreamKey = NetworkBuffer.readStream(16, inStream);
			
			byte[] remoteStreamKey = NetworkBuffer.readStream(16, inStream);
			byte[] localStreamIV = NetworkBuffer.readStream(14, inStream);
			byte[] remoteStreamIV = NetworkBuffer.readStream(14, inStream);
			
			// On the server side the first key and salt belong to the client, which is the remote
			// end here. Swapping them makes the local pair the one this side uses to protect what
			// it sends.
			if (__dtlsIsServer)
			{
				byte[] temp;
				
				temp = remoteStreamKey;
				remoteStreamKey = localStreamKey;
				localStreamKey = temp;
				
				temp = remoteStreamIV;
				remoteStreamIV = localStreamIV;
				localStreamIV = temp;
			}
			
			getOnDTLSEncryptionMode().invoke(encryptionMode);
			setEncryptor(new Encryptor(
				getProtocol(),
				encryptionMode,
				localStreamKey,
				localStreamIV,
				remoteStreamKey,
				remoteStreamIV)
			);
			
			// The handshake state is marked Finished only after the encryptor is set. From then
			// on, processData sends non-DTLS SCTP data to decryption.
			synchronized (__dtlsStateLock)
			{
				__dtlsState = ICEDtlsHandshakeState.Finished;
			}
			
			// Initialize SCTP if appropriate.
			if ((getProtocol() == null) ? (getProtocol() == StreamProtocol.Sctp) : getProtocol().equals(StreamProtocol.Sctp))
			{
				// The SCTP state moves from Inactive to Running under its lock, so SCTP is started
				// at most once. Any other state ends the thread without raising the DTLS-finished
				// callback.
				synchronized (__sctpStateLock)
				{
					if ((__sctpState == null) ? (__sctpState == ICESctpInitializationState.Inactive) : __sctpState.equals(ICESctpInitializationState.Inactive))
					{
						__sctpState = ICESctpInitializationState.Running;
					}
					else
					{
						return;
					}
				}
				
				__sctpManager = new ICESctpManager(this, getSctpChannelCount(), getSctpChannelCount(), 100L, new EmptyAction()
					{
						public void invoke()
						{
							try
							{
								sctpInitializationSuccess();
							}
							catch (Exception __ex__catch)
							{
								// suppress
							}
						}
					}, new EmptyAction()
					{
						public void invoke()
						{
							try
							{
								sctpInitializationFailure();
							}
							catch (Exception __ex__catch)
							{
								// suppress
							}
						}
					});
				
				__sctpManager.setOnSCTPMessage(new DoubleAction()
					{
						public void invoke(Object message, Object streamId)
						{
							try
							{
								processSCTPMessage((SCTPMessage)message, (Integer)streamId);
							}
							catch (Exception __ex__catch)
							{
								// suppress
							}
						}
					}
				);
				__sctpManager.open();
				
				// The SCTP roles follow the DTLS roles: the DTLS client starts the SCTP
				// association, and the server waits for it.
				__sctpIsServer = __dtlsIsServer;
				
				if (!__sctpIsServer)
				{
					__sctpManager.initiate();
				}
			}
		}
		catch (Exception ex)
		{
			if (!getCompleted())
			{
				Log.error("DTLS key exchange failed.", ex);
			}
			
			// Even if DTLS fails, don't leave us waiting for SCTP to initialize.
			synchronized (__dtlsStateLock)
			{
				__dtlsState = ICEDtlsHandshakeState.Failed;
				__sctpState = ICESctpInitializationState.Failed;
			}
		}
		
		// This callback runs after both success and failure. It is not reached only when SCTP
		// initialization had already started.
		getOnDTLSFinished().invoke();
		
		thread.loopEnd();
	}
	
	private static EncryptionMode getEncryptionMode(int srtpProcitionProfile)
	{
		// Any profile that is not listed, including 0, maps to EncryptionMode.Null.
		if (srtpProcitionProfile == SRTPProtectionProfile.getSRTP_AES128_CM_HMAC_SHA1_80())
		{
			return EncryptionMode.Default;
		}
		else if (srtpProcitionProfile == SRTPProtectionProfile.getSRTP_AES128_CM_HMAC_SHA1_32())
		{
			return EncryptionMode.Aes128Weak;
		}
		else if (srtpProcitionProfile == SRTPProtectionProfile.getSRTP_NULL_HMAC_SHA1_80())
		{
			return EncryptionMode.NullStrong;
		}
		else if (srtpProcitionProfile == SRTPProtectionProfile.getSRTP_NULL_HMAC_SHA1_32())
		{
			return EncryptionMode.NullWeak;
		}
		else
		{
			return EncryptionMode.Null;
		}
	}
	
	private static int getSrtpProtectionProfile(EncryptionMode encryptionMode)
	{
		// This is the reverse of getEncryptionMode. A null or unlisted mode returns 0.
		if ((encryptionMode == null) ? (encryptionMode == EncryptionMode.Default) : encryptionMode.equals(EncryptionMode.Default))
		{
			return SRTPProtectionProfile.getSRTP_AES128_CM_HMAC_SHA1_80();
		}
		else if ((encryptionMode == null) ? (encryptionMode == EncryptionMode.Aes128Weak) : encryptionMode.equals(EncryptionMode.Aes128Weak))
		{
			return SRTPProtectionProfile.getSRTP_AES128_CM_HMAC_SHA1_32();
		}
		else if ((encryptionMode == null) ? (encryptionMode == EncryptionMode.NullStrong) : encryptionMode.equals(EncryptionMode.NullStrong))
		{
			return SRTPProtectionProfile.getSRTP_NULL_HMAC_SHA1_80();
		}
		else if ((encryptionMode == null) ? (encryptionMode == EncryptionMode.NullWeak) : encryptionMode.equals(EncryptionMode.NullWeak))
		{
			return SRTPProtectionProfile.getSRTP_NULL_HMAC_SHA1_32();
		}
		else
		{
			return 0;
		}
	}
	
	/**
	 * Finds a candidate pair that matches the supplied candidate pair.
	 */
	final ICECandidatePair findMatchingCandidatePair(ICECandidatePair candidatePairIn)
	{
		for (ICECandidatePair candidatePairOut : getCheckList().getCandidatePairs())
		{
			if (candidatePairIn.equals(candidatePairOut))
			{
				return candidatePairOut;
			}
		}
		
		return null;
	}
	
	/**
	 * Returns a local candidate that matches the supplied remote candidate.
	 */
	final ICECandidate findMatchingLocalCandidate(String remoteCandidateAddress, int remoteCandidatePort)
	{
		return getCheckList().findMatchingLocalCandidate(remoteCandidateAddress, remoteCandidatePort);
	}
	
	/**
	 * The active candidate pair. The active candidate pair is used to send
	 * non-STUN data on the component.
	 */
	public ICECandidatePair getActiveCandidatePair()
	{
		// This uses double-checked locking. Until a pair is locked, the best nominated pair is
		// recomputed on every call and may change or be null. Once it is locked, the cached pair
		// is always returned without taking the lock.
		if (!_activeCandidateLocked)
		{
			synchronized (_activeCandidateLock)
			{
				if (!_activeCandidateLocked)
				{
					return selectActiveCandidatePair();
				}
			}
		}
		
		return __activeCandidatePair;
	}
	
	/**
	 * The local candidates for this data stream.
	 */
	public ICECandidate[] getCandidates()
	{
		// The order is host, server-reflexive, relayed, then peer-reflexive. The returned array is
		// a snapshot taken under the lock.
		ArrayList<ICECandidate> candidates = new ArrayList<ICECandidate>();
		
		synchronized (_candidatesLock)
		{
			for (ICEUdpHostCandidate hostCandidate : __hostCandidates)
			{
				candidates.add(hostCandidate);
			}
			
			for (ICEUdpServerReflexiveCandidate serverReflexiveCandidate : __serverReflexiveCandidates)
			{
				candidates.add(serverReflexiveCandidate);
			}
			
			for (ICEUdpRelayedCandidate relayedCandidate : __relayedCandidates)
			{
				candidates.add(relayedCandidate);
			}
			
			for (ICEUdpPeerReflexiveCandidate peerReflexiveCandidate : __peerReflexiveCandidates)
			{
				candidates.add(peerReflexiveCandidate);
			}
		}
		
		return candidates.toArray(new ICECandidate[0]);
	}
	
	/**
	 * Candidate pairs related to the stream.
	 */
	public ICECheckList getCheckList()
	{
		return _checkList;
	}
	
	/**
	 * Whether the agent is in the process of closing.
	 */
	public boolean getClosing()
	{
		return __closing;
	}
	
	/**
	 * Whether the agent has finished gathering candidates, conducting
	 * connectivity checks, and negotiating DTLS handshaking.
	 */
	public boolean getCompleted()
	{
		return __completed;
	}
	
	private boolean __completed;
	
	/**
	 * Whether to disable the keep-alive thread.
	 */
	boolean getDisableKeepAliveThread()
	{
		return __disableKeepAliveThread;
	}
	
	/**
	 * The DTLS local fingerprint.
	 */
	String getDtlsLocalFingerprint()
	{
		return _dtlsLocalFingerprint;
	}
	
	/**
	 * Sets the DTLS local fingerprint.
	 */
	void setDtlsLocalFingerprint(String value)
	{
		_dtlsLocalFingerprint = value;
	}
	
	private String _dtlsLocalFingerprint;
	
	/**
	 * The DTLS local fingerprint algorithm.
	 */
	String getDtlsLocalFingerprintAlgorithm()
	{
		return _dtlsLocalFingerprintAlgorithm;
	}
	
	/**
	 * Sets the DTLS local fingerprint algorithm.
	 */
	void setDtlsLocalFingerprintAlgorithm(String value)
	{
		_dtlsLocalFingerprintAlgorithm = value;
	}
	
	private String _dtlsLocalFingerprintAlgorithm;
	
	/**
	 * The DTLS remote fingerprint.
	 */
	String getDtlsRemoteFingerprint()
	{
		return _dtlsRemoteFingerprint;
	}
	
	/**
	 * Sets the DTLS remote fingerprint.
	 */
	void setDtlsRemoteFingerprint(String value)
	{
		_dtlsRemoteFingerprint = value;
	}
	
	private String _dtlsRemoteFingerprint;
	
	/**
	 * The DTLS remote fingerprint algorithm.
	 */
	String getDtlsRemoteFingerprintAlgorithm()
	{
		return _dtlsRemoteFingerprintAlgorithm;
	}
	
	/**
	 * Sets the DTLS remote fingerprint algorithm.
	 */
	void setDtlsRemoteFingerprintAlgorithm(String value)
	{
		_dtlsRemoteFingerprintAlgorithm = value;
	}
	
	private String _dtlsRemoteFingerprintAlgorithm;
	
	/**
	 * The DTLS handshaking state.
	 */
	public ICEDtlsHandshakeState getDtlsState()
	{
		return __dtlsState;
	}
	
	/**
	 * The media encryption encryptor used by the component.
	 */
	public Encryptor getEncryptor()
	{
		return _encryptor;
	}
	
	/**
	 * Sets the media encryption encryptor used by the component.
	 */
	public void setEncryptor(Encryptor value)
	{
		_encryptor = value;
	}
	
	private Encryptor _encryptor;
	
	/**
	 * Whether the component has at least one nominated pair.
	 */
	public boolean getHasNominated()
	{
		boolean hasNominated = false;
		for (ICECandidatePair candidatePair : getValidList().getCandidatePairs())
		{
			if (candidatePair.getNominated())
			{
				hasNominated = true;
				break;
			}
		}
		
		return hasNominated;
	}
	
	/**
	 * Whether the component has at least one valid pair.
	 */
	public boolean getHasValid()
	{
		return ArrayExtensions.getLength(getValidList().getCandidatePairs()) > 0;
	}
	
	/**
	 * The IP addresses on the network interfaces for this data stream, suppressed ones included.
	 */
	public ICEUdpHostCandidate[] getHostCandidates()
	{
		synchronized (_candidatesLock)
		{
			ArrayList<ICEUdpHostCandidate> hostCandidates = new ArrayList<ICEUdpHostCandidate>(__hostCandidates);
			hostCandidates.addAll(__suppressedHostCandidates);
			return hostCandidates.toArray(new ICEUdpHostCandidate[0]);
		}
	}
	
	/**
	 * The host candidates associated with remote agent.
	 */
	public ICEUdpHostCandidate[] getHostRemoteCandidates()
	{
		synchronized (_remoteCandidatesLock)
		{
			return __remoteHostCandidates.toArray(new ICEUdpHostCandidate[0]);
		}
	}
	
	/**
	 * An identifier assigned to the data transport component as a unique value
	 * within the containing data transport session. Often, only one data
	 * transport component exists.
	 */
	public int getId()
	{
		return _id;
	}
	
	private void setId(int value)
	{
		_id = value;
	}
	
	/**
	 * Index of the component's media stream.
	 */
	int getMediaStreamIndex()
	{
		return _mediaStreamIndex;
	}
	
	/**
	 * Sets the index of the component's media stream.
	 */
	void setMediaStreamIndex(int value)
	{
		_mediaStreamIndex = value;
	}
	
	/**
	 * Nominated candidate pairs associated with the component.
	 */
	public ICECandidatePair[] getNominatedCandidatePairs()
	{
		ArrayList<ICECandidatePair> candidatePairs = new ArrayList<ICECandidatePair>();
		
		for (ICECandidatePair candidatePair : getValidList().getCandidatePairs())
		{
			if (candidatePair.getNominated())
			{
				candidatePairs.add(candidatePair);
			}
		}
		
		return candidatePairs.toArray(new ICECandidatePair[0]);
	}
	
	/**
	 * Occurs when the stream has not received data within a set interval.
	 */
	EmptyAction getOnDeadComponent()
	{
		return _onDeadComponent;
	}
	
	/**
	 * Sets the callback to execute on dead component.
	 */
	void setOnDeadComponent(EmptyAction value)
	{
		_onDeadComponent = value;
	}
	
	private EmptyAction _onDeadComponent;
	
	/**
	 * Occurs when DTLS key exchange has completed.
	 */
	SingleAction getOnDTLSEncryptionMode()
	{
		return _onDTLSEncryptionMode;
	}
	
	/**
	 * Sets the callback to execute on DTLS key exchange completion.
	 */
	void setOnDTLSEncryptionMode(SingleAction value)
	{
		_onDTLSEncryptionMode = value;
	}
	
	private SingleAction _onDTLSEncryptionMode;
	
	/**
	 * Occurs when DTLS key exchange has completed.
	 */
	EmptyAction getOnDTLSFinished()
	{
		return _onDTLSFinished;
	}
	
	/**
	 * Sets the callback to execute on DTLS key exchange completion.
	 */
	void setOnDTLSFinished(EmptyAction value)
	{
		_onDTLSFinished = value;
	}
	
	private EmptyAction _onDTLSFinished;
	
	/**
	 * Occurs when SCTP initialization has finished.
	 */
	EmptyAction getOnSCTPFinished()
	{
		return _onSCTPFinished;
	}
	
	/**
	 * Sets the callback to execute on SCTP initialization completion.
	 */
	void setOnSCTPFinished(EmptyAction value)
	{
		_onSCTPFinished = value;
	}
	
	private EmptyAction _onSCTPFinished;
	
	/**
	 * Occurs when an SCTP message has been received.
	 */
	DoubleAction getOnSCTPMessage()
	{
		return _onSCTPMessage;
	}
	
	/**
	 * Sets the callback to execute when an SCTP message is received.
	 */
	void setOnSCTPMessage(DoubleAction value)
	{
		_onSCTPMessage = value;
	}
	
	private DoubleAction _onSCTPMessage;
	
	/**
	 * Occurs when a relay fails to send data.
	 */
	EmptyAction getOnRelayFailure()
	{
		return _onRelayFailure;
	}
	
	/**
	 * Sets the callback to execute on relay failure.
	 */
	void setOnRelayFailure(EmptyAction value)
	{
		_onRelayFailure = value;
	}
	
	private EmptyAction _onRelayFailure;
	
	/**
	 * Occurs when data has been received.
	 */
	Action3 getOnRTCPPackets()
	{
		return _onRTCPPackets;
	}
	
	/**
	 * Sets the callback to execute on RTCP packets receipt.
	 */
	void setOnRTCPPackets(Action3 value)
	{
		_onRTCPPackets = value;
	}
	
	private Action3 _onRTCPPackets;
	
	/**
	 * Occurs when data has been received.
	 */
	Action3 getOnRTPPacket()
	{
		return _onRTPPacket;
	}
	
	/**
	 * Sets the callback to execute on RTP packet receipt.
	 */
	void setOnRTPPacket(Action3 value)
	{
		_onRTPPacket = value;
	}
	
	private Action3 _onRTPPacket;
	
	/**
	 * Occurs when data has been received.
	 */
	Action3 getOnSTUNMessage()
	{
		return _onSTUNMessage;
	}
	
	/**
	 * Sets the callback to execute on STUN message receipt.
	 */
	void setOnSTUNMessage(Action3 value)
	{
		_onSTUNMessage = value;
	}
	
	private Action3 _onSTUNMessage;
	
	/**
	 * The password associated with the stream.
	 */
	String getPassword()
	{
		return __password;
	}
	
	/**
	 * Sets the password associated with the stream.
	 */
	void setPassword(String value)
	{
		__password = value;
		updateCandidateProps();
	}
	
	/**
	 * The password associated with the remote agent's stream.
	 */
	String getPeerPassword()
	{
		return __peerPassword;
	}
	
	/**
	 * Sets the password associated with the remote agent's stream.
	 */
	void setPeerPassword(String value)
	{
		__peerPassword = value;
		updateCandidateProps();
	}
	
	/**
	 * The peer reflexive candidates for this data stream.
	 */
	public ICEUdpPeerReflexiveCandidate[] getPeerReflexiveCandidates()
	{
		synchronized (_candidatesLock)
		{
			return __peerReflexiveCandidates.toArray(new ICEUdpPeerReflexiveCandidate[0]);
		}
	}
	
	/**
	 * The peer reflexive candidates directly associated with the remote agent.
	 */
	public ICEUdpPeerReflexiveCandidate[] getPeerReflexiveRemoteCandidates()
	{
		synchronized (_remoteCandidatesLock)
		{
			return __remotePeerReflexiveCandidates.toArray(new ICEUdpPeerReflexiveCandidate[0]);
		}
	}
	
	/**
	 * The username associated with the remote agent's stream.
	 */
	String getPeerUsername()
	{
		return __peerUsername;
	}
	
	/**
	 * Sets the username associated with the remote agent's stream.
	 */
	void setPeerUsername(String value)
	{
		__peerUsername = value;
		updateCandidateProps();
	}
	
	/**
	 * The stream protocol associated with the component.
	 */
	StreamProtocol getProtocol()
	{
		return _protocol;
	}
	
	/**
	 * Sets the stream protocol associated with the component.
	 */
	void setProtocol(StreamProtocol value)
	{
		_protocol = value;
	}
	
	/**
	 * The relayed candidates for this data stream.
	 */
	public ICEUdpRelayedCandidate[] getRelayedCandidates()
	{
		synchronized (_candidatesLock)
		{
			return __relayedCandidates.toArray(new ICEUdpRelayedCandidate[0]);
		}
	}
	
	/**
	 * The relayed candidates directly associated with the remote agent.
	 */
	public ICEUdpRelayedCandidate[] getRelayedRemoteCandidates()
	{
		synchronized (_remoteCandidatesLock)
		{
			return __remoteRelayedCandidates.toArray(new ICEUdpRelayedCandidate[0]);
		}
	}
	
	/**
	 * The remote candidates for this data stream.
	 */
	public ICECandidate[] getRemoteCandidates()
	{
		// This uses the same order and snapshot rule as getCandidates, applied to the remote
		// lists.
		ArrayList<ICECandidate> candidates = new ArrayList<ICECandidate>();
		
		synchronized (_remoteCandidatesLock)
		{
			for (ICEUdpHostCandidate hostCandidate : __remoteHostCandidates)
			{
				candidates.add(hostCandidate);
			}
			
			for (ICEUdpServerReflexiveCandidate serverReflexiveCandidate : __remoteServerReflexiveCandidates)
			{
				candidates.add(serverReflexiveCandidate);
			}
			
			for (ICEUdpRelayedCandidate relayedCandidate : __remoteRelayedCandidates)
			{
				candidates.add(relayedCandidate);
			}
			
			for (ICEUdpPeerReflexiveCandidate peerReflexiveCandidate : __remotePeerReflexiveCandidates)
			{
				candidates.add(peerReflexiveCandidate);
			}
		}
		
		return candidates.toArray(new ICECandidate[0]);
	}
	
	/**
	 * The agent's role.
	 */
	ICEAgentRole getRole()
	{
		return __role;
	}
	
	/**
	 * Sets the agent's role.
	 */
	void setRole(ICEAgentRole value)
	{
		__role = value;
		updateCandidateProps();
	}
	
	/**
	 * The number of SCTP channels to expect.
	 */
	int getSctpChannelCount()
	{
		return _sctpChannelCount;
	}
	
	/**
	 * Sets the number of SCTP channels to expect.
	 */
	void setSctpChannelCount(int value)
	{
		_sctpChannelCount = value;
	}
	
	/**
	 * The maximum size of an SCTP message.
	 */
	long getSctpMaxMessageSize()
	{
		return _sctpMaxMessageSize;
	}
	
	/**
	 * Sets the maximum size of an SCTP message.
	 */
	void setSctpMaxMessageSize(long value)
	{
		_sctpMaxMessageSize = value;
	}
	
	/**
	 * The SCTP manager.
	 */
	ICESctpManager __sctpManager;
	
	/**
	 * The SCTP port.
	 */
	int getSctpPort()
	{
		return _sctpPort;
	}
	
	/**
	 * Sets the SCTP port.
	 */
	void setSctpPort(int value)
	{
		_sctpPort = value;
	}
	
	/**
	 * The SCTP protocol.
	 */
	String getSctpProtocol()
	{
		return _sctpProtocol;
	}
	
	/**
	 * Sets the SCTP protocol.
	 */
	void setSctpProtocol(String value)
	{
		_sctpProtocol = value;
	}
	
	/**
	 * The SCTP initialization state.
	 */
	public ICESctpInitializationState getSctpState()
	{
		return __sctpState;
	}
	
	/**
	 * The SDP media type associated with the component.
	 */
	String getSdpMediaType()
	{
		return _sdpMediaType;
	}
	
	/**
	 * Sets the SDP media type associated with the component.
	 */
	void setSdpMediaType(String value)
	{
		_sdpMediaType = value;
	}
	
	/**
	 * The server reflexive candidates for this data stream.
	 */
	public ICEUdpServerReflexiveCandidate[] getServerReflexiveCandidates()
	{
		synchronized (_candidatesLock)
		{
			return __serverReflexiveCandidates.toArray(new ICEUdpServerReflexiveCandidate[0]);
		}
	}
	
	/**
	 * The server reflexive candidates directly associated with the remote
	 * agent.
	 */
	public ICEUdpServerReflexiveCandidate[] getServerReflexiveRemoteCandidates()
	{
		synchronized (_remoteCandidatesLock)
		{
			return __remoteServerReflexiveCandidates.toArray(new ICEUdpServerReflexiveCandidate[0]);
		}
	}
	
	/**
	 * Whether to suppress private network candidates.
	 */
	boolean getSuppressPrivateCandidates()
	{
		return _suppressPrivateCandidates;
	}
	
	/**
	 * Sets whether to suppress private network candidates.
	 */
	void setSuppressPrivateCandidates(boolean value)
	{
		_suppressPrivateCandidates = value;
	}
	
	/**
	 * Whether to suppress public network candidates.
	 */
	boolean getSuppressPublicCandidates()
	{
		return _suppressPublicCandidates;
	}
	
	/**
	 * Sets whether to suppress public network candidates.
	 */
	void setSuppressPublicCandidates(boolean value)
	{
		_suppressPublicCandidates = value;
	}
	
	/**
	 * Whether to suppress TURN relay candidates.
	 */
	boolean getSuppressRelayCandidates()
	{
		return _suppressRelayCandidates;
	}
	
	/**
	 * Sets whether to suppress TURN relay candidates.
	 */
	void setSuppressRelayCandidates(boolean value)
	{
		_suppressRelayCandidates = value;
	}
	
	/**
	 * The tie-breaker value propagated to the local candidates.
	 */
	long getTieBreaker()
	{
		return __tieBreaker;
	}
	
	/**
	 * Sets the tie-breaker value propagated to the local candidates.
	 */
	void setTieBreaker(long value)
	{
		__tieBreaker = value;
		updateCandidateProps();
	}
	
	/**
	 * Whether to use DTLS for data packets.
	 */
	boolean getUseDtls()
	{
		return _useDtls;
	}
	
	/**
	 * Sets whether to use DTLS for data packets.
	 */
	void setUseDtls(boolean value)
	{
		_useDtls = value;
	}
	
	/**
	 * The username associated with the stream.
	 */
	String getUsername()
	{
		return __username;
	}
	
	/**
	 * Sets the username associated with the stream.
	 */
	void setUsername(String value)
	{
		__username = value;
		updateCandidateProps();
	}
	
	/**
	 * Pairs that have received data.
	 */
	public ICEValidList getValidList()
	{
		return _validList;
	}
	
	private void setValidList(ICEValidList value)
	{
		_validList = value;
	}
	
	/**
	 * Returns a component with the specified id.
	 */
	public ICEComponent(int id)
	{
		
		_candidatesLock = new Object();
		__hostCandidates = new ArrayList<ICEUdpHostCandidate>();
		__serverReflexiveCandidates = new ArrayList<ICEUdpServerReflexiveCandidate>();
		__peerReflexiveCandidates = new ArrayList<ICEUdpPeerReflexiveCandidate>();
		__relayedCandidates = new ArrayList<ICEUdpRelayedCandidate>();
		
		_remoteCandidatesLock = new Object();
		__remoteHostCandidates = new ArrayList<ICEUdpHostCandidate>();
		__remoteServerReflexiveCandidates = new ArrayList<ICEUdpServerReflexiveCandidate>();
		__remotePeerReflexiveCandidates = new ArrayList<ICEUdpPeerReflexiveCandidate>();
		__remoteRelayedCandidates = new ArrayList<ICEUdpRelayedCandidate>();
		
		_activeCandidateLocked = false;
		_activeCandidateLock = new Object();
		__activeCandidatePair = null;
		// The liveness limit is kept in ticks of 100 ns, so 15000 ms times 10000 ticks per ms
		// gives 150,000,000 ticks, or 15 seconds without received data before the component counts
		// as dead.
		_maxTickDifference = 15000L * 10000L;
		
		_checkingForLiveness = false;
		_closeRemaining = 0;
		_closeLock = new Object();
		
		__dtlsState = ICEDtlsHandshakeState.Inactive;
		__sctpState = ICESctpInitializationState.Inactive;
		__dtlsStateLock = new Object();
		__sctpStateLock = new Object();
		__dtlsThread = null;
		__dtlsIsServer = false;
		__sctpIsServer = false;
		__dtlsClient = null;
		__dtlsServer = null;
		
		setId(id);
		// Four random bytes are read as a network-order unsigned 32-bit value, so the
		// synchronization source is always between 0 and 4294967295.
		byte[] ssrcBytes = new byte[4];
		LockedRandomizer.nextBytes(ssrcBytes);
		setSynchronizationSource(BitAssistant.toLongFromIntegerNetwork(ssrcBytes, 0));
		setCheckList(new ICECheckList());
		setValidList(new ICEValidList());
	}
	
	/**
	 * Prepares the component for DTLS handshaking.
	 */
	public void initializeDtls(EncryptionRole encryptionRole, ICEAgentRole iceAgentRole, EncryptionMode[] encryptionModes, Certificate certificate)
	{
		// An encryption role other than Active or Passive leaves the current DTLS side unchanged.
		if ((encryptionRole == null) ? (encryptionRole == EncryptionRole.Active) : encryptionRole.equals(EncryptionRole.Active))
		{
			__dtlsIsServer = false;
		}
		else if ((encryptionRole == null) ? (encryptionRole == EncryptionRole.Passive) : encryptionRole.equals(EncryptionRole.Passive))
		{
			__dtlsIsServer = true;
		}
		__encryptionModes = encryptionModes;
		__localCertificate = certificate;
	}
	
	/**
	 * Locks a single candidate pair associated with the component.
	 */
	public void lockActiveCandidatePair()
	{
		synchronized (_activeCandidateLock)
		{
			__activeCandidatePair = selectActiveCandidatePair();
			
			// Setting the received time when the pair is locked gives the new path the full
			// 15-second window before liveness checks can declare it dead.
			_lastReceivedTicks = DateExtensions.getTicks(DateExtensions.getUtcNow()); // Consider lock time to be the last received time.
			_activeCandidateLocked = true;
		}
		
		Log.debugFormat("Locked active candidate pair {0} for {1} stream.", new String[] { __activeCandidatePair.toString(), getSdpMediaType() });
	}
	
	/**
	 * Attaches event callbacks to a local candidate.
	 */
	private void processCandidateAdded(ICECandidate candidate)
	{
		// Properties are set before callbacks so the candidate carries the current credentials and
		// role when its first event fires.
		updateCandidateProps(candidate);
		setCandidateCallbacks(candidate);
	}
	
	/**
	 * Processes received data.
	 */
	final void processData(byte[] data, ICECandidate localCandidate, TransportAddress remoteAddress)
	{
		if ((getProtocol() == null) ? (getProtocol() == StreamProtocol.Sctp) : getProtocol().equals(StreamProtocol.Sctp))
		{
			ICEDtlsHandshakeState dtlsState = getDtlsState();
			
			// Until the handshake has finished, every packet on an SCTP stream belongs to DTLS.
			// After that only packets that parse as DTLS go there, and the rest are SCTP carried
			// inside DTLS.
			if (!((dtlsState == null) ? (dtlsState == ICEDtlsHandshakeState.Finished) : dtlsState.equals(ICEDtlsHandshakeState.Finished)))
			{
				processDTLSData(data, localCandidate, remoteAddress);
			}
			else if (DTLSMessageParser.isDTLS(data))
			{
				processDTLSData(data, localCandidate, remoteAddress);
			}
			else
			{
				processSCTPData(data, localCandidate, remoteAddress);
			}
		}
		else if ((ArrayExtensions.getLength(data) > 0) && (data[0] >= 20) && (data[0] <= 63))
		{
			processDTLSData(data, localCandidate, remoteAddress);
		}
		else
		{
			// Default to RTP.
			processRTPData(data, localCandidate, remoteAddress);
		}
	}
	
	/**
	 * Processes received DTLS data.
	 */
	private void processDTLSData(byte[] data, ICECandidate localCandidate, TransportAddress remoteAddress)
	{
		try
		{
			receivedSomething();
			
			// A component acts as either a DTLS client or a DTLS server. Only server input is
			// split into single messages, so the CCS check can look at each one.
			if (__dtlsClient != null)
			{
				__dtlsClient.receive(data);
			}
			else if (__dtlsServer != null)
			{
				for (byte[] dataPart : (ArrayList<byte[]>)DTLSMessageParser.splitBytesIntoDTLSMessages(data))
				{
					// When the client sends a CCS again, it has not received the server's final
					// flight. The server resends the stored flight instead of passing the message
					// to its DTLS engine.
					if (DTLSMessageParser.getChangeCipherSpecData(dataPart) != null && _lastDTLSFlight != null)
					{
						// Resend last DTLS flight again if CCS was received.
						sendRaw(_lastDTLSFlight);
					}
					else
					{
						__dtlsServer.receive(dataPart);
					}
				}
			}
		}
		catch (Exception ex)
		{
			Log.warn(StringExtensions.format("Could not process DTLS packet from {0}.", remoteAddress.toString()), ex);
		}
	}
	
	/**
	 * Adds a learned candidate as a local candidate.
	 */
	final void processLearnedCandidate(ICECandidate learnedCandidate)
	{
		addCandidate(learnedCandidate, getRole());
	}
	
	/**
	 * Starts DTLS if enabled.
	 */
	final void processNominatedPairFound()
	{
		if (getUseDtls())
		{
			startDtls();
		}
	}
	
	/**
	 * Raises the relay failure callback if the active candidate pair failed to
	 * send data via relay.
	 */
	final void processRelayFailure(ICECandidatePair candidatePair)
	{
		// A relay failure is reported only when it concerns the pair that getActiveCandidatePair
		// currently returns.
		if ((candidatePair == null) ? (candidatePair == getActiveCandidatePair()) : candidatePair.equals(getActiveCandidatePair()))
		{
			getOnRelayFailure().invoke();
		}
	}
	
	/**
	 * Processes received RTP data.
	 */
	private void processRTPData(byte[] data, ICECandidate localCandidate, TransportAddress remoteAddress)
	{
		receivedSomething();
		
		// Without an encryptor the packet only refreshes the liveness time and is otherwise
		// dropped.
		if (getEncryptor() != null)
		{
			try
			{
				// Data that does not decrypt as RTP is tried as RTCP. A null RTCP result is
				// dropped without logging, while an empty array is logged as a parse failure.
				RTPPacket rtpPacket = getEncryptor().decryptRTP(data);
				if (rtpPacket == null)
				{
					RTCPPacket[] rtcpPackets = getEncryptor().decryptRTCP(data);
					if (rtcpPackets != null)
					{
						int rtcpPacketsLength = ArrayExtensions.getLength(rtcpPackets);
						if (rtcpPacketsLength == 0)
						{
							Log.warnFormat("Could not parse RTCP packets from {0}.", new String[] { remoteAddress.toString() });
						}
						else
						{
							getOnRTCPPackets().invoke(rtcpPackets, localCandidate, remoteAddress);
						}
					}
				}
				else
				{
					getOnRTPPacket().invoke(rtpPacket, localCandidate, remoteAddress);
				}
			}
			catch (Exception ex)
			{
				Log.warn(StringExtensions.format("Could not decrypt data from {0}.", remoteAddress.toString()), ex);
			}
		}
	}
	
	/**
	 * Processes received SCTP data.
	 */
	private void processSCTPData(byte[] data, ICECandidate localCandidate, TransportAddress remoteAddress)
	{
		receivedSomething();
		
		// SCTP data is dropped until the SCTP manager and the encryptor exist. It still counts as
		// received data for liveness.
		if (__sctpManager != null)
		{
			if (getEncryptor() != null)
			{
				try
				{
					SCTPPacket sctpPacket = getEncryptor().decryptSCTP(data);
					if (sctpPacket == null)
					{
						Log.warnFormat("Could not parse SCTP packets from {0}.", new String[] { remoteAddress.toString() });
					}
					else
					{
						__sctpManager.processIncomingSCTPPacket(sctpPacket);
					}
				}
				catch (Exception ex)
				{
					Log.warn(StringExtensions.format("Could not decrypt data from {0}.", remoteAddress.toString()), ex);
				}
			}
		}
	}
	
	/**
	 * Processes a received SCTP Message.
	 */
	final void processSCTPMessage(SCTPMessage message, int streamId)
	{
		getOnSCTPMessage().invoke(message, streamId);
	}
	
	/**
	 * Processes an outgoing data send.
	 */
	final boolean processSendData(byte[] data, TransportAddress localAddress, TransportAddress remoteAddress)
	{
		// The send arguments are not used here. Every send first runs the liveness check, and the
		// check's result becomes the return value.
		return raiseSendData();
	}
	
	final boolean processSendRequest(ICESendRequestArgs sendRequestArgs)
	{
		return raiseSendRequest();
	}
	
	final boolean processSendResponse(ICESendResponseArgs sendResponseArgs)
	{
		return raiseSendResponse();
	}
	
	/**
	 * Processes a STUN message received on the port.
	 */
	final void processSTUNMessage(STUNMessage message, ICECandidate localCandidate, TransportAddress remoteAddress)
	{
		raiseSTUNMessage(message, localCandidate, remoteAddress);
	}
	
	/**
	 * Captures a valid candidate pair and adds it to a collection of pairs.
	 */
	final void processValidPairFound(ICECandidatePair candidatePair)
	{
		getValidList().addCandidatePair(candidatePair);
	}
	
	/**
	 * Raises the SendData event.
	 */
	boolean raiseSendData()
	{
		return sendingSomething();
	}
	
	/**
	 * Raises the SendRequest event.
	 */
	boolean raiseSendRequest()
	{
		return sendingSomething();
	}
	
	/**
	 * Raises the SendResponse event.
	 */
	boolean raiseSendResponse()
	{
		return sendingSomething();
	}
	
	/**
	 * Raises the STUNMessage event.
	 */
	void raiseSTUNMessage(STUNMessage message, ICECandidate localCandidate, TransportAddress remoteAddress)
	{
		// Incoming STUN messages count as received data, so connectivity checks alone keep the
		// component alive.
		receivedSomething();
		
		getOnSTUNMessage().invoke(message, localCandidate, remoteAddress);
	}
	
	private void receivedSomething()
	{
		_lastReceivedTicks = DateExtensions.getTicks(DateExtensions.getUtcNow());
	}
	
	/**
	 * Removes a local candidate from future checklists.
	 */
	public void removeCandidate(ICECandidate candidate)
	{
		synchronized (_candidatesLock)
		{
			if (candidate instanceof ICEUdpHostCandidate)
			{
				__hostCandidates.remove((ICEUdpHostCandidate)candidate);
			}
			else if (candidate instanceof ICEUdpServerReflexiveCandidate)
			{
				__serverReflexiveCandidates.remove((ICEUdpServerReflexiveCandidate)candidate);
			}
			else if (candidate instanceof ICEUdpPeerReflexiveCandidate)
			{
				__peerReflexiveCandidates.remove((ICEUdpPeerReflexiveCandidate)candidate);
			}
			else if (candidate instanceof ICEUdpRelayedCandidate)
			{
				__relayedCandidates.remove((ICEUdpRelayedCandidate)candidate);
			}
		}
	}
	
	/**
	 * Removes a remote candidate from future checklists.
	 */
	public void removeRemoteCandidate(ICECandidate candidate)
	{
		synchronized (_remoteCandidatesLock)
		{
			if (candidate instanceof ICEUdpHostCandidate)
			{
				__remoteHostCandidates.remove((ICEUdpHostCandidate)candidate);
			}
			else if (candidate instanceof ICEUdpServerReflexiveCandidate)
			{
				__remoteServerReflexiveCandidates.remove((ICEUdpServerReflexiveCandidate)candidate);
			}
			else if (candidate instanceof ICEUdpPeerReflexiveCandidate)
			{
				__remotePeerReflexiveCandidates.remove((ICEUdpPeerReflexiveCandidate)candidate);
			}
			else if (candidate instanceof ICEUdpRelayedCandidate)
			{
				__remoteRelayedCandidates.remove((ICEUdpRelayedCandidate)candidate);
			}
		}
	}
	
	/**
	 * Starts DTLS negotiation with the remote agent, if valid candidate pair
	 * combinations have been negotiated.
	 */
	public void startDtls()
	{
		synchronized (__dtlsStateLock)
		{
			// The state moves from Inactive to Running under the lock, so only the first nominated
			// pair starts a handshake thread. Later calls return at once.
			if ((__dtlsState == null) ? (__dtlsState == ICEDtlsHandshakeState.Inactive) : __dtlsState.equals(ICEDtlsHandshakeState.Inactive))
			{
				__dtlsState = ICEDtlsHandshakeState.Running;
			}
			else
			{
				return;
			}
		}
		
		__dtlsThread = new ManagedThread(new SingleAction()
			{
				public void invoke(Object thread)
				{
					try
					{
						doDtls((ManagedThread)thread);
					}
					catch (Exception __ex__catch)
					{
						// suppress
					}
				}
			}
		);
		// The handshake runs on a background thread because the DTLS open calls block until the
		// handshake ends.
		__dtlsThread.setIsBackground(true);
		__dtlsThread.start();
	}
	
	/**
	 * Returns a string representation of the component.
	 */
	@Override
	public String toString()
	{
		return IntegerExtensions.toString(getId());
	}
	
	/**
	 * Propagates properties to local candidate.
	 */
	private void updateCandidateProps(ICECandidate candidate)
	{
		// Each local candidate receives a copy of the component-wide settings. The setters that
		// change any of these values call updateCandidateProps again, so the candidates stay
		// current.
		candidate.setRole(getRole());
		candidate.setUsername(getUsername());
		candidate.setPassword(getPassword());
		candidate.setPeerUsername(getPeerUsername());
		candidate.setPeerPassword(getPeerPassword());
		candidate.setTieBreaker(getTieBreaker());
		candidate.setDisableKeepAliveThread(getDisableKeepAliveThread());
		candidate.setClosing(getClosing());
	}
	
	/**
	 * Propagates properties to local candidates.
	 */
	public void updateCandidateProps()
	{
		updateCandidateProps(getCandidates());
		synchronized (_candidatesLock)
		{
			updateCandidateProps(__suppressedHostCandidates.toArray(new ICECandidate[0]));
		}
	}
	
	/**
	 * Propagates properties to local candidate collection.
	 */
	private void updateCandidateProps(ICECandidate[] candidates)
	{
		if (candidates != null)
		{
			for (ICECandidate candidate : candidates)
			{
				updateCandidateProps(candidate);
			}
		}
	}
	
	public void setClosing(final boolean value)
	{
		__closing = value;
		updateCandidateProps();
	}
	
	public void setCandidateCallbacks()
	{
		setCandidateCallbacks(getCandidates());
	}
	
	/**
	 * Attaches event callbacks to a local candidate.
	 */
	private void setCandidateCallbacks(ICECandidate candidate)
	{
		candidate.setFindMatchingLocalCandidate(new DoubleFunction()
			{
				public Object invoke(Object remoteCandidateAddress, Object remoteCandidatePort)
				{
					try
					{
						return findMatchingLocalCandidate((String)remoteCandidateAddress, (Integer)remoteCandidatePort);
					}
					catch (Exception __ex__catch)
					{
						return null;
					}
				}
			}
		);
		
		candidate.setFindMatchingCandidatePair(new SingleFunction()
			{
				public Object invoke(Object candidatePairIn)
				{
					try
					{
						return findMatchingCandidatePair((ICECandidatePair)candidatePairIn);
					}
					catch (Exception __ex__catch)
					{
						return null;
					}
				}
			}
		);
		
		candidate.setOnValidPairFound(new SingleAction()
			{
				public void invoke(Object candidatePair)
				{
					try
					{
						processValidPairFound((ICECandidatePair)candidatePair);
					}
					catch (Exception __ex__catch)
					{
						// suppress
					}
				}
			}
		);
		
		candidate.setOnNominatedPairFound(new EmptyAction()
			{
				public void invoke()
				{
					try
					{
						processNominatedPairFound();
					}
					catch (Exception __ex__catch)
					{
						// suppress
					}
				}
			}
		);
		
		candidate.setOnRelayFailure(new SingleAction()
			{
				public void invoke(Object candidatePair)
				{
					try
					{
						processRelayFailure((ICECandidatePair)candidatePair);
					}
					catch (Exception __ex__catch)
					{
						// suppress
					}
				}
			}
		);
		
		candidate.setOnSendRequest(new SingleFunction()
			{
				public Object invoke(Object sendRequestArgs)
				{
					try
					{
						return processSendRequest((ICESendRequestArgs)sendRequestArgs);
					}
					catch (Exception __ex__catch)
					{
						// A send callback that throws reports false, the same result as a failed
						// liveness check.
						return false;
					}
				}
			}
		);
		
		candidate.setOnSendResponse(new SingleFunction()
			{
				public Object invoke(Object sendResponseArgs)
				{
					try
					{
						return processSendResponse((ICESendResponseArgs)sendResponseArgs);
					}
					catch (Exception __ex__catch)
					{
						return false;
					}
				}
			}
		);
		
		candidate.setOnSendData(new Function3()
			{
				public Object invoke(Object data, Object localAddress, Object remoteAddress)
				{
					try
					{
						return processSendData((byte[])data, (TransportAddress)localAddress, (TransportAddress)remoteAddress);
					}
					catch (Exception __ex__catch)
					{
						return false;
					}
				}
			}
		);
		
		candidate.setOnSTUNMessage(new Action3()
			{
				public void invoke(Object message, Object localCandidate, Object remoteAddress)
				{
					try
					{
						processSTUNMessage((STUNMessage)message, (ICECandidate)localCandidate, (TransportAddress)remoteAddress);
					}
					catch (Exception __ex__catch)
					{
						// suppress
					}
				}
			}
		);
		
		candidate.setOnData(new Action3()
			{
				public void invoke(Object data, Object localCandidate, Object remoteAddress)
				{
					try
					{
						processData((byte[])data, (ICECandidate)localCandidate, (TransportAddress)remoteAddress);
					}
					catch (Exception __ex__catch)
					{
						// suppress
					}
				}
			}
		);
		
		candidate.setOnLearnedCandidate(new SingleAction()
			{
				public void invoke(Object learnedCandidate)
				{
					try
					{
						processLearnedCandidate((ICECandidate)learnedCandidate);
					}
					catch (Exception __ex__catch)
					{
						// suppress
					}
				}
			}
		);
	}
	
	/**
	 * Attaches event callbacks to a local candidate.
	 */
	private void setCandidateCallbacks(ICECandidate[] candidates)
	{
		if (candidates != null)
		{
			for (ICECandidate candidate : candidates)
			{
				setCandidateCallbacks(candidate);
			}
		}
	}
	
	/**
	 * The candidate pairs associated with the component.
	 */
	private void setCheckList(ICECheckList value)
	{
		_checkList = value;
	}
	
	/**
	 * Marks the component as completed.
	 */
	public void setCompleted()
	{
		__completed = true;
	}
	
	/**
	 * Sets whether to disable the keep alive thread.
	 */
	void setDisableKeepAliveThread(boolean value)
	{
		__disableKeepAliveThread = value;
		updateCandidateProps();
	}
	
	/**
	 * Updates the DTLS flag.
	 */
	public void updateDtls(EncryptionRole role)
	{
		if ((role == null) ? (role == EncryptionRole.Active) : role.equals(EncryptionRole.Active))
		{
			__dtlsIsServer = false;
		}
		else if ((role == null) ? (role == EncryptionRole.Passive) : role.equals(EncryptionRole.Passive))
		{
			__dtlsIsServer = true;
		}
	}
	
	/**
	 * Signals that an SCTP initialization has failed.
	 */
	final void sctpInitializationFailure()
	{
		synchronized (__sctpStateLock)
		{
			__sctpState = ICESctpInitializationState.Failed;
		}
		
		getOnSCTPFinished().invoke();
	}
	
	/**
	 * Signals that an SCTP initialization has succeeded.
	 */
	final void sctpInitializationSuccess()
	{
		synchronized (__sctpStateLock)
		{
			__sctpState = ICESctpInitializationState.Finished;
		}
		
		getOnSCTPFinished().invoke();
	}
	
	/**
	 * Chooses a candidate pair from the nominated pairs associated with the
	 * component.
	 */
	private ICECandidatePair selectActiveCandidatePair()
	{
		ICECandidatePair highestPriorityPair = null;
		ICECandidatePair[] nominatedCandidatePairs = getNominatedCandidatePairs();
		
		// This returns null when no pair has been nominated yet.
		if (ArrayExtensions.getLength(nominatedCandidatePairs) == 0)
		{
			return null;
		}
		else
		{
			highestPriorityPair = nominatedCandidatePairs[0];
			
			if (ArrayExtensions.getLength(nominatedCandidatePairs) > 1)
			{
				for (int i = 1; i < ArrayExtensions.getLength(nominatedCandidatePairs); i++)
				{
					ICECandidatePair candidatePair = nominatedCandidatePairs[i];
					// A later pair replaces the current choice only when its priority is strictly
					// higher, so on a tie the earliest pair in the valid list wins.
					if (candidatePair.getPriority() > highestPriorityPair.getPriority())
					{
						highestPriorityPair = candidatePair;
					}
				}
			}
		}
		
		return highestPriorityPair;
	}
	
	/**
	 * Sends DTLS data.
	 */
	final void sendDTLS(byte[] data)
	{
		// Pre-process DTLS data for retransmissions.
		if (__dtlsServer != null)
		{
			// The server keeps a copy of its last flight, a Change Cipher Spec message followed by
			// Finished, so it can resend that flight later. _nextMessageDTLSFinished links a CCS
			// message to the message that comes right after it, even when the two arrive in
			// separate calls.
			ArrayList<byte[]> dtlsMessages = DTLSMessageParser.splitBytesIntoDTLSMessages(data);
			for (byte[] dtlsMessage : dtlsMessages)
			{
				if (_nextMessageDTLSFinished)
				{
					byte[] finishedData = DTLSMessageParser.getFinishedData(dtlsMessage);
					if (finishedData != null)
					{
						// The stored flight is the CCS bytes followed by the Finished bytes. For
						// example, a 14-byte CCS and a 40-byte Finished give a 54-byte flight.
						_lastDTLSFlight = new byte[ArrayExtensions.getLength(_lastDTLSCCS) + ArrayExtensions.getLength(finishedData)];
						BitAssistant.copy(_lastDTLSCCS, 0, _lastDTLSFlight, 0, ArrayExtensions.getLength(_lastDTLSCCS));
						BitAssistant.copy(finishedData, 0, _lastDTLSFlight, ArrayExtensions.getLength(_lastDTLSCCS), ArrayExtensions.getLength(finishedData));
					}
					
					_nextMessageDTLSFinished = false;
				}
				
				byte[] ccsData = DTLSMessageParser.getChangeCipherSpecData(dtlsMessage);
				if (ccsData != null)
				{
					_nextMessageDTLSFinished = true;
					
					// Only a CCS followed by one Finished message is expected in a flight, so any
					// longer flight is logged.
					if (ArrayListExtensions.getCount(dtlsMessages) > 2)
					{
						Log.warn("Outgoing DTLS flight with a Change Cipher Spec message contains more than two messages.");
					}
					
					_lastDTLSCCS = ccsData;
				}
				else
				{
					_nextMessageDTLSFinished = false;
				}
			}
		}
		
		// Send DTLS data right away.
		sendRaw(data);
	}
	
	private boolean sendingSomething()
	{
		return checkForLiveness();
	}
	
	/**
	 * Sends a list of bytes to the specified entity.
	 */
	public int sendRaw(byte[] data)
	{
		try
		{
			// This returns -1 when the component is closing or no nominated pair exists yet.
			if (!getClosing())
			{
				ICECandidatePair candidatePair = getActiveCandidatePair();
				
				if (candidatePair != null)
				{
					TransportAddress serverAddress = null;
					
					// Data sent over a relayed local candidate also passes the relay server
					// address. For other candidate kinds that address stays null.
					if (candidatePair.getLocalCandidate() instanceof ICEUdpRelayedCandidate)
					{
						ICEUdpRelayedCandidate relayedCandidate = (ICEUdpRelayedCandidate)candidatePair.getLocalCandidate();
						serverAddress = relayedCandidate.getServerAddress();
					}
					
					candidatePair.notifyDataSent();
					
					ICEUdpCandidate udpCandidate = (ICEUdpCandidate)candidatePair.getLocalCandidate();
					
					int bytesSent = udpCandidate.getMessageBroker().sendData(data, candidatePair.getRemoteCandidate(), serverAddress);
					// A result of -1 from the broker means the socket is closed. It becomes an
					// exception, which is rethrown unchecked to the caller.
					if (bytesSent == -1)
					{
						throw new Exception("Socket closed.");
					}
					else
					{
						return bytesSent;
					}
				}
			}
		}
		catch (Exception ex)
		{
			throw rethrow(ex);
		}
		
		return -1;
	}
	
	/**
	 * Rethrows a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast is unchecked, so the original exception is thrown as-is from a method that
		// declares no checked exceptions.
		throw (T)thrown;
	}
	
	/**
	 * Sends an SCTP message.
	 */
	void sendSCTP(SendSCTPArgs sendSCTPArgs)
	{
		__sctpManager.sendData(sendSCTPArgs);
	}
}
