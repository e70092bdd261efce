package fm.websync.chat;

import fm.websync.BaseOutputArgs;

/**
 * Passed to the leave complete callback, after success or failure.
 */
public class LeaveCompleteArgs extends BaseOutputArgs
{
}
