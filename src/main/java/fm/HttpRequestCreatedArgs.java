/*
 * Gives the onRequestCreated hook the request args object itself, so the hook can edit it.
 */
package fm;

/**
 * Raised before an HTTP request is sent.
 */
public class HttpRequestCreatedArgs
{
    private HttpRequestArgs requestArgs;

    public HttpRequestCreatedArgs(HttpRequestArgs requestArgs)
    {
        this.requestArgs = requestArgs;
    }

    public HttpRequestArgs getRequestArgs()
    {
        return requestArgs;
    }
}
