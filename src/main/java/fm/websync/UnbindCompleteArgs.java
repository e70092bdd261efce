/*
 * forced is set by package code and is false by default. Only its getter is public.
 */
package fm.websync;

/**
 * Passed to the unbind complete callbacks, after success or failure.
 */
public class UnbindCompleteArgs extends BaseOutputArgs
{
	boolean forced;

	public boolean getForced()
	{
		return forced;
	}
}
