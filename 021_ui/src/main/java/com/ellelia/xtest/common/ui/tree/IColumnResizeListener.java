package com.ellelia.xtest.common.ui.tree;

/**
 * Informs about column has been resized in table tree widget.
 */
public interface IColumnResizeListener {

  /**
   * Notify that column has been resized.
   * @param colHeader column resized
   */
  void columnResized( Object colHeader );

}
