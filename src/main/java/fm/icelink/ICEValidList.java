/*
 * Keeps the pairs in a list ordered by priority and guards every method with the instance lock, so
 * adds and reads from different threads do not interleave.
 */
package fm.icelink;

import java.util.ArrayList;

/**
 * The valid list of a component (RFC 5245 7.1.3.2.2): the pairs whose checks succeeded, each
 * once, sorted by pair priority, highest first.
 */
class ICEValidList
{
    private ArrayList<ICECandidatePair> _candidatePairs = new ArrayList<ICECandidatePair>();

    public synchronized void addCandidatePair(ICECandidatePair candidatePair)
    {
        // contains uses equals, so a pair already present is ignored and the list is left
        // unchanged.
        if (_candidatePairs.contains(candidatePair))
        {
            return;
        }
        int i = 0;
        // The comparison is >=, so a new pair goes after every pair of equal priority. For
        // example, adding 7 to priorities [10, 7, 7, 3] stops the loop at index 3 and gives [10,
        // 7, 7, 7, 3].
        while (i < _candidatePairs.size() && _candidatePairs.get(i).getPriority() >= candidatePair.getPriority())
        {
            i++;
        }
        _candidatePairs.add(i, candidatePair);
    }

    public synchronized ICECandidatePair[] getCandidatePairs()
    {
        // Returns a new array, so callers can iterate it without the lock while later adds go on.
        return _candidatePairs.toArray(new ICECandidatePair[0]);
    }

    public synchronized boolean getHasNominated()
    {
        // On an empty list this returns false, and it returns true as soon as any one pair is
        // nominated.
        for (ICECandidatePair candidatePair : _candidatePairs)
        {
            if (candidatePair.getNominated())
            {
                return true;
            }
        }
        return false;
    }
}
