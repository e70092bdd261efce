/*
 * Passes a TCP allocation's expiry to the same server removal routine that UDP allocations use,
 * keyed by the client's address.
 */
package fm.icelink;

import fm.SingleAction;

class TcpAllocationExpiredHandler extends SingleAction<TransportAddress> {
    final Server outer;

    final Server target;

    TcpAllocationExpiredHandler(Server outer, Server target) {
        this.outer = outer;
        this.target = target;
    }

    public void invoke(TransportAddress address) {
        // Any exception from removal is swallowed here.
        try {
            target.onAllocationExpired(address);
        }
        catch (Exception ex) {

        }
    }

}
