package com.ellelia.xtest.preference.api;

/**
 * Encapsulates a property value together with its read-only state.
 * The read-only state is encoded by prefacing the value with RO.
 * @see IParasoftPreferenceStore
 */
public class ParasoftProperty {
  /**
   * Marker placed in front of a serialized value to flag it read-only; for example "(final)abc"
   * reads back as value "abc", read-only.
   */
  protected static final String RO = "(final)";
  /**
   * Tells whether this property is final or not. Also see RO.
   */
  protected boolean _readonly = false;
  /**
   * The value of this property.
   * Use setValues() and getValue() to modify/query the value.
   */
  protected String _value = null;
  
  /**
   * Number of marker characters stripped when parsing; 7 for "(final)".
   */
  protected static final int RO_LENGTH = RO.length();
  private static final String DEFAULT = "";
  
  /**
   * Empty constructor.
  */
  public ParasoftProperty() {
    // Starts as an empty, writable value, because setValues treats null that way.
    this(null);
  }
  
  /**
   * Value constructor.
  */
  public ParasoftProperty(String string) {
    setValues(string);
  }
  
  /**
   * Takes the read-only flag explicitly and stores the value as given; a marker prefix in it is
   * not parsed.
   */
  public ParasoftProperty(String value, boolean readonly) {
    if (value == null) {
      value = "";
    }
    setValue0(value);
    _readonly = readonly;
  }
  
  /**
   * Returns the underlying value.
   * Prefaces the state indicator if required.
   * @return a string representing the properties composite value.
  */
  public String toString() {
    // Inverse of setValues(String): the marker is put back only when read-only, so the string
    // round-trips.
    if (_readonly) {
      return RO + _value;
    }
    else {
      return _value;
    }
  }
  
  /**
  * Sets the _readonly flag for this object property.
  * Get with isReadOnly().
  */
  public void setReadOnly(boolean readonly) {
    _readonly = readonly;
  }
  
  /**
  * Set with setReadOnly().
  */
  public boolean isReadOnly() {
    return _readonly;
  }
  
  /**
   * Null becomes the empty string, so getValue never returns null after this call; the read-only
   * flag is left alone.
   */
  public void setValue(String value) {
    if (value == null) {
      value = "";
    }
    setValue0(value);
  }

  public String getValue() {
    return _value;
  }

  /**
   * Parses the serialized form: a leading marker sets read-only and is stripped; null resets to an
   * empty, writable value.
   */
  public void setValues(String x) {
    if (x == null) {
      _value = "";
      _readonly = false;
    }
    else if (x.startsWith(RO)) {
      _readonly = true;
      // A lone marker with nothing after it is read as read-only with an empty value.
      if (x.length() == RO_LENGTH) { //Treat as empty value
        _value = "";
      }
      else {
        setValue0(x.substring(RO_LENGTH));
      }
    }
    else {
      _readonly = false;
      setValue0(x);
    }
  }

  /**
   * Copies value and flag from another property; null resets this one to empty and writable.
   */
  public void setValues(ParasoftProperty values) {
    if (values == null) {
      _value = "";
      _readonly = false;
    }
    else {
      setValue0(values.getValue());
      _readonly = values.isReadOnly();
    }
  }
  
  /**
   * The literals "true" and "false" are interned so many properties holding them share one
   * instance.
   */
  private void setValue0(String value) {
    if (DefaultPreferenceValues.TRUE.equals(value) || DefaultPreferenceValues.FALSE.equals(value)) {
      value = value.intern();
    }
    _value = value;
  }

}
