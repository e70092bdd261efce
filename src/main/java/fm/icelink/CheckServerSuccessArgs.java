package fm.icelink;

import fm.Dynamic;

/**
 * Passed to the success callback; it repeats the server address, port and timeout from the request
 * alongside what the check discovered.
 */
public class CheckServerSuccessArgs extends Dynamic {

    /**
     * This is the address the server reported back, which can differ from the local address.
     */
    private String _publicIPAddress;
    /**
     * The public IP address discovered through the check.
     */
    public String getPublicIPAddress() {return _publicIPAddress;}    void setPublicIPAddress(String value) {_publicIPAddress = value;}

    private int _publicPort;
    /**
     * The public port discovered through the check.
     */
    public int getPublicPort() {return _publicPort;}    void setPublicPort(int value) {_publicPort = value;}

    private String _serverIPAddress;
    /**
     * The IP address of the server that was checked.
     */
    public String getServerIPAddress() {return _serverIPAddress;}    void setServerIPAddress(String value) {_serverIPAddress = value;}

    private int _serverPort;
    /**
     * The port of the server that was checked.
     */
    public int getServerPort() {return _serverPort;}    void setServerPort(int value) {_serverPort = value;}

    private int _timeout;
    /**
     * The connection check timeout.
     */
    public int getTimeout() {return _timeout;}    void setTimeout(int value) {_timeout = value;}

}
