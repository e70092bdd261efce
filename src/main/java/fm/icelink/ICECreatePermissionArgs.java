package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/// <summary>
/// Arguments for the ICEUdpRelayedCandidate.createPermission method.
/// </summary>
class ICECreatePermissionArgs extends Dynamic {

  // MARK: Properties

  private SingleAction _onComplete;

  /// <summary>
  /// The action to execute if the operation completes with a warning or failure.
  /// </summary>
  public SingleAction getOnComplete() {
    return _onComplete;
  }

  private SingleAction _onFailure;

  /// <summary>
  /// The action to execute if the operation fails.
  /// </summary>
  public SingleAction getOnFailure() {
    return _onFailure;
  }

  private SingleAction _onSuccess;

  /// <summary>
  /// The action to execute if the operation succeeds.
  /// </summary>
  public SingleAction getOnSuccess() {
    return _onSuccess;
  }

  private TransportAddress _remoteAddress;

  /// <summary>
  /// The remote address corresponding to the permission.
  /// </summary>
  public TransportAddress getRemoteAddress() {
    return _remoteAddress;
  }

  // MARK: Constructors

  /// <summary>
  /// Creates a new instance of ICECreatePermissionArgs.
  /// </summary>
  /// <param name="remoteAddress">The remote address corresponding to the permission.</param>
  public ICECreatePermissionArgs(final TransportAddress remoteAddress) {
    // A null remote address is rejected here, so getRemoteAddress is non-null after construction
    // unless it is set again later.
    try {
      if (remoteAddress == null) {
        throw new Exception("remoteAddress cannot be null.");
      }
      this.setRemoteAddress(remoteAddress);
    }
    catch (Throwable thrown) {
      // The checked Exception leaves this constructor unchanged and undeclared, without being
      // wrapped.
      throw rethrow(thrown);
    }
  }

  // MARK: Methods

  /// <summary>
  /// Assigns the on-complete action for this operation.
  /// </summary>
  /// <param name="onComplete">The action to execute if the operation completes with a warning or failure.</param>
  public void setOnComplete(SingleAction onComplete) {
    _onComplete = onComplete;
  }

  /// <summary>
  /// Assigns the on-failure action for this operation.
  /// </summary>
  /// <param name="onFailure">The action to execute if the operation fails.</param>
  public void setOnFailure(SingleAction onFailure) {
    _onFailure = onFailure;
  }

  /// <summary>
  /// Assigns the on-success action for this operation.
  /// </summary>
  /// <param name="onSuccess">The action to execute if the operation succeeds.</param>
  public void setOnSuccess(SingleAction onSuccess) {
    _onSuccess = onSuccess;
  }

  public void setRemoteAddress(TransportAddress value) {
    _remoteAddress = value;
  }

  // Rethrows any throwable, checked or not, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
