/*
 * Hands the onResponseReceived hook the response args and reaches the request through them rather
 * than through a field of its own.
 */
package fm;

/**
 * Raised when an HTTP response has arrived.
 */
public class HttpResponseReceivedArgs
{
    private HttpResponseArgs responseArgs;

    public HttpResponseReceivedArgs(HttpResponseArgs responseArgs)
    {
        this.responseArgs = responseArgs;
    }

    public HttpRequestArgs getRequestArgs()
    {
        return responseArgs.getRequestArgs();
    }

    public HttpResponseArgs getResponseArgs()
    {
        return responseArgs;
    }
}
