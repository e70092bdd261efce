package fm.icelink;

import fm.Dynamic;

/**
 * Arguments of the completion of a create, successful or not.
 */
class ICECreateCompleteArgs extends Dynamic
{

}
