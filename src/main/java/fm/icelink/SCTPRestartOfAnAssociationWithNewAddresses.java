package fm.icelink;

import fm.ArrayExtensions;
import fm.BitAssistant;
import fm.ByteCollection;

import java.util.ArrayList;

class SCTPRestartOfAnAssociationWithNewAddresses
	extends SCTPErrorCause
{
	private SCTPTLVParameter[] _addresses;

	/**
	 * Gets the additional IP addresses.
	 * 
	 * @return The additional IP addresses.
	 */
	public SCTPTLVParameter[] getAddresses()
	{
		return _addresses;
	}

	@Override()
	public byte[] getBytes()
	{
		return SCTPRestartOfAnAssociationWithNewAddresses.getBytes(this);
	}

	public static byte[] getBytes(SCTPRestartOfAnAssociationWithNewAddresses cause)
	{
		ByteCollection data = new ByteCollection();

		// Type
		data.addRange(BitAssistant.getShortBytesFromIntegerNetwork(cause._causeCode));

		// Value
		for (int i = 0; i < ArrayExtensions.getLength(cause.getAddresses()); i++)
		{
			data.addRange(cause.getAddresses()[i].getBytes());
		}

		// Length
		data.insertRange(2, BitAssistant.getShortBytesFromIntegerNetwork(data.getCount() + 2));

		return data.toArray();
	}

	/**
	 * Gets restart of an association with new addresses from array of bytes.
	 * 
	 * @param bytes
	 *            The bytes.
	 * @return The restart of an association with new addresses.
	 */
	public static SCTPRestartOfAnAssociationWithNewAddresses parseBytes(byte[] bytes)
	{
		SCTPRestartOfAnAssociationWithNewAddresses cause = null;

		try
		{
			// The header length field bounds the loop, not the array size.
			int length = BitAssistant.toIntegerFromShortNetwork(bytes, 2);
			int headerLength = 4;

			ArrayList addresses = new ArrayList();

			int currentPos = headerLength;
			while (currentPos < length)
			{
				SCTPTLVParameter address = SCTPTLVParameter.parseBytes(bytes, currentPos);

				// Advances by the re-encoded size, so a parameter that encodes differently from
				// its input shifts every later offset.
				currentPos += ArrayExtensions.getLength(address.getBytes());

				addresses.add(address);
			}

			// No addresses yields an empty array, not null.
			cause = new SCTPRestartOfAnAssociationWithNewAddresses((SCTPTLVParameter[])addresses.toArray(new SCTPTLVParameter[0]));
		}
		catch (Exception ex)
		{
		}

		return cause;
	}

	/**
	 * Creates SCTP Restart Of An Association With New Addresses error cause.
	 * 
	 * @param addresses
	 *            The additional addresses.
	 */
	public SCTPRestartOfAnAssociationWithNewAddresses(SCTPTLVParameter[] addresses)
	{
		super();

		// Cause code 11 identifies this error cause.
		super._causeCode = 11;

		this.setAddresses(addresses);
	}

	/**
	 * Sets the additional IP addresses.
	 * 
	 * @param value
	 *            The additional IP addresses.
	 */
	public void setAddresses(SCTPTLVParameter[] value)
	{
		_addresses = value;
	}
}
