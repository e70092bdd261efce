package fm.icelink;

import fm.StringBuilderExtensions;
import fm.StringExtensions;

import java.util.ArrayList;
import java.util.Iterator;

/**
* Represents a check list.
*/
class ICECheckList {
  /**
   * Holds pairs in insertion order; all list access goes through __candidatePairsLock.
   */
  private ICECheckListState _state;
  private ArrayList __candidatePairs = new ArrayList();
  private Object __candidatePairsLock = new Object();

  public ICECheckList() {
  }

  /**
  * Gets the connectivity candidate pairs of this check list.
  * 
  * @return A list of connectivity candidate pairs.
  */
  public ICECandidatePair[] getCandidatePairs() {
    synchronized (__candidatePairsLock) {
      // Returns a snapshot array, so callers can iterate without holding the lock while other
      // threads add pairs.
      return (ICECandidatePair[])__candidatePairs.toArray(new ICECandidatePair[0]);
    }
  }

  public ICECheckListState getState() {
    return _state;
  }

  public void setState(ICECheckListState value) {
    _state = value;
  }

  /**
  * Add a candidate pair to this check list.
  * 
  * @param candidatePair The candidate pair.
  */
  public void addCandidatePair(ICECandidatePair candidatePair) {
    synchronized (__candidatePairsLock) {
      // No duplicate check; an equal pair can be added twice, and then findMatchingCandidatePair
      // returns the first one.
      __candidatePairs.add(candidatePair);
    }
  }

  /**
  * Find a matching candidate pair in this check list.
  * 
  * @param candidatePair The candidate pair to match on.
  * 
  * @return The candidate pair, or null if no match was found.
  */
  public ICECandidatePair findMatchingCandidatePair(ICECandidatePair candidatePair) {
    synchronized (__candidatePairsLock) {
      // Linear scan using ICECandidatePair.equals; the first match in insertion order wins.
      for (Iterator iterator = __candidatePairs.iterator(); iterator.hasNext(); ) {
        ICECandidatePair cp = (ICECandidatePair)iterator.next();
        if (cp.equals(candidatePair)) {
          return cp;
        }
      }
      return null;
    }
  }

  /**
  * Find a matching local candidate in this check list.
  * 
  * @param ipAddress The IP address to match on.
  * @param port The port to match on.
  * 
  * @return The candidate, or null if no match was found.
  */
  public ICECandidate findMatchingLocalCandidate(String ipAddress, int port) {
    synchronized (__candidatePairsLock) {
      for (Iterator iterator = __candidatePairs.iterator(); iterator.hasNext(); ) {
        ICECandidatePair cp = (ICECandidatePair)iterator.next();
        String candidateAddress = cp.getLocalCandidate().getIPAddress();
        // Null-safe address comparison; a null address matches only a null argument. Port must
        // match exactly.
        if ((candidateAddress == null ? ipAddress == null : candidateAddress.equals(ipAddress)) && cp.getLocalCandidate().getPort() == port) {
          // Several pairs can share a local candidate, so the first pair's instance is returned.
          return cp.getLocalCandidate();
        }
      }
      return null;
    }
  }

  /**
  * Find a matching remote candidate in this check list.
  * 
  * @param ipAddress The IP address to match on.
  * @param port The port to match on.
  * 
  * @return The candidate, or null if no match was found.
  */
  public ICECandidate findMatchingRemoteCandidate(String ipAddress, int port) {
    synchronized (__candidatePairsLock) {
      for (Iterator iterator = __candidatePairs.iterator(); iterator.hasNext(); ) {
        ICECandidatePair cp = (ICECandidatePair)iterator.next();
        String candidateAddress = cp.getRemoteCandidate().getIPAddress();
        if ((candidateAddress == null ? ipAddress == null : candidateAddress.equals(ipAddress)) && cp.getRemoteCandidate().getPort() == port) {
          return cp.getRemoteCandidate();
        }
      }
      return null;
    }
  }

  /**
  * Returns a string representation of this object.
  * 
  * @return A string.
  */
  public String toString() {
    StringBuilder sb = new StringBuilder();
    // Uses the snapshot, so the lock is not held while each pair formats itself.
    for (ICECandidatePair candidatePair : this.getCandidatePairs()) {
      StringBuilderExtensions.append(sb, StringExtensions.concat(candidatePair.toString(), "\n"));
    }
    // Drops the trailing newline; an empty list yields an empty string.
    return StringExtensions.trimEnd(sb.toString(), new char[]{'\n'});
  }
}
