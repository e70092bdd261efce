/*
 * Action that fails the pending TCP receive held in its arguments with a timeout error, ignoring
 * its invoke argument.
 */
package fm;

class TcpReceiveTimeout extends SingleAction
{
  final fm.TcpSocket socket; final fm.TcpReceiveArgs receiveArgs;
  
  TcpReceiveTimeout(fm.TcpSocket socket, fm.TcpReceiveArgs receiveArgs)
  {
    super();
    this.socket = socket;
    this.receiveArgs = receiveArgs;
  }
  
  @Override
  public void invoke(Object obj)
  {
    // Failure is raised first, then completion.
    this.socket.raiseReceiveFailure(this.receiveArgs, new Exception("Socket receive timed out."), true);
    this.socket.raiseReceiveComplete(this.receiveArgs);
  }
}
