/*
 * Abstract callback that fills one named property of context from JSON.
 */
package fm;

/**
 * Sets the property named key of context from its raw JSON value.
 */
public abstract class DeserializeCallback
{
    public abstract void invoke(Object context, String json, String key);
}
