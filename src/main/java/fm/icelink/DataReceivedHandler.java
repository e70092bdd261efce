/*
 * Passes peer data from a UDP allocation to the server, which relays it to the client as a data
 * indication if the peer has permission.
 */
package fm.icelink;

import fm.SingleAction;

class DataReceivedHandler extends SingleAction<TURNDataReceivedArgs> {
    final Server outer;

    final Server target;

    DataReceivedHandler(Server outer, Server target) {
        this.outer = outer;
        this.target = target;
    }

    public void invoke(TURNDataReceivedArgs args) {
        // Send failures (IOException) are swallowed here.
        try {
            target.onUdpDataReceived(args);
        }
        catch (Exception ex) {

        }
    }

}
