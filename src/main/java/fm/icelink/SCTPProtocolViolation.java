package fm.icelink;

import fm.BitAssistant;
import fm.ByteCollection;

class SCTPProtocolViolation
	extends SCTPErrorCause
{
	private byte[] _additionalInfo;

	/**
	 * Gets the protocol violation cause-specific information.
	 * 
	 * @return the protocol violation cause-specific information.
	 */
	public byte[] getAdditionalInfo()
	{
		return _additionalInfo;
	}

	@Override()
	public byte[] getBytes()
	{
		return SCTPProtocolViolation.getBytes(this);
	}

	public static byte[] getBytes(SCTPProtocolViolation cause)
	{
		ByteCollection data = new ByteCollection();

		// Type
		data.addRange(BitAssistant.getShortBytesFromIntegerNetwork(cause._causeCode));

		// Value
		if (cause.getAdditionalInfo() != null)
		{
			data.addRange(cause.getAdditionalInfo());
		}

		// Length
		data.insertRange(2, BitAssistant.getShortBytesFromIntegerNetwork(data.getCount() + 2));

		return data.toArray();
	}

	/**
	 * Gets protocol violation error cause from array of bytes.
	 * 
	 * @param bytes
	 *            The bytes.
	 * @return The protocol violation error cause.
	 */
	public static SCTPProtocolViolation parseBytes(byte[] bytes)
	{
		SCTPProtocolViolation cause = null;

		try
		{
			// Offset 2 holds the total cause length including the 4-byte header.
			int length = BitAssistant.toIntegerFromShortNetwork(bytes, 2);

			byte[] additionalInfo = null;
			// A length of 4 or less leaves the info null, so a rebuilt cause has no value bytes.
			if (length > 4)
			{
				additionalInfo = new byte[length - 4];
				for (int i = 0; i < length - 4; i++)
				{
					// Reads past the array end throw and are caught, making the result null.
					additionalInfo[i] = bytes[i + 4];
				}
			}

			cause = new SCTPProtocolViolation(additionalInfo);
		}
		catch (Exception ex)
		{
		}

		return cause;
	}

	/**
	 * Creates a SCTP protocol violation error cause.
	 */
	public SCTPProtocolViolation()
	{
		super();

		// Cause code 13 is fixed for this type in both constructors.
		super._causeCode = 13;
	}

	/**
	 * Creates a SCTP protocol violation error cause.
	 * 
	 * @param additionalInfo
	 *            The additional info.
	 */
	public SCTPProtocolViolation(byte[] additionalInfo)
	{
		super();

		super._causeCode = 13;
		this.setAdditionalInfo(additionalInfo);
	}

	/**
	 * Sets the protocol violation cause-specific information.
	 * 
	 * @param value
	 *            the protocol violation cause-specific information.
	 */
	public void setAdditionalInfo(byte[] value)
	{
		_additionalInfo = value;
	}
}
