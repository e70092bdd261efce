package fm.icelink;

import fm.ArrayExtensions;
import fm.Dynamic;
import fm.SingleAction;

/// <summary>
/// Arguments used when binding to a STUN server.
/// </summary>
class ICEServerBindArgs extends Dynamic {

  // MARK: Properties

  private ICEUdpHostCandidate _hostCandidate;

  /// <summary>
  /// The host candidate requesting the bind.
  /// </summary>
  public ICEUdpHostCandidate getHostCandidate() {
    return _hostCandidate;
  }
  /// <summary>
  /// Assigns the host candidate for this operation.
  /// </summary>
  /// <param name="value">The host candidate requesting the bind.</param>
  public void setHostCandidate(ICEUdpHostCandidate value) {
    _hostCandidate = value;
  }

  private int _index;

  /// <summary>
  /// The index of the STUN server.
  /// </summary>
  public int getIndex() {
    return _index;
  }
  /// <summary>
  /// Assigns the index for this operation.
  /// </summary>
  /// <param name="value">The index of the STUN server.</param>
  public void setIndex(int value) {
    _index = value;
  }

  private SingleAction _onComplete;

  /// <summary>
  /// The action to execute if the operation completes with a warning or failure.
  /// </summary>
  public SingleAction getOnComplete() {
    return _onComplete;
  }
  /// <summary>
  /// Assigns the on-complete action for this operation.
  /// </summary>
  /// <param name="onComplete">The action to execute if the operation completes with a warning or failure.</param>
  public void setOnComplete(SingleAction onComplete) {
    _onComplete = onComplete;
  }

  private SingleAction _onFailure;

  /// <summary>
  /// The action to execute if the operation fails.
  /// </summary>
  public SingleAction getOnFailure() {
    return _onFailure;
  }
  /// <summary>
  /// Assigns the on-failure action for this operation.
  /// </summary>
  /// <param name="onFailure">The action to execute if the operation fails.</param>
  public void setOnFailure(SingleAction onFailure) {
    _onFailure = onFailure;
  }

  private SingleAction _onSuccess;

  /// <summary>
  /// The action to execute if the operation succeeds.
  /// </summary>
  public SingleAction getOnSuccess() {
    return _onSuccess;
  }
  /// <summary>
  /// Assigns the on-success action for this operation.
  /// </summary>
  /// <param name="onSuccess">The action to execute if the operation succeeds.</param>
  public void setOnSuccess(SingleAction onSuccess) {
    _onSuccess = onSuccess;
  }

  private TransportAddress[] _serverAddresses;

  /// <summary>
  /// The address of the STUN servers.
  /// </summary>
  public TransportAddress[] getServerAddresses() {
    return _serverAddresses;
  }
  /// <summary>
  /// Assigns the server address for this operation.
  /// </summary>
  /// <param name="value">The addresses of the STUN servers.</param>
  public void setServerAddresses(TransportAddress[] value) {
    _serverAddresses = value;
  }

  /// <summary>
  /// The address of the STUN server corresponding to the index.
  /// </summary>
  public TransportAddress getServerAddress() {
    // An index at or past the end gives null, so callers can step through the servers by index
    // until this returns null. A negative index is not checked.
    return this.getIndex() < ArrayExtensions.getLength(this.getServerAddresses()) ? this.getServerAddresses()[this.getIndex()] : null;
  }

  // MARK: Constructors

  /// <summary>
  /// Creates a new instance of ICEServerBindArgs.
  /// </summary>
  /// <param name="hostCandidate">The host candidate requesting the bind.</param>
  /// <param name="serverAddresses">The addresses of the STUN servers.</param>
  public ICEServerBindArgs(final ICEUdpHostCandidate hostCandidate, final TransportAddress[] serverAddresses) {
    // Both arguments must be non-null, but an empty server array is allowed; getServerAddress then
    // always returns null.
    try {
      if (hostCandidate == null) {
        throw new Exception("hostCandidate cannot be null.");
      }
      if (serverAddresses == null) {
        throw new Exception("serverAddresses cannot be null.");
      }
      this.setServerAddresses(serverAddresses);
      this.setHostCandidate(hostCandidate);
    }
    catch (Throwable thrown) {
      // The null-argument Exception is rethrown unchecked and unwrapped.
      throw rethrow(thrown);
    }
  }

  // Rethrows any throwable, checked or not, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
