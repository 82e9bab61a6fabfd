package com.ellelia.xtest.common.ui.tree;

/**
 * Informs about column has been moved in table tree widget.
 */
public interface IColumnMoveListener {

  /**
   * Notify that column has been moved.
   * @param colHeader column was moved
   * @param prevHeaders columns headers prior change
   */
  void columnMoved( Object colHeader, Object[] prevHeaders );

}
