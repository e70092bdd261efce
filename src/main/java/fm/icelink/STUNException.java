/*
 * Holds two hand-kept tables that must agree: the _codes map for class to code and the switch in
 * createException for code to class, so a new error class needs an entry in both.
 */
package fm.icelink;

import java.util.HashMap;

/**
 * A STUN error (RFC 5389 15.6, RFC 5766 15, RFC 6062 6.3). Each subclass with a wire code maps
 * to it both ways: getCode for a server's error response, createException for a client reading
 * one.
 */
class STUNException extends Exception
{
    /**
     * Keyed by exact class, so a subclass of a listed exception, or STUNException itself, finds no
     * entry and getCode gives 0.
     */
    private static final HashMap<Class, Integer> _codes = new HashMap<Class, Integer>();

    static
    {
        _codes.put(STUNTryAlternateException.class, 300);
        _codes.put(STUNBadRequestException.class, 400);
        _codes.put(STUNUnauthorizedException.class, 401);
        _codes.put(STUNAllocationMismatchException.class, 437);
        _codes.put(STUNStaleNonceException.class, 438);
        _codes.put(STUNWrongCredentialsException.class, 441);
        _codes.put(STUNUnsupportedTransportProtocolException.class, 442);
        _codes.put(STUNConnectionAlreadyExistsException.class, 446);
        _codes.put(STUNConnectionTimeoutOrFailureException.class, 447);
        _codes.put(STUNServerErrorException.class, 500);
    }

    public STUNException(String message)
    {
        super(message);
    }

    /**
     * The wire code of an exception class; 0 when it has none.
     */
    public static int getCode(Class<? extends Exception> type)
    {
        Integer code = _codes.get(type);
        // STUNStaleNonceException.class gives 438, for example, while
        // STUNInvalidTransactionIdException.class, absent from the map, gives 0.
        return (code == null) ? 0 : code;
    }

    /**
     * The exception for an error response's code; null for a code without a class.
     */
    public static STUNException createException(int errorCode, STUNMessage response)
    {
        // Only the 300, 401 and 438 exceptions receive the response message; the rest carry just
        // their fixed text, and a code such as 420 falls to default.
        switch (errorCode)
        {
            case 300: return new STUNTryAlternateException(response);
            case 400: return new STUNBadRequestException();
            case 401: return new STUNUnauthorizedException(response);
            case 437: return new STUNAllocationMismatchException();
            case 438: return new STUNStaleNonceException(response);
            case 441: return new STUNWrongCredentialsException();
            case 442: return new STUNUnsupportedTransportProtocolException();
            case 446: return new STUNConnectionAlreadyExistsException();
            case 447: return new STUNConnectionTimeoutOrFailureException();
            case 500: return new STUNServerErrorException();
            default: return null;
        }
    }
}
