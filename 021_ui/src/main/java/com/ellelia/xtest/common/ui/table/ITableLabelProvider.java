package com.ellelia.xtest.common.ui.table;

/**
 * Gives the texts shown in the columns of a table.
 */
public interface ITableLabelProvider {

  /**
   * getColumnName and getColumnText take indexes below this count.
   */
  int getColumnCount();

  /**
   * @return header text of the column, never <code>null</code>
   */
  String getColumnName( int index );

  /**
   * @return text of the cell of the row element in the column
   */
  String getColumnText( Object element, int index );
}
