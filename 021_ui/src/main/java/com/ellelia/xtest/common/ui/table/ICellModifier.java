package com.ellelia.xtest.common.ui.table;

/**
 * Edits the cells of a table; a cell is given by its row element and its column property.
 */
public interface ICellModifier {

  /**
   * sProperty is the column property that getColumnProperties gives for the edited column.
   */
  boolean canModify( Object element, String sProperty );

  Object getValue( Object element, String sProperty );

  void modify( Object element, String sProperty, Object value );
}
