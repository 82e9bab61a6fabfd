package com.ellelia.jtest.common.model;

/**
 * A named column whose default value is fixed at construction.
 */
public class TableColumnModel {

  private String _columnName;

  private final Object _defaultValue;

  /**
   * A null name is replaced by an empty string, so getName never returns null.
   */
  public TableColumnModel( String name, Object defaultvalue ) {
    _defaultValue = defaultvalue;
    _columnName = name;
    if( _columnName == null ) {
      _columnName = "";
    }
  }

  public Object getDefaultValue() {
    return _defaultValue;
  }

  public String getName() {
    return _columnName;
  }
}
