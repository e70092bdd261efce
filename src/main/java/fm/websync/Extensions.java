/*
 * Maps names to raw JSON strings. Because the map keeps insertion order, setting a name that is
 * already present changes its value but not its place, while removing it and setting it again
 * moves it to the end.
 */
package fm.websync;

import fm.Serializer;

import java.util.LinkedHashMap;

/**
 * The named extension values of a message or args object, each kept as raw JSON, in the order
 * they were set. They travel as the message's "ext" object.
 */
public class Extensions
{
	private LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();

	public String getValueJson(String name)
	{
		return values.get(name);
	}

	/**
	 * A null value removes the name. With validate set, text that is not JSON throws.
	 */
	public void setValueJson(String name, String valueJson, boolean validate)
	{
		if (validate && valueJson != null && !Serializer.isValidJson(valueJson))
		{
			throw new IllegalArgumentException("The value is not valid JSON.");
		}
		if (valueJson == null)
		{
			values.remove(name);
		}
		else
		{
			values.put(name, valueJson);
		}
	}

	public String[] getNames()
	{
		// Returns a new array, so callers may change the map while looping over it.
		return values.keySet().toArray(new String[0]);
	}

	public int getCount()
	{
		return values.size();
	}
}
