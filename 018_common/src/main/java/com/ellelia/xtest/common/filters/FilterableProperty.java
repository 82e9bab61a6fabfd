package com.ellelia.xtest.common.filters;

/**
 * Class representing a single filterable property.
 */
public class FilterableProperty {

  /**
   * Identity comes from the key alone; name is for display and the default value can change.
   */
  private String _sName = null;
  private String _sKey = null;
  private String _sDefaultValue = null;

  /**
   * Public constructor for local use, without default value.
   * Default value will be null.
   * @param sName Property name.
   * @param sKey Property key.
   */
  public FilterableProperty(String sName, String sKey) {
    this(sName, sKey, null);
  }

  /**
   * Public constructor.
   * @param sName Property name.
   * @param sKey Property key.
   * @param sDefaultValue Property default value.
   */
  public FilterableProperty(String sName, String sKey, String sDefaultValue) {
    _sName = sName;
    _sKey = sKey;
    _sDefaultValue = sDefaultValue;

  }

  /**
   * Returns name of this property.
   * @return Property name.
   */
  public String getName() {
    return _sName;
  }

  /**
   * Returns key of this property.
   * @return Property key.
   */
  public String getKey() {
    return _sKey;
  }

  /* (non-Javadoc)
   * @see java.lang.Object#equals(java.lang.Object)
   */
  public boolean equals(Object object) {
    if( !(object instanceof FilterableProperty)) {
      return false;
    }

    FilterableProperty property = (FilterableProperty)object;
	// Equality and hashCode use only the key, so properties with different names but the same key
	// are equal. The key must not be null.
	return _sKey.equals(property._sKey);
  }

  /* (non-Javadoc)
   * @see java.lang.Object#hashCode()
   */
  public int hashCode() {
    return _sKey.hashCode();
  }

  /* (non-Javadoc)
   * @see java.lang.Object#toString()
   */
  public String toString() {
    // The display name, not the key, is used as the string form.
    return _sName;
  }

  /**
   * Returns default value for this property.
   * @return Default value, may be <code>null</code>.
   */
  public String getDefaultValue() {
    return _sDefaultValue;
  }

  public void setDefaultValue(String sDefaultValue){
     _sDefaultValue = sDefaultValue;
  }

}
