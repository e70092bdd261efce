/*
 * Holds one lazily created Pubnub subscription for one-on-one messages on the channel passed to
 * startCometService, delivered to a OneOnOneSubscribeCallback.
 */
package com.solberix.cc.transports;

import com.solberix.jsonphp.Config;
import com.solberix.jsonphp.JsonPhp;
import com.pubnub.api.Pubnub;

public class CometserviceOneOnOne {

	private Pubnub pubnub;

	private static CometserviceOneOnOne instance = null;

	private String channel;

	public static CometserviceOneOnOne getInstance() {
		if (instance == null) {
			instance = new CometserviceOneOnOne();
		}
		return instance;
	}
	
	public void startCometService(String channel) {
		try {
			// Stored before the client is built, so unSubscribe targets the channel of the latest
			// start.
			this.channel = channel;
			Config config = JsonPhp.getInstance().getConfig();		
			pubnub = new Pubnub(config.getKEYA(), config.getKEYB(), config.getKEYC(), true);
			subscribeChannel();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void subscribeChannel() {
		try {			
			pubnub.subscribe(channel, new OneOnOneSubscribeCallback(this));
		} catch (Exception e) {
		
		}
	}

	public void unSubscribe() {
		// Does nothing until a start has built a client.
		if (pubnub != null) {
			pubnub.unsubscribe(channel);
		}
	}

}
