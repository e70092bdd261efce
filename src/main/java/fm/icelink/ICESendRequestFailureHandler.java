/*
 * Lets a failure callback be used as a SingleAction: invoke hands its arguments straight to the
 * subclass's handle method.
 */
package fm.icelink;

import fm.SingleAction;

/**
 * Callback for a STUN transaction that failed.
 */
abstract class ICESendRequestFailureHandler extends SingleAction<ICESendRequestFailureArgs>
{
    public abstract void handle(ICESendRequestFailureArgs args);

    @Override
    public void invoke(ICESendRequestFailureArgs args)
    {
        handle(args);
    }
}
