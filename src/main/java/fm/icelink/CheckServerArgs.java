/*
 * Holds the inputs for a server check: the target address and port, a timeout, and success and
 * failure callbacks. The constructor fills in address and port and sets a default timeout. getIpv6
 * works the address family out from the stored address each time it is called, so a later
 * setServerIPAddress changes its answer.
 */
package fm.icelink;

import fm.Dynamic;
import fm.SingleAction;

public class CheckServerArgs extends Dynamic {

    public CheckServerArgs(String serverIPAddress, int serverPort) {
        this.setServerIPAddress(serverIPAddress);
        this.setServerPort(serverPort);
        // Every new instance starts with a timeout of 5000, which setTimeout can replace.
        this.setTimeout(5000);
    }

    public boolean getIpv6() {
        boolean ipv6 = false;

        String serverIPAddress = getServerIPAddress();
        // A null or empty address skips classification, so getIpv6 returns false instead of
        // passing it to LocalNetwork.getAddressType.
        if (!fm.StringExtensions.isNullOrEmpty(serverIPAddress)) {
            AddressType addressType = LocalNetwork.getAddressType(serverIPAddress);
            // Only an address classified as AddressType.IPv6 yields true; any other type leaves
            // the default false.
            if (addressType == null ? AddressType.IPv6 == null : addressType.equals((Object)AddressType.IPv6)) {
                ipv6 = true;
            }
        }

        return ipv6;
    }

    private SingleAction _onFailure;
    /**
     * Called when the check service fails.
     */
    public SingleAction getOnFailure() {return _onFailure;}    public void setOnFailure(SingleAction value) {_onFailure = value;}

    private SingleAction _onSuccess;
    /**
     * Called when the check service succeeds.
     */
    public SingleAction getOnSuccess() {return _onSuccess;}    public void setOnSuccess(SingleAction value) {_onSuccess = value;}

    private String _serverIPAddress;
    /**
     * The IP address of the server to check.
     */
    public String getServerIPAddress() {return _serverIPAddress;}    public void setServerIPAddress(String value) {_serverIPAddress = value;}

    private int _serverPort;
    /**
     * The port of the server to check.
     */
    public int getServerPort() {return _serverPort;}    public void setServerPort(int value) {_serverPort = value;}

    private int _timeout;
    /**
     * The connection check timeout.
     */
    public int getTimeout() {return _timeout;}    public void setTimeout(int value) {_timeout = value;}

}
