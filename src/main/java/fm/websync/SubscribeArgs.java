/*
 * Collects the inputs for a subscribe request: one or more channels, an optional tag, the
 * auto-resubscribe setting and callbacks for completion, failure, success and received messages.
 * Channels are kept in one array that the single and multiple forms share, through Extensible
 * helpers. The tag lives in the inherited extension store under the key fm.tag as serialized JSON.
 */
package fm.websync;

import fm.NullableBoolean;
import fm.Serializer;
import fm.SingleAction;
import fm.StringExtensions;

public class SubscribeArgs extends BaseInputArgs {
  // #region Private Fields

  private NullableBoolean _autoResubscribe;
  /**
   * The constructors never set this; only the package-private setIsResubscribe changes it.
   */
  private boolean _isResubscribe;
  private SingleAction _onComplete;
  private SingleAction _onFailure;
  private SingleAction _onReceive;
  private SingleAction _onSuccess;
  /**
   * Backs both getChannel and getChannels; setChannel and setChannels each replace it, so
   * whichever runs last wins.
   */
  String __channels[];
  // #endregion

  // #region Public Properties

  public NullableBoolean getAutoResubscribe() {
    return _autoResubscribe;
  }

  public String getChannel() {
    return Extensible.sharedGetChannel(__channels);
  }

  public String[] getChannels() {
    return Extensible.sharedGetChannels(__channels);
  }

  // #endregion

  // #region Internal Properties

  boolean getIsResubscribe() {
    return _isResubscribe;
  }

  // #endregion

  // #region Public Properties

  public SingleAction getOnComplete() {
    return _onComplete;
  }

  public SingleAction getOnFailure() {
    return _onFailure;
  }

  public SingleAction getOnReceive() {
    return _onReceive;
  }

  // #endregion

  // #region Public Properties

  public SingleAction getOnSuccess() {
    return _onSuccess;
  }

  // #endregion

  // #region Constructors

  public SubscribeArgs(String channel) {
    // Every constructor starts auto-resubscribe as a fresh NullableBoolean rather than null.
    _autoResubscribe = new NullableBoolean();
    setChannel(channel);
  }

  public SubscribeArgs(String channel, String tag) {
    _autoResubscribe = new NullableBoolean();
    setChannel(channel);
    setTag(tag);
  }

  public SubscribeArgs(String channels[]) {
    _autoResubscribe = new NullableBoolean();
    setChannels(channels);
  }

  public SubscribeArgs(String channels[], String tag) {
    _autoResubscribe = new NullableBoolean();
    setChannels(channels);
    setTag(tag);
  }

  // #endregion

  public String getTag() {
    // Reads the fm.tag extension and deserializes it, doing so twice; when that yields null,
    // returns the empty string instead.
    return (
      (Serializer.deserializeString(super.getExtensionValueJson("fm.tag")) != null)
        ? Serializer.deserializeString(super.getExtensionValueJson("fm.tag"))
        : StringExtensions.empty
    );
  }

  // #region Properties

  public void setAutoResubscribe(NullableBoolean value) {
    _autoResubscribe = value;
  }

  public void setChannel(String value) {
    __channels = Extensible.sharedSetChannel(value);
  }

  public void setChannels(String value[]) {
    __channels = Extensible.sharedSetChannels(value);
  }

  void setIsResubscribe(boolean value) {
    _isResubscribe = value;
  }

  // #endregion

  public void setOnComplete(SingleAction value) {
    _onComplete = value;
  }

  public void setOnFailure(SingleAction value) {
    _onFailure = value;
  }

  public void setOnReceive(SingleAction value) {
    _onReceive = value;
  }

  public void setOnSuccess(SingleAction value) {
    _onSuccess = value;
  }

  public void setTag(String value) {
    // A null tag is stored as the serialized empty string, so getTag gives the same result for
    // null and empty input.
    super.setExtensionValueJson(
      "fm.tag",
      Serializer.serializeString((value == null) ? StringExtensions.empty : value),
      false
    );
  }
}
