/*
 * Carries the callbacks for a local start. Both start null and are stored as given, with no check
 * that either has been set.
 */
package fm.icelink.webrtc;

import fm.SingleAction;

/**
 * Arguments for starting a local media stream: what to capture, and the callbacks for the outcome.
 */
public class LocalStartArgs extends BaseMediaArgs {
	private SingleAction _onSuccess;
	public SingleAction getOnSuccess() {
		return _onSuccess;
	}
	public void setOnSuccess(SingleAction value) {
		_onSuccess = value;
	}

	private SingleAction _onFailure;
	public SingleAction getOnFailure() {
		return _onFailure;
	}
	public void setOnFailure(SingleAction value) {
		_onFailure = value;
	}
}
