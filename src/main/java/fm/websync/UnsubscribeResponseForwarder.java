package fm.websync;

import fm.SingleAction;

/**
 * Forwards an unsubscribe response to the target client.
 */
class UnsubscribeResponseForwarder extends SingleAction
{
	final Client source;
	final Client target;
	
	UnsubscribeResponseForwarder(Client source, Client target)
	{
		this.source = source;
		this.target = target;
	}
	
	@Override
	public void invoke(Object context)
	{
		forward((ClientEventArgs)context);
	}
	
	public void forward(ClientEventArgs e)
	{
		try
		{
			target.handleUnsubscribeResponse(e);
		}
		catch (Exception x) {}
	}
}
