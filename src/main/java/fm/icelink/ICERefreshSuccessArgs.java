package fm.icelink;

import fm.Dynamic;

/**
 * Arguments of a successful TURN refresh.
 */
class ICERefreshSuccessArgs extends Dynamic
{

}
