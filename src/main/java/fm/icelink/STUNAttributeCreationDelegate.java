/*
 * Subclasses implement invoke to turn creation arguments into a typed attribute.
 */
package fm.icelink;

/**
 * Builds an attribute from its value; null when the value is malformed.
 */
abstract class STUNAttributeCreationDelegate
{
    public abstract STUNAttribute invoke(STUNAttributeCreationArgs creationArgs);
}
