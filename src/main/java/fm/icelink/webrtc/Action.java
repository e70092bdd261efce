/*
 * Narrows fm.SingleAction to an abstract invoke, so each subclass must supply the callback body.
 */
package fm.icelink.webrtc;

import fm.SingleAction;

/**
 * A callback taking one argument.
 */
public abstract class Action<T> extends SingleAction<T> {
	public abstract void invoke(T arg);
}
