package com.ellelia.xtest.common.ui.table;

/**
 * Orders the rows of a table.
 */
public interface ITableSorter {

  /**
   * @return negative, zero or positive as the first element goes before, with or after the second
   */
  int compare( ITableViewer viewer, Object e1, Object e2 );
}
