/*
 * Base for HTTP senders: subclasses supply the blocking send, and this class adds an asynchronous
 * wrapper and URL helpers for queries and wildcard hosts.
 */
package fm;

import java.net.URLEncoder;

/**
 * Sends HTTP requests.
 */
public abstract class HttpTransfer
{
    /**
     * Appends key=value to the query of the URL, both URL-encoded.
     */
    public static String addQueryToUrl(String url, String key, String value)
    {
        try
        {
            return url + (url.indexOf('?') < 0 ? "?" : "&") + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
        }
        catch (Exception ex)
        {
            // Java always supports UTF-8, so this branch is not expected; the helper rethrows the
            // checked exception without wrapping it.
            throw rethrowUnchecked(ex);
        }
    }

    /**
     * Replaces each * in the URL with a random digit, so that a URL such as
     * http://*.example.com spreads its connections over several host names.
     */
    public static String replaceWildcards(String url)
    {
        StringBuilder result = new StringBuilder(url);
        // Searching again from i works because the character at i is now a digit, so the next star
        // found lies further on.
        for (int i = result.indexOf("*"); i >= 0; i = result.indexOf("*", i))
        {
            result.setCharAt(i, (char)('0' + LockedRandomizer.next(10)));
        }
        return result.toString();
    }

    /**
     * Sends the request and waits for the response; failures come back in the response args.
     */
    public abstract HttpResponseArgs send(HttpRequestArgs requestArgs);

    /**
     * Sends the request on a worker thread and hands the response args to the callback.
     */
    public void sendAsync(final HttpRequestArgs requestArgs, final SingleAction<HttpResponseArgs> callback)
    {
        WorkerPool.executor.execute(new Runnable()
        {
            public void run()
            {
                // The callback runs on the worker thread; an exception thrown by send or by the
                // callback does not reach the caller.
                callback.invoke(send(requestArgs));
            }
        });
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
    {
        // The unchecked cast lets a checked exception leave a method that does not declare it; the
        // return is never reached.
        throw (T)thrown;
    }
}
