/*
 * Action that fails the pending TCP send held in its arguments with a timeout error, ignoring its
 * invoke argument.
 */
package fm;

class TcpSendTimeout extends SingleAction
{
  final fm.TcpSocket socket; final fm.TcpSendArgs sendArgs;
  
  TcpSendTimeout(fm.TcpSocket socket, fm.TcpSendArgs sendArgs)
  {
    super();
    this.socket = socket;
    this.sendArgs = sendArgs;
  }
  
  @Override
  public void invoke(Object obj)
  {
    // Failure precedes completion.
    this.socket.raiseSendFailure(this.sendArgs, new Exception("Socket send timed out."), true);
    this.socket.raiseSendComplete(this.sendArgs);
  }
}
