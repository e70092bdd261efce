/*
 * Wraps a Reconnect so its absence can be tested with getHasValue. getValue returns null when none
 * was given.
 */
package fm.websync;

/**
 * Reconnect advice that may be absent (null).
 */
public class NullableReconnect
{
	private Reconnect value;

	public NullableReconnect(Reconnect value)
	{
		this.value = value;
	}

	public boolean getHasValue()
	{
		return value != null;
	}

	public Reconnect getValue()
	{
		return value;
	}
}
