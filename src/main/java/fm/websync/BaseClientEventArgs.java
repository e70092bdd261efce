/*
 * Base of the hook args: the client and the method args, both settable and null until set.
 */
package fm.websync;

/**
 * Base of the args passed to the static client hooks: the client and the args of the method call.
 */
public class BaseClientEventArgs
{
	private Client client;
	private BaseInputArgs methodArgs;

	public Client getClient()
	{
		return client;
	}

	public void setClient(Client value)
	{
		client = value;
	}

	public BaseInputArgs getMethodArgs()
	{
		return methodArgs;
	}

	public void setMethodArgs(BaseInputArgs value)
	{
		methodArgs = value;
	}
}
