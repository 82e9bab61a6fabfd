package com.ellelia.jtest.common.model;

/**
 * One cell of a table, holding a column index, the data and whether it is editable. Only the data
 * and the editable flag can change after construction.
 */
public class TableCellModel {

  private final int _type;

  private final int _columnIndex;

  private boolean _canModify;

  private Object _data;

  /**
   * The type defaults to -1.
   */
  public TableCellModel( int index, Object d, boolean canmodify ) {
    // -1 marks an undefined type
    this( index, d, canmodify, -1 );
  }

  public TableCellModel( int index, Object d, boolean canmodify, int type ) {
    _columnIndex = index;
    _data = d;
    _canModify = canmodify;
    _type = type;
  }

  public int getType() {
    return _type;
  }
  
  public int getColumnIndex() {
    return _columnIndex;
  }

  public Object getData() {
    return _data;
  }

  /**
   * Throws ClassCastException if the data is not a String; null data gives null.
   */
  public String getStringValue() {
    return (String)_data;
  }
  
  public Integer getIntegerValue() {
    // Data must be a numeric String. Otherwise this throws ClassCastException or
    // NumberFormatException.
    return Integer.parseInt( (String)_data );
  }
  
  public boolean getBooleanValue() {
    // True only when the text form of the data is "true", case-sensitive; null counts as false.
    return _data == null ? false : Boolean.TRUE.toString().equals( _data.toString() );
  }
  
  public void setData( Object d ) {
    _data = d;
  }

  public boolean canModify() {
    return _canModify;
  }

  /**
   * Package-private, so only this package can change whether a cell is editable.
   */
  void setCanModify(boolean canmodify) {
    _canModify = canmodify;
  }
}
