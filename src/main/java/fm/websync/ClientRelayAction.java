/*
 * Action that passes client event arguments to the target client's bind-response handler; invoke
 * casts the context to ClientEventArgs and drops handler exceptions.
 */
package fm.websync;

import fm.SingleAction;

class ClientRelayAction extends SingleAction
{
	final Client source;
	final Client target;
	
	ClientRelayAction(Client source, Client target)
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
			target.handleBindResponse(e);
		}
		catch (Exception x) {}
	}
}
