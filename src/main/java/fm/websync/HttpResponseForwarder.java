/*
 * Action that forwards an HTTP response to the target transfer's processHttpResponse, casting its
 * context to HttpResponseArgs first.
 */
package fm.websync;

import fm.HttpResponseArgs;
import fm.SingleAction;

class HttpResponseForwarder extends SingleAction
{
	final HttpMessageTransfer source;
	final HttpMessageTransfer target;
	
	HttpResponseForwarder(HttpMessageTransfer source, HttpMessageTransfer target)
	{
		this.source = source;
		this.target = target;
	}
	
	@Override
	public void invoke(Object context)
	{
		forward((HttpResponseArgs)context);
	}
	
	public void forward(HttpResponseArgs e)
	{
		try
		{
			// Only this call is guarded, so exceptions from processing vanish, while a wrong
			// context type still throws from the cast in invoke.
			target.processHttpResponse(e);
		}
		catch (Exception x) {}
	}
}
