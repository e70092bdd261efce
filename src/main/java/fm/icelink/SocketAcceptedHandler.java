/*
 * Passes a peer socket accepted on a TCP allocation's relayed port to the server, which hands it
 * to that allocation's control connection.
 */
package fm.icelink;

import fm.SingleAction;

class SocketAcceptedHandler extends SingleAction<TURNSocketAcceptedArgs> {
    final Server outer;

    final Server target;

    SocketAcceptedHandler(Server outer, Server target) {
        this.outer = outer;
        this.target = target;
    }

    public void invoke(TURNSocketAcceptedArgs args) {
        // Exceptions from the hand-off are swallowed here.
        try {
            target.onSocketAccepted(args);
        }
        catch (Exception ex) {

        }
    }

}
