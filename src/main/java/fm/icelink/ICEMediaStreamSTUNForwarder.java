/*
 * An Action3 callback bound to one receiver stream. It hands each STUN message, with the local
 * candidate it arrived on and the sender's address, to that stream's processSTUNMessage.
 */
package fm.icelink;

import fm.Action3;

/**
 * Forwards STUN messages to the receiver stream. Any Exception it throws is swallowed so the
 * caller never sees it.
 */
class ICEMediaStreamSTUNForwarder extends Action3 {
  final ICEMediaStream owner;
  final ICEMediaStream receiver;
  ICEMediaStreamSTUNForwarder(ICEMediaStream owner, ICEMediaStream receiver) { super(); this.owner = owner; this.receiver = receiver; }
  @Override
  public void invoke(Object message, Object local, Object remoteAddress) {
    // This untyped overload casts its arguments, so arguments of the wrong type throw
    // ClassCastException here, outside the try.
    invoke((STUNMessage) message, (ICECandidate) local, (TransportAddress) remoteAddress);
  }
  /**
   * The typed overload does the work, while the untyped overload only casts its arguments and
   * calls it; callers that already hold typed values can call this overload directly.
   */
  public void invoke(final STUNMessage message, final ICECandidate local, final TransportAddress remoteAddress) {
    try {
      this.receiver.processSTUNMessage(message, local, remoteAddress);
    }
    catch (Exception ex) {
      // Ignore.
    }
  }
}
