/*
 * Gives every message and args object a mutable set of named JSON extensions on top of its dynamic
 * values. The static helpers map the args classes' one-array storage to single and plural views: a
 * single getter reads element 0, a single setter wraps its value in a new one-element array, and
 * the plural ones pass arrays through without copying.
 */
package fm.websync;

import fm.Dynamic;

/**
 * Base of messages and args objects: dynamic values plus extensions. The static helpers back
 * the paired single/multiple properties (channel/channels, key/keys, record/records) that the
 * args classes keep in one array.
 */
public class Extensible extends Dynamic
{
	/**
	 * Never null: the initialiser and setExtensions both supply an object.
	 */
	private Extensions extensions = new Extensions();

	public Extensions getExtensions()
	{
		return extensions;
	}

	/**
	 * The object is shared, not copied; null gives an empty set.
	 */
	public void setExtensions(Extensions value)
	{
		extensions = value == null ? new Extensions() : value;
	}

	public String getExtensionValueJson(String name)
	{
		return extensions.getValueJson(name);
	}

	public void setExtensionValueJson(String name, String valueJson)
	{
		setExtensionValueJson(name, valueJson, true);
	}

	public void setExtensionValueJson(String name, String valueJson, boolean validate)
	{
		extensions.setValueJson(name, valueJson, validate);
	}

	/**
	 * Copies every extension of the source into this object's own set.
	 */
	public void copyExtensions(Extensible source)
	{
		Extensions from = source.getExtensions();
		for (String name : from.getNames())
		{
			// Names that already exist are overwritten, names absent from the source are kept, and
			// values are not validated again.
			extensions.setValueJson(name, from.getValueJson(name), false);
		}
	}

	/**
	 * The first channel, or null.
	 */
	public static String sharedGetChannel(String[] channels)
	{
		return channels == null || channels.length == 0 ? null : channels[0];
	}

	public static String[] sharedGetChannels(String[] channels)
	{
		return channels;
	}

	public static String[] sharedSetChannel(String channel)
	{
		// A null channel still gives a one-element array holding null, not an empty array.
		return new String[] { channel };
	}

	public static String[] sharedSetChannels(String[] channels)
	{
		return channels;
	}

	public static String sharedGetKey(Record[] records)
	{
		Record record = sharedGetRecord(records);
		return record == null ? null : record.getKey();
	}

	public static String[] sharedGetKeys(Record[] records)
	{
		if (records == null)
		{
			return null;
		}
		// Keys come out in record order; a null element throws NullPointerException.
		String[] keys = new String[records.length];
		for (int i = 0; i < records.length; i++)
		{
			keys[i] = records[i].getKey();
		}
		return keys;
	}

	public static Record sharedGetRecord(Record[] records)
	{
		return records == null || records.length == 0 ? null : records[0];
	}

	public static Record[] sharedGetRecords(Record[] records)
	{
		return records;
	}

	public static Record[] sharedSetKey(String key)
	{
		return new Record[] { new Record(key) };
	}

	public static Record[] sharedSetKeys(String[] keys)
	{
		if (keys == null)
		{
			return null;
		}
		Record[] records = new Record[keys.length];
		for (int i = 0; i < keys.length; i++)
		{
			// Each key becomes a new Record built from the key alone, in the same order.
			records[i] = new Record(keys[i]);
		}
		return records;
	}

	public static Record[] sharedSetRecord(Record record)
	{
		return new Record[] { record };
	}

	public static Record[] sharedSetRecords(Record[] records)
	{
		return records;
	}
}
