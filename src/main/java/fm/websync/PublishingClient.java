/*
 * Holds the identity and bound records of the client that published a message, and converts it to
 * and from JSON through JsonCodec. A record's JSON value is fetched by looking up its key in the
 * bound records map.
 */
package fm.websync;

import fm.HashMapExtensions;
import fm.Holder;
import fm.NullableGuid;
import fm.Serializable;

import java.util.HashMap;

public class PublishingClient extends Serializable {
  // #region Static Members

  public static PublishingClient fromJson(String value) {
    return JsonCodec.deserializePublishingClient(value);
  }

  public static String toJson(PublishingClient publishingClient) {
    return JsonCodec.serializePublishingClient(publishingClient);
  }

  // #endregion Static Members

  // #region Private Fields

  private HashMap boundRecords;
  private NullableGuid clientId = new NullableGuid();
  // #endregion

  // #region Properties

  public HashMap getBoundRecords() {
    return boundRecords;
  }

  /**
   * Returns null when no map is set or when the lookup reports the key absent; otherwise returns
   * the found Record's value JSON.
   */
  public String getBoundRecordValueJson(String recordKey) {
    if (getBoundRecords() == null) {
      return null;
    }
    final Holder holder = new Holder((Record) null);
    boolean contains = HashMapExtensions.tryGetValue(getBoundRecords(), recordKey, holder);
    Record record = (Record) holder.getValue();
    return !(contains) ? null : record.getValueJson();
  }

  public NullableGuid getClientId() {
    return clientId;
  }

  public void setBoundRecords(HashMap value) {
    boundRecords = value;
  }

  public void setClientId(NullableGuid value) {
    clientId = value;
  }

  // #endregion

  // #region Constructors

  public PublishingClient() {
    // Initialize collections
    setBoundRecords(new HashMap());
  }

  /**
   * Unlike the no-argument constructor, this keeps whatever map is passed, including null, which
   * getBoundRecordValueJson then treats as having no records.
   */
  public PublishingClient(NullableGuid clientId, HashMap boundRecords) {
    setClientId(clientId);
    setBoundRecords(boundRecords);
  }

  // #endregion

  // #region Public Methods

  public String toJson() {
    return toJson(this);
  }

  // #endregion
}
