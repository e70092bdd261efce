/*
 * Describes a client subscribed to a channel by its id and its bound records, with JSON conversion
 * for single clients and arrays through JsonCodec. Record values are looked up by key in the bound
 * records map.
 */
package fm.websync;

import fm.Guid;
import fm.HashMapExtensions;
import fm.Holder;
import fm.Serializable;

import java.util.HashMap;

public class SubscribedClient extends Serializable {
  // #region Static Methods

  public static SubscribedClient fromJson(String value) {

    return JsonCodec.deserializeSubscribedClient(value);

  }

  public static SubscribedClient[] fromJsonMultiple(String value) {

    return JsonCodec.deserializeSubscribedClients(value);

  }

  // #endregion Static Methods

  // #region Static Members

  public static String toJson(SubscribedClient subscribedClient) {
    return JsonCodec.serializeSubscribedClient(subscribedClient);
  }

  public static String toJsonMultiple(SubscribedClient subscribedClient[]) {
    return JsonCodec.serializeSubscribedClients(subscribedClient);
  }

  // #endregion Static Members

  // #region Private Fields

  private HashMap boundRecords;
  /**
   * A plain Guid, unlike the publishing client's NullableGuid, so it stays null until set; the
   * no-argument constructor leaves it unset.
   */
  private Guid clientId;
  // #endregion

  // #region Properties

  public HashMap getBoundRecords() {
    return boundRecords;
  }

  /**
   * Returns null when the map is null or the lookup reports no entry for recordKey; otherwise
   * returns the found Record's value JSON.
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

  public Guid getClientId() {
    return clientId;
  }

  public void setBoundRecords(HashMap value) {
    boundRecords = value;
  }

  public void setClientId(Guid value) {
    clientId = value;
  }

  // #endregion

  // #region Constructors

  public SubscribedClient(Guid clientId, HashMap boundRecords) {
    setClientId(clientId);
    setBoundRecords(boundRecords);
  }

  /**
   * Starts with an empty map so lookups work before any records are assigned.
   */
  public SubscribedClient() {

    // Initialize collections
    setBoundRecords(new HashMap());

  }

  // #endregion

  // #region Public Methods

  public String toJson() {

    return toJson(this);

  }

  // #endregion
}
