package fm;

/**
 * Send arguments for a {@link fm.UdpSocket UdpSocket}.
 */ 
@SuppressWarnings("all")
public class UdpSendArgs extends Dynamic
{
  /**
   * Stored as given, not copied; changes made by the caller after construction are visible through
   * getBuffer.
   */
  private byte[] buffer;
  
  /**
   * Returns the buffer.
   */
  public byte[] getBuffer()
  {
    return buffer;
  }
  
  private String ipAddress;
  
  /**
   * Returns the IP address.
   */
  public String getIPAddress()
  {
    return ipAddress;
  }
  
  /**
   * These callbacks are not set by the constructor and stay null until their setters are called.
   */
  private SingleAction onComplete;
  
  /**
   * Returns the on complete action.
   */
  public SingleAction getOnComplete()
  {
    return onComplete;
  }
  
  private SingleAction onFailure;
  
  /**
   * Returns the on failure action.
   */
  public SingleAction getOnFailure()
  {
    return onFailure;
  }
  
  private SingleAction onSuccess;
  
  /**
   * Returns the on success action.
   */
  public SingleAction getOnSuccess()
  {
    return onSuccess;
  }
  
  private int port;
  
  /**
   * Returns the port.
   */
  public int getPort()
  {
    return port;
  }
  
  private Object state;
  
  /**
   * Returns the state.
   */
  public Object getState()
  {
    return state;
  }
  
  /**
   * Sets the buffer.
   * @param buffer the buffer
   */
  public void setBuffer(byte[] buffer)
  {
    this.buffer = buffer;
  }
  
  /**
   * Sets the IP address.
   * @param ipAddress the IP address
   */
  public void setIPAddress(String ipAddress)
  {
    this.ipAddress = ipAddress;
  }
  
  /**
   * Sets the on complete action.
   * @param onComplete the on complete action
   */
  public void setOnComplete(SingleAction onComplete)
  {
    this.onComplete = onComplete;
  }
  
  /**
   * Sets the on failure action.
   * @param onFailure the on failure action
   */
  public void setOnFailure(SingleAction onFailure)
  {
    this.onFailure = onFailure;
  }
  
  /**
   * Sets the on success action.
   * @param onSuccess the on success action
   */
  public void setOnSuccess(SingleAction onSuccess)
  {
    this.onSuccess = onSuccess;
  }
  
  /**
   * Sets the port.
   * @param port the port
   */
  public void setPort(int port)
  {
    this.port = port;
  }
  
  /**
   * Sets the state.
   * @param state the state
   */
  public void setState(Object state)
  {
    this.state = state;
  }
  
  /**
   * Initializes a new instance of {@link fm.UdpSendArgs UdpSendArgs}.
   * @param buffer the buffer
   * @param ipAddress the IP address
   * @param port the port
   * @param state the state
   */
  public UdpSendArgs(byte[] buffer, String ipAddress, int port, Object state)
  {
    // Null checks run before any setter, so a rejected call never leaves a half-filled instance;
    // port and state are not checked, and state may be null.
    super();
    try
    {
      if (buffer == null)
      {
        // Thrown as a checked Exception and caught just below, so the constructor needs no throws
        // clause.
        throw new Exception("buffer cannot be null.");
      }
      if (ipAddress == null)
      {
        throw new Exception("ipAddress cannot be null.");
      }
      this.setBuffer(buffer);
      this.setIPAddress(ipAddress);
      this.setPort(port);
      this.setState(state);
    }
    catch (Throwable thrown)
    {
      // Rethrows the original Throwable unchanged, without wrapping, so callers receive the same
      // Exception with its message.
      throw rethrowUnchecked(thrown);
    }
  }
  
  /**
   * T is inferred as RuntimeException at the call site, so the compiler accepts rethrowing a
   * checked exception; the cast is erased, so it does not fail at run time.
   */
  private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
  {
    throw (T)thrown;
  }
}
