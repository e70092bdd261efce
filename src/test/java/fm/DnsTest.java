/*
 * Resolves localhost through Dns.resolve and takes, in order through an Events queue, the
 * callback's address array and then the extra state argument, accepting either the IPv4 or the
 * IPv6 loopback address.
 */
package fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class DnsTest
{
    @Test
    public void resolvesLocalhostAndPassesTheStateOn() throws Exception
    {
        final Events events = new Events();
        Dns.resolve("localhost", new DoubleAction<String[], Object>()
        {
            public void invoke(String[] addresses, Object state)
            {
                events.invoke(addresses);
                events.invoke(state);
            }
        }, "state");
        List<String> addresses = Arrays.asList(events.<String[]>next());
        assertTrue(addresses.toString(), addresses.contains("127.0.0.1") || addresses.contains("0:0:0:0:0:0:0:1"));
        assertEquals("state", events.next());
    }
}
