package fm;

/**
 * Base of the types that are written to and read from JSON.
 */
public abstract class Serializable
{
}
