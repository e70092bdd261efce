/*
 * Wraps a message received on a subscribed channel, adding the channel name and decoding the
 * fm.publishing extension to tell who published it.
 */
package fm.websync;

import fm.Guid;

public class SubscribeReceiveArgs extends BaseReceiveArgs {
  // #region Internal Properties

  String __channel;
  // #endregion

  // #region Getters/Setters

  public String getChannel() {
    return __channel;
  }

  public PublishingClient getPublishingClient() {
    final String publishingJson = super.getExtensionValueJson("fm.publishing");
    return PublishingClient.fromJson(publishingJson);
  }

  /**
   * Returns false when the publisher, the local client or the publisher's id is missing; otherwise
   * compares the publisher's id with the local client's id. Each getPublishingClient call parses
   * the extension JSON again.
   */
  public boolean getWasSentByMe() {
    if (
      (getPublishingClient() == null) ||
      (super.getClient() == null) ||
      !getPublishingClient().getClientId().getHasValue()
    ) {
      return false;
    }
    final Guid value = getPublishingClient().getClientId().getValue();
    return (value == null)
      ? (value == super.getClient().getClientId())
      : value.equals(super.getClient().getClientId());
  }

  public SubscribeReceiveArgs(String channel, String clientId, byte[] valueBytes, ConnectionType connectionType, int messageTypes) {

    super(clientId, valueBytes, connectionType, messageTypes);

    this.__channel = channel;

  }

  // #endregion Getters/Setters
}
