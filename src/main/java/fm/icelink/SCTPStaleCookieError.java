package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;
import fm.NullableLong;

class SCTPStaleCookieError
	extends SCTPErrorCause
{
	private long _measureOfStaleness;

	/**
	 * Gets the microsecond measure of staleness.
	 * 
	 * @return the microsecond measure of staleness.
	 */
	public long getMeasureOfStaleness()
	{
		return _measureOfStaleness;
	}

	@Override()
	public byte[] getBytes()
	{
		return SCTPStaleCookieError.getBytes(this);
	}

	public static byte[] getBytes(SCTPStaleCookieError cause)
	{
		ByteCollection data = new ByteCollection();

		// Type
		data.addRange(BitAssistant.getShortBytesFromIntegerNetwork(cause._causeCode));

		// Length
		data.addRange(BitAssistant.getShortBytesFromIntegerNetwork(8));

		// Value
		data.addRange(BitAssistant.getIntegerBytesFromLongNetwork(cause.getMeasureOfStaleness()));

		return data.toArray();
	}

	/**
	 * Gets stale cookie error cause from array of bytes.
	 * 
	 * @param bytes
	 *            The bytes.
	 * @return The stale cookie error cause.
	 */
	public static SCTPStaleCookieError parseBytes(byte[] bytes)
	{
		SCTPStaleCookieError staleCookie = null;

		try
		{
			// Parsed value is always present, so the wrapper always has a value here.
			staleCookie = new SCTPStaleCookieError(new NullableLong(BitAssistant.toLongFromIntegerNetwork(bytes, 4)));
		}
		catch (Exception ex)
		{
		}

		return staleCookie;
	}

	/**
	 * Creates SCTP Stale Cookie error cause.
	 * 
	 * @param measureOfStaleness
	 *            The microsecond measure of staleness.
	 */
	public SCTPStaleCookieError(NullableLong measureOfStaleness)
	{
		// No explicit super() call; the implicit one runs before the code is set to 3.
		super._causeCode = 3;
		// A missing staleness value becomes 0.
		this.setMeasureOfStaleness(measureOfStaleness.getHasValue() ? measureOfStaleness.getValueOrDefault() : 0);
	}

	/**
	 * Sets the microsecond measure of staleness.
	 * 
	 * @param value
	 *            The microsecond measure of staleness.
	 */
	public void setMeasureOfStaleness(long value)
	{
		_measureOfStaleness = value;
	}
}
