/*
 * Filled in by a sender: the status and body when a reply arrives, or status 0 and the exception
 * on failure.
 */
package fm;

/**
 * The outcome of an HTTP request: the status and body of the response, or the exception that
 * kept it from arriving (status 0).
 */
public class HttpResponseArgs
{
    private HttpRequestArgs requestArgs;
    /**
     * Zero until set, the same value a failure records.
     */
    private int statusCode;
    /**
     * Null when the reply had no readable body, for example an error status without an error
     * stream.
     */
    private String textContent;
    private Exception exception;

    public HttpResponseArgs(HttpRequestArgs requestArgs)
    {
        this.requestArgs = requestArgs;
    }

    public HttpRequestArgs getRequestArgs()
    {
        return requestArgs;
    }

    public int getStatusCode()
    {
        return statusCode;
    }

    public void setStatusCode(int statusCode)
    {
        this.statusCode = statusCode;
    }

    public String getTextContent()
    {
        return textContent;
    }

    public void setTextContent(String textContent)
    {
        this.textContent = textContent;
    }

    public Exception getException()
    {
        return exception;
    }

    public void setException(Exception exception)
    {
        this.exception = exception;
    }
}
