/*
 * Action that passes client event arguments to the target client's unsubscribe-response handler.
 * The context must be a ClientEventArgs, and exceptions from the handler are swallowed.
 */
package fm.websync;

import fm.SingleAction;

class ClientEventAction extends SingleAction
{
	final Client source;
	final Client target;
	
	ClientEventAction(Client source, Client target)
	{
		this.source = source;
		this.target = target;
	}
	
	@Override
	public void invoke(Object context)
	{
		relay((ClientEventArgs)context);
	}
	
	public void relay(ClientEventArgs e)
	{
		try
		{
			target.handleUnsubscribeResponse(e);
		}
		catch (Exception x) {}
	}
}
