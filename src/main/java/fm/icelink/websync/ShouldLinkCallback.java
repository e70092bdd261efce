/*
 * The single decision method that ShouldLinkArgs is passed to.
 */
package fm.icelink.websync;

/**
 * Decides whether a link to a peer is made. Returning false skips that link.
 */
public abstract class ShouldLinkCallback {
	
	public abstract boolean invoke(ShouldLinkArgs args);
	
}
