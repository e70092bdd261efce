package fm.icelink;

/**
 * Arguments of starting a signal provider.
 */
public class StartArgs extends fm.Dynamic
{
}
