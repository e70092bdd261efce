package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

/**
 * Arguments for sending a STUN request. The request and the address must both be non-null, and
 * callers may attach extra keyed values.
 */
class ICESendRequestArgs extends Dynamic {

  // MARK: Properties

  private TransportAddress _address;

  /// <summary>
  /// Address to send the message to.
  /// </summary>
  public TransportAddress getAddress() {
    return _address;
  }

  /**
   * This counts from 0 for the first send, and ICECheckThread adds one for each retry.
   */
  private int _attempt;

  /// <summary>
  /// The current attempt count.
  /// </summary>
  public int getAttempt() {
    return _attempt;
  }

  private int _maxAttempts;

  /// <summary>
  /// The maximum number of attempts to make
  /// </summary>
  public int getMaxAttempts() {
    return _maxAttempts;
  }

  private SingleAction _onBeforeSend;

  /// <summary>
  /// The action to execute before the message is sent.
  /// </summary>
  public SingleAction getOnBeforeSend() {
    return _onBeforeSend;
  }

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

  private STUNMessage _request;

  /// <summary>
  /// The STUN request to send.
  /// </summary>
  public STUNMessage getRequest() {
    return _request;
  }

  /**
   * When this is null, the request is sent directly rather than through a TURN server.
   */
  private TransportAddress _turnRelay;

  /// <summary>
  /// The address of the TURN server that should send the message.
  /// </summary>
  public TransportAddress getTurnRelay() {
    return _turnRelay;
  }

  // MARK: Constructors

  /// <summary>
  /// Creates a new instance of ICESendRequestArgs.
  /// </summary>
  /// <param name="request">The STUN request to send.</param>
  /// <param name="address">The address to send the message to.</param>
  public ICESendRequestArgs(STUNMessage request, TransportAddress address) {
    try {
      if (request == null) {
        throw new Exception("request cannot be null.");
      }
      if (address == null) {
        throw new Exception("address cannot be null.");
      }
      this.setRequest(request);
      this.setAddress(address);
      // The maximum number of attempts starts at 0 unless a caller sets it.
      this.setMaxAttempts(0);
    }
    catch (Throwable thrown) {
      // The null-argument Exception is rethrown unchecked and unwrapped.
      throw rethrow(thrown);
    }
  }

  // MARK: Methods

  /// <summary>
  /// Assigns the address for this operation.
  /// </summary>
  /// <param name="value">Address to send the message to.</param>
  public void setAddress(TransportAddress value) {
    _address = value;
  }

  /// <summary>
  /// Assigns the attempt count for this operation.
  /// </summary>
  /// <param name="value">The current attempt count.</param>
  public void setAttempt(int value) {
    _attempt = value;
  }

  /// <summary>
  /// Assigns the maximum attempt count for this operation.
  /// </summary>
  /// <param name="value">The maximum number of attempts to make.</param>
  public void setMaxAttempts(int value) {
    _maxAttempts = value;
  }

  /// <summary>
  /// Assigns the on-before-send action for this operation.
  /// </summary>
  /// <param name="onBeforeSend">The action to execute before the message is sent.</param>
  public void setOnBeforeSend(SingleAction onBeforeSend) {
    _onBeforeSend = onBeforeSend;
  }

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

  /// <summary>
  /// Assigns the request for this operation.
  /// </summary>
  /// <param name="value">The STUN request to send.</param>
  public void setRequest(STUNMessage value) {
    _request = value;
  }

  /// <summary>
  /// Assigns the TURN relay for this operation.
  /// </summary>
  /// <param name="value">The address of the TURN server that should send the message.</param>
  public void setTurnRelay(TransportAddress value) {
    _turnRelay = value;
  }

  // Rethrows any throwable, checked or not, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
