package fm.icelink;

import fm.Dynamic;

/**
 * Passed to the failure callback; the setters are package-private, so only this package fills it
 * in.
 */
public class CheckServerFailureArgs extends Dynamic {

    /**
     * Holds the failure cause; it is not checked for null here.
     */
    private Exception _exception;
    /**
     * The exception.
     */
    public Exception getException() {return _exception;}    void setException(Exception value) {_exception = value;}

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
