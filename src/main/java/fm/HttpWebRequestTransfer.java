/*
 * Implements send with HttpURLConnection: it configures the connection, calls the request hook,
 * writes the optional body, then reads the status and the body as UTF-8. Any exception in that
 * sequence is stored in the response args with status 0, and the response hook runs only when the
 * exchange completed.
 */
package fm;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Sends HTTP requests through java.net.HttpURLConnection.
 */
public class HttpWebRequestTransfer extends HttpTransfer
{
    /**
     * Names this platform to servers.
     */
    public static String getPlatformCode()
    {
        return "java";
    }

    /**
     * An error status still counts as a response: its status and body are returned.
     */
    public HttpResponseArgs send(HttpRequestArgs requestArgs)
    {
        HttpResponseArgs responseArgs = new HttpResponseArgs(requestArgs);
        try
        {
            HttpURLConnection connection = (HttpURLConnection)new URL(requestArgs.getUrl()).openConnection();
            connection.setRequestMethod(requestArgs.getMethod());
            connection.setConnectTimeout(requestArgs.getTimeout());
            connection.setReadTimeout(requestArgs.getTimeout());
            for (Map.Entry<String, String> header : requestArgs.getHeaders().entrySet())
            {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // The hook runs after the method, timeouts and headers were copied to the connection,
            // so only edits it makes to the body text still take effect.
            if (requestArgs.getOnRequestCreated() != null)
            {
                requestArgs.getOnRequestCreated().invoke(new HttpRequestCreatedArgs(requestArgs));
            }
            if (requestArgs.getTextContent() != null)
            {
                // setDoOutput must come before getOutputStream; the stream is closed before the
                // response is read.
                connection.setDoOutput(true);
                try (OutputStream output = connection.getOutputStream())
                {
                    output.write(requestArgs.getTextContent().getBytes(StandardCharsets.UTF_8));
                }
            }
            responseArgs.setStatusCode(connection.getResponseCode());
            // Error statuses are read from the error stream, which may be null, and then the text
            // stays null.
            InputStream input = responseArgs.getStatusCode() >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (input != null)
            {
                try (InputStream body = input)
                {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    for (int length; (length = body.read(buffer)) > 0; )
                    {
                        bytes.write(buffer, 0, length);
                    }
                    responseArgs.setTextContent(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
                }
            }
        }
        catch (Exception ex)
        {
            // A failure at any step, including an exception from the request hook, skips the
            // response hook.
            responseArgs.setStatusCode(0);
            responseArgs.setException(ex);
            return responseArgs;
        }
        if (requestArgs.getOnResponseReceived() != null)
        {
            // An exception thrown here is not caught and leaves send.
            requestArgs.getOnResponseReceived().invoke(new HttpResponseReceivedArgs(responseArgs));
        }
        return responseArgs;
    }
}
