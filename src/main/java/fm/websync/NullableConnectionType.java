/*
 * Wraps a ConnectionType so its absence can be tested with getHasValue. getValue returns null when
 * none was given.
 */
package fm.websync;

/**
 * A connection type that may be absent (null).
 */
public class NullableConnectionType
{
	private ConnectionType value;

	public NullableConnectionType(ConnectionType value)
	{
		this.value = value;
	}

	public boolean getHasValue()
	{
		return value != null;
	}

	public ConnectionType getValue()
	{
		return value;
	}
}
