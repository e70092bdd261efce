/*
 * Action that hands message response arguments to the target transfer's processMessageResponse.
 * The context must be a MessageResponseArgs, and processing exceptions are discarded.
 */
package fm.websync;

import fm.SingleAction;

class MessageResponseForwarder extends SingleAction
{
	final MessageTransfer source;
	final MessageTransfer target;
	
	MessageResponseForwarder(MessageTransfer source, MessageTransfer target)
	{
		this.source = source;
		this.target = target;
	}
	
	@Override
	public void invoke(Object context)
	{
		forward((MessageResponseArgs)context);
	}
	
	public void forward(MessageResponseArgs e)
	{
		try
		{
			target.processMessageResponse(e);
		}
		catch (Exception x) {}
	}
}
