/*
 * Adds nothing to BaseClient; the constructor only passes the request URL on.
 */
package fm.websync;

/**
 * A client that sends requests without keeping a stream open; the events of its requests reach
 * it through the Publisher forwarders.
 */
public class Publisher extends BaseClient
{
	public Publisher(String requestUrl)
	{
		super(requestUrl);
	}
}
