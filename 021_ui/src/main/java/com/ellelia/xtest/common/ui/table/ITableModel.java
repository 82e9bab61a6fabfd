package com.ellelia.xtest.common.ui.table;

import java.util.List;

/**
 * The rows shown by a table viewer.
 * @param <T> type of the rows
 */
public interface ITableModel<T> {

  /**
   * @return the row at the index, <code>null</code> if out of range
   */
  T getElement( int index );

  /**
   * getElement returns null for an index outside this count.
   */
  int getElementCount();

  /**
   * @return all rows (read only), never <code>null</code>
   */
  List<T> getElements();

  int getColumnCount();

  /**
   * Tells the listeners (the table shown) that the rows changed.
   */
  void refresh();

  /**
   * AbstractTableModel keeps each listener only once.
   */
  void addModelListener( ITableModelListener listener );

  void removeModelListener( ITableModelListener listener );
}
