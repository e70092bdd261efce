/*
 * Runs a JDK HttpServer on a free loopback port that echoes back the method, raw query,
 * Content-Type and body with status 201. One request goes through HttpWebRequestTransfer
 * asynchronously, and the test checks both its completion and response-received callbacks. The
 * same request is then sent synchronously after the server stops.
 */
package fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import org.junit.Test;

public class HttpWebRequestTransferTest
{
    @Test
    public void postsTheBodyAndReturnsStatusAndBodyOrTheFailure() throws Exception
    {
        // Port 0 lets the system choose a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler()
        {
            public void handle(HttpExchange exchange) throws java.io.IOException
            {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream input = exchange.getRequestBody();
                // Reads the whole request body a byte at a time until read returns -1.
                for (int b; (b = input.read()) >= 0; )
                {
                    body.write(b);
                }
                byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
                    + exchange.getRequestHeaders().getFirst("Content-Type") + " " + body.toString("UTF-8")).getBytes("UTF-8");
                exchange.sendResponseHeaders(201, answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            }
        });
        server.start();

        HttpRequestArgs requestArgs = new HttpRequestArgs();
        // The '*' wildcard must come back replaced by a single digit, as the regex requires.
        String url = HttpTransfer.replaceWildcards("http://127.0.0.1:" + server.getAddress().getPort() + "/*");
        assertTrue(url, url.matches("http://127\\.0\\.0\\.1:\\d+/\\d"));
        // Query values are form-encoded, so "a b" arrives as "a+b", and the platform code shows in
        // the echo as "java".
        requestArgs.setUrl(HttpTransfer.addQueryToUrl(HttpTransfer.addQueryToUrl(url, "token", "a b"), "src", HttpWebRequestTransfer.getPlatformCode()));
        requestArgs.getHeaders().put("Content-Type", "application/json");
        requestArgs.setTextContent("[{\"channel\":\"/meta/handshake\"}]");
        requestArgs.setTimeout(5000);
        Events received = new Events();
        // The raw SingleAction casts let Events, which takes Object, serve as these typed
        // callbacks.
        requestArgs.setOnResponseReceived((SingleAction)received);
        Events responses = new Events();
        new HttpWebRequestTransfer().sendAsync(requestArgs, (SingleAction)responses);

        HttpResponseArgs response = responses.next();
        assertNull(response.getException());
        assertEquals(201, response.getStatusCode());
        assertEquals("POST token=a+b&src=java application/json [{\"channel\":\"/meta/handshake\"}]", response.getTextContent());
        // The response-received callback carries the very object that the completion callback got.
        assertSame(response, received.<HttpResponseReceivedArgs>next().getResponseArgs());

        server.stop(0);
        // With the server stopped, send returns status 0 with the exception set instead of
        // throwing.
        HttpResponseArgs refused = new HttpWebRequestTransfer().send(requestArgs);
        assertEquals(0, refused.getStatusCode());
        assertNotNull(refused.getException());
    }
}
