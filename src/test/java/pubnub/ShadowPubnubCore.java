/*
 * A Robolectric shadow that replaces PubnubCore.getPubnubUrl with the static origin, which stays
 * null until a test sets it.
 */
package pubnub;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Points the PubNub client at the PubNub stand-in: the client builds every request URL on the
 * origin this gives. Tests using it name it in @Config with instrumentedPackages "com.pubnub.api".
 */
@Implements(className = "com.pubnub.api.PubnubCore", isInAndroidSdk = false)
public class ShadowPubnubCore {

	/** The stand-in's origin, from PubNubServer.getOrigin. */
	public static String origin;

	@Implementation
	protected String getPubnubUrl() {
		return origin;
	}
}
