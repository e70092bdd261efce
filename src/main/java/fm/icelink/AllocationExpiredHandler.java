/*
 * Passes a UDP allocation's expiry, given as the client's address, to the server, which removes
 * and closes that allocation if it is still mapped.
 */
package fm.icelink;

import fm.SingleAction;

class AllocationExpiredHandler extends SingleAction<TransportAddress> {
    final Server outer;

    final Server target;

    AllocationExpiredHandler(Server outer, Server target) {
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
