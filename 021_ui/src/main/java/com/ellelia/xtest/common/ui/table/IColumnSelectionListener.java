package com.ellelia.xtest.common.ui.table;

/**
 * Told when the user clicks a column header.
 */
public interface IColumnSelectionListener {

  /**
   * Called for a click on a column header; columnIndex is that column's index.
   */
  void columnSelected( int columnIndex );
}
