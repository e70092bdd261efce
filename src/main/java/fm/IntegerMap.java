package fm;

import java.util.HashMap;

/**
 * A map from string keys to integers.
 */
public class IntegerMap extends HashMap<String, Integer>
{
}
