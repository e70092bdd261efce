package fm.icelink;

import fm.ArrayExtensions;
import fm.Dynamic;
import fm.SingleAction;

/// <summary>
/// Arguments for the ICEServer.Allocate method.
/// </summary>
class ICEServerAllocateArgs extends Dynamic {

  // MARK: Properties

  private ICEUdpHostCandidate _hostCandidate;

  /// <summary>
  /// The host candidate requesting the allocation.
  /// </summary>
  public ICEUdpHostCandidate getHostCandidate() {
    return _hostCandidate;
  }

  private int _index;

  /// <summary>
  /// The index of the TURN server.
  /// </summary>
  public int getIndex() {
    return _index;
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

  private String[] _passwords;

  /// <summary>
  /// The password of the TURN servers.
  /// </summary>
  public String[] getPasswords() {
    return _passwords;
  }

  /// <summary>
  /// The password of the TURN server corresponding to the index.
  /// </summary>
  public String getPassword() {
    // When passwords is shorter than the server list, higher indexes reuse the last password. For
    // example, with 3 servers, 1 password and index 2, this returns passwords[0]. An empty array
    // gives null.
    if (ArrayExtensions.getLength(this.getPasswords()) > 0) {
      return this.getIndex() < ArrayExtensions.getLength(this.getPasswords()) ? this.getPasswords()[this.getIndex()] : this.getPasswords()[(ArrayExtensions.getLength(this.getPasswords()) - 1)];
    }
    else {
      return null;
    }
  }

  private String[] _realms;

  /// <summary>
  /// The realm of the TURN servers.
  /// </summary>
  public String[] getRealms() {
    return _realms;
  }

  /// <summary>
  /// The realm of the TURN server corresponding to the index.
  /// </summary>
  public String getRealm() {
    if (ArrayExtensions.getLength(this.getRealms()) > 0) {
      // The same fallback applies as for passwords: an index past the end uses the last realm.
      return this.getIndex() < ArrayExtensions.getLength(this.getRealms()) ? this.getRealms()[this.getIndex()] : this.getRealms()[(ArrayExtensions.getLength(this.getRealms()) - 1)];
    }
    else {
      return null;
    }
  }

  private TransportAddress[] _serverAddresses;

  /// <summary>
  /// The addresses of the TURN servers.
  /// </summary>
  public TransportAddress[] getServerAddresses() {
    return _serverAddresses;
  }

  /// <summary>
  /// The address of the TURN server corresponding to the index.
  /// </summary>
  public TransportAddress getServerAddress() {
    // There is no fallback for addresses. An index past the end gives null, which marks the end of
    // the servers to try.
    return this.getIndex() < ArrayExtensions.getLength(this.getServerAddresses()) ? this.getServerAddresses()[this.getIndex()] : null;
  }

  private String[] _usernames;

  /// <summary>
  /// The usernames of the TURN servers.
  /// </summary>
  public String[] getUsernames() {
    return _usernames;
  }

  /// <summary>
  /// The username of the TURN server corresponding to the index.
  /// </summary>
  public String getUsername() {
    if (ArrayExtensions.getLength(this.getUsernames()) > 0)
    {
      // The same fallback applies as for passwords: an index past the end uses the last username.
      return this.getIndex() < ArrayExtensions.getLength(this.getUsernames()) ? this.getUsernames()[this.getIndex()] : this.getUsernames()[(ArrayExtensions.getLength(this.getUsernames()) - 1)];
    }
    else {
      return null;
    }
  }

  // MARK: Constructors

  /// <summary>
  /// Creates a new instance of ICEServerAllocateArgs.
  /// </summary>
  /// <param name="hostCandidate">The host candidate requesting the allocation.</param>
  /// <param name="serverAddresses">The addresses of the TURN servers.</param>
  /// <param name="usernames">The usernames of the TURN servers.</param>
  /// <param name="realms">The realms of the TURN servers.</param>
  /// <param name="passwords">The passwords of the TURN servers.</param>
  public ICEServerAllocateArgs(ICEUdpHostCandidate hostCandidate, TransportAddress[] serverAddresses, String[] usernames, String[] realms, String[] passwords) {
    // All five arguments must be non-null, but they may be empty or of different lengths. The
    // getters above handle the mismatches.
    try {
      if (hostCandidate == null) {
        throw new Exception("hostCandidate cannot be null.");
      }
      if (serverAddresses == null) {
        throw new Exception("serverAddresses cannot be null.");
      }
      if (usernames == null) {
        throw new Exception("usernames cannot be null.");
      }
      if (realms == null) {
        throw new Exception("realms cannot be null.");
      }
      if (passwords == null) {
        throw new Exception("passwords cannot be null.");
      }
      this.setHostCandidate(hostCandidate);
      this.setServerAddresses(serverAddresses);
      this.setUsernames(usernames);
      this.setRealms(realms);
      this.setPasswords(passwords);
    }
    catch (Throwable thrown) {
      // The null-argument Exception is rethrown unchecked and unwrapped.
      throw rethrow(thrown);
    }
  }

  // MARK: Methods

  /// <summary>
  /// Assigns the host candidate for this operation.
  /// </summary>
  /// <param name="value">The host candidate requesting the allocation.</param>
  public void setHostCandidate(ICEUdpHostCandidate value) {
    _hostCandidate = value;
  }

  /// <summary>
  /// Assigns the index for this operation.
  /// </summary>
  /// <param name="value">The index of the TURN server.</param>
  public void setIndex(int value) {
    _index = value;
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
  /// Assigns the password for this operation.
  /// </summary>
  /// <param name="value">The password of the TURN servers.</param>
  public void setPasswords(String[] value) {
    _passwords = value;
  }

  /// <summary>
  /// Assigns the realm for this operation.
  /// </summary>
  /// <param name="value">The realm of the TURN servers.</param>
  public void setRealms(String[] value) {
    _realms = value;
  }

  /// <summary>
  /// Assigns the server address for this operation.
  /// </summary>
  /// <param name="value">The addresses of the TURN servers.</param>
  public void setServerAddresses(TransportAddress[] value) {
    _serverAddresses = value;
  }

  /// <summary>
  /// Assigns the username for this operation.
  /// </summary>
  /// <param name="value">The usernames of the TURN servers.</param>
  public void setUsernames(String[] value) {
    _usernames = value;
  }

  // Rethrows any throwable, checked or not, without declaring it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
