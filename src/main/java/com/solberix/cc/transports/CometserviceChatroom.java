/*
 * Holds one lazily created chatroom subscription on Pubnub: start picks a channel id, builds a
 * client from the config keys and subscribes with a ChatroomSubscribeCallback, and unSubscribe
 * leaves that channel.
 */
package com.solberix.cc.transports;

import com.solberix.helpers.EncryptionHelper;
import com.solberix.jsonphp.Config;
import com.solberix.jsonphp.JsonPhp;
import com.solberix.utils.SessionData;
import com.pubnub.api.Pubnub;

public class CometserviceChatroom {

	private Pubnub pubnub;

	private static CometserviceChatroom instance = null;

	private String cometId;

	public static CometserviceChatroom getInstance() {
		if (instance == null) {
			instance = new CometserviceChatroom();
		}
		return instance;
	}

	public void startChatroomCometService(Long chatroomId) {
		try {
			Config config = JsonPhp.getInstance().getConfig();
			// A session comet id wins; otherwise the id is the MD5 of "chatroom_" plus the
			// chatroom id and the three config keys, so chatroom 42 hashes "chatroom_42" followed
			// by those keys.
			cometId = SessionData.getInstance().getChatroomCometId();
			if (cometId == null) {
				cometId = EncryptionHelper.encodeIntoMD5("chatroom_" + chatroomId + config.getKEYA() + config.getKEYB()
						+ config.getKEYC());
			}
			pubnub = new Pubnub(config.getKEYA(), config.getKEYB(), config.getKEYC(), true);
			subscribeChatroom();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void subscribeChatroom() {
		try {
			pubnub.subscribe(cometId, new ChatroomSubscribeCallback(this));
		} catch (Exception e) {

		}
	}

	public void unSubscribe() {
		if (pubnub != null) {
			pubnub.unsubscribe(cometId);
		}
	}

}
