package fm.icelink.websync;

import fm.websync.BaseOutputArgs;

/**
 * Arguments for the leave conference complete callback, after success or failure.
 */
public class LeaveConferenceCompleteArgs extends BaseOutputArgs {

}
