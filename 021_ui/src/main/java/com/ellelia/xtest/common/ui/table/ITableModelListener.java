package com.ellelia.xtest.common.ui.table;

/**
 * Told when the rows of a table model changed.
 */
public interface ITableModelListener {

  /**
   * The model is passed in, so one listener can serve several models.
   */
  void modelChanged( ITableModel<?> model );
}
