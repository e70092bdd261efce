package fm.icelink;

/**
 * Arguments of stopping a signal provider.
 */
public class StopArgs extends fm.Dynamic
{
}
