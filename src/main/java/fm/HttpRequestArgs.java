/*
 * Carries everything one HTTP send needs, namely method, URL, headers, body, timeout and hooks,
 * plus Dynamic's property bag for caller data.
 */
package fm;

import java.util.HashMap;

/**
 * An HTTP request for an {@link HttpTransfer}.
 */
public class HttpRequestArgs extends Dynamic
{
    private String method = "POST";
    private String url;
    /**
     * Starts as an empty map rather than null, so a sender can iterate it without a check.
     */
    private HashMap<String, String> headers = new HashMap<String, String>();
    private String textContent;
    private int timeout;
    private Object sender;
    private SingleAction<HttpRequestCreatedArgs> onRequestCreated;
    /**
     * Each hook is optional; the sender skips a null hook.
     */
    private SingleAction<HttpResponseReceivedArgs> onResponseReceived;

    /**
     * POST unless set.
     */
    public String getMethod()
    {
        return method;
    }

    /**
     * Passed to HttpURLConnection.setRequestMethod, which rejects names it does not support; that
     * failure comes back as status 0.
     */
    public void setMethod(String method)
    {
        this.method = method;
    }

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public HashMap<String, String> getHeaders()
    {
        return headers;
    }

    /**
     * send iterates this map without a null check, so setting null makes every send fail with
     * status 0.
     */
    public void setHeaders(HashMap<String, String> headers)
    {
        this.headers = headers;
    }

    /**
     * The body, sent as UTF-8; null sends none.
     */
    public String getTextContent()
    {
        return textContent;
    }

    public void setTextContent(String textContent)
    {
        this.textContent = textContent;
    }

    /**
     * Milliseconds for connecting and for reading the response; 0 waits for ever.
     */
    public int getTimeout()
    {
        return timeout;
    }

    /**
     * Applied separately to connecting and to each read, so it does not cap the total time of a
     * request.
     */
    public void setTimeout(int timeout)
    {
        this.timeout = timeout;
    }

    public Object getSender()
    {
        return sender;
    }

    public void setSender(Object sender)
    {
        this.sender = sender;
    }

    /**
     * Called before the request is sent.
     */
    public SingleAction<HttpRequestCreatedArgs> getOnRequestCreated()
    {
        return onRequestCreated;
    }

    public void setOnRequestCreated(SingleAction<HttpRequestCreatedArgs> onRequestCreated)
    {
        this.onRequestCreated = onRequestCreated;
    }

    /**
     * Called when a response has arrived, before it is handed back.
     */
    public SingleAction<HttpResponseReceivedArgs> getOnResponseReceived()
    {
        return onResponseReceived;
    }

    public void setOnResponseReceived(SingleAction<HttpResponseReceivedArgs> onResponseReceived)
    {
        this.onResponseReceived = onResponseReceived;
    }
}
