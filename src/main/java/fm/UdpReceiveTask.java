/*
 * Runs one blocking UDP receive on the socket's shared buffer and reports either success with the
 * sender's address and port or a wrapped failure; completion is raised either way.
 */
package fm;

class UdpReceiveTask implements Runnable
{
  final fm.UdpSocket socket; final fm.UdpReceiveArgs receiveArgs;
  
  UdpReceiveTask(fm.UdpSocket socket, fm.UdpReceiveArgs receiveArgs)
  {
    this.socket = socket;
    this.receiveArgs = receiveArgs;
  }
  
  @Override
  public void run()
  {
    try
    {
      java.net.DatagramPacket packet = new java.net.DatagramPacket(this.socket.receiveBuffer, this.socket.receiveBuffer.length);
      // Blocks until a datagram arrives; a datagram longer than the buffer is truncated.
      this.socket.datagramSocket.receive(packet);
      byte[] srcBuffer = packet.getData();
      int offset = packet.getOffset();
      int length = packet.getLength();
      // Copy into a fresh array because the shared buffer is overwritten by the next receive.
      byte[] buffer = new byte[length];
      for (int i = 0; i < length; i++)
      {
        buffer[i] = srcBuffer[offset + i];
      }
      this.socket.raiseReceiveSuccess(receiveArgs, buffer, packet.getAddress().getHostAddress(), packet.getPort());
      this.socket.raiseReceiveComplete(this.receiveArgs);
    }
    catch (Exception e)
    {
      this.socket.raiseReceiveFailure(receiveArgs, new Exception(String.format("Socket (%s:%d) receive failed.", this.socket.getLocalIPAddress(), this.socket.getLocalPort()), e));
      this.socket.raiseReceiveComplete(this.receiveArgs);
    }
  }
}
