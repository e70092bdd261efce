/*
 * Lets a success callback be used as a SingleAction: invoke passes its arguments unchanged to the
 * subclass's handle method.
 */
package fm.icelink;

import fm.SingleAction;

/**
 * Callback for a STUN transaction answered with a success response.
 */
abstract class ICESendRequestSuccessHandler extends SingleAction<ICESendRequestSuccessArgs>
{
    public abstract void handle(ICESendRequestSuccessArgs args);

    @Override
    public void invoke(ICESendRequestSuccessArgs args)
    {
        handle(args);
    }
}
