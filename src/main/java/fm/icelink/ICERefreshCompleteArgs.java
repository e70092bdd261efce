package fm.icelink;

import fm.Dynamic;

/**
 * Arguments of the completion of a TURN refresh.
 */
class ICERefreshCompleteArgs extends Dynamic
{

}
