package fm.websync;

import fm.Dynamic;
import fm.Global;
import fm.Serializer;

import java.util.Objects;

/**
 * A keyed JSON value with a private flag. Every public setter marks the record dirty.
 */
public class Record extends Dynamic {
  // #region Static Methods

  public static Record fromJson(String value) {
    return JsonCodec.deserializeRecord(value);
  }

  public static String toJson(Record record) {
    return JsonCodec.serializeRecord(record);
  }

  public static Record[] fromJsonMultiple(String value) {
    return JsonCodec.deserializeRecords(value);
  }

  public static String toJsonMultiple(Record[] value) {
    return JsonCodec.serializeRecords(value);
  }

  // #endregion Static Methods

  // #region Fields

  private String key;
  private boolean privateFlag;
  private String valueJson;
  private boolean validatingJson;

  // #endregion

  // #region Properties

  public String getKey() {
    return key;
  }

  /**
   * Gets whether the record is private.
   *
   * @return flag
   */
  public boolean getPrivate() {
    return privateFlag;
  }

  /**
   * Whether the JSON assigned to the record value is checked for validity.
   *
   * @return validating
   */
  boolean getValidatingJson() {
    return validatingJson;
  }

  public String getValueJson() {
    return valueJson;
  }

  public void setKey(String value) {
    // Thrown unchecked through sneakyThrow, so callers see no declared exception.
    if (value == null) throw sneakyThrow(new Exception("key cannot be null."));
    key = value;
    setIsDirty(true);
  }

  public void setPrivate(boolean value) {
    privateFlag = value;
    setIsDirty(true);
  }

  /**
   * Sets whether the JSON assigned to the record value is checked for validity.
   *
   * @param value validating
   */
  void setValidatingJson(boolean value) {
    validatingJson = value;
  }

  public void setValueJson(String value) {
    // Validation runs only while validatingJson is set, and null always passes. The constructor
    // enables validation before assigning the value, so invalid JSON passed to a constructor
    // throws.
    if (
      getValidatingJson() &&
      (value != null) &&
      !Serializer.isValidJson(value)
    ) throw sneakyThrow(new Exception("value is not valid JSON."));
    valueJson = value;
    setIsDirty(true);
  }

  // #endregion

  // #region Constructors

  public Record(String key, String valueJson) {
    this(key, valueJson, false);
  }

  public Record(String key, String valueJson, boolean privateFlag) {
    // Must precede setValueJson so the initial value is validated.
    setValidatingJson(true);
    setKey(key);
    setValueJson(valueJson);
    setPrivate(privateFlag);
  }

  public Record(String key) {
    this(key, null);
  }

  // #endregion

  // #region Methods

  public Record duplicate() {
    // Goes through the public constructor, so the copy has validation on and starts dirty.
    return new Record(getKey(), getValueJson(), getPrivate());
  }

  @Override
  public boolean equals(Object o) {

    final Record record = (Record) Global.tryCast(o, Record.class);

    // A non-Record or null argument gives record == null, and record == this is then false.
    // Otherwise the records are equal when key, value JSON and private flag all match.
    return (record == null)
      ? (record == this)
      : (record == this || (Objects.equals(getKey(), record.getKey())
        && Objects.equals(getValueJson(), record.getValueJson())
        && getPrivate() == record.getPrivate()));

  }

  @Override
  public int hashCode() {
    // Combines the same three fields equals compares, so equal records hash alike. Null fields are
    // skipped instead of contributing zero.
    int hashCode = 17;
    if (getKey() != null) {
      hashCode = (hashCode * 23) + getKey().hashCode();
    }
    if (getValueJson() != null) {
      hashCode = (hashCode * 23) + getValueJson().hashCode();
    }

    // Boolean
    hashCode = (hashCode * 23) + new Boolean(getPrivate()).hashCode();

    return hashCode;
  }

  public String toJson() {
    return toJson(this);
  }

  @Override
  public String toString() {
    return toJson();
  }

  // Throws a checked exception without declaring it.
  private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
    // The unchecked cast lets a checked Exception escape without a throws clause; the declared
    // return value is never produced.
    throw (T) thrown;
  }

  // #endregion Methods
}
