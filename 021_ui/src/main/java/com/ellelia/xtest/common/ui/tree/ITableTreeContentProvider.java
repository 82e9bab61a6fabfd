package com.ellelia.xtest.common.ui.tree;

/**
 * Provides the content for a table tree, it extends ITreeContentProvider interface to serve data
 * model to table tree, beside basic tree model it also contains columns and cells data.
 */
public interface ITableTreeContentProvider extends ITreeContentProvider {

  /**
   * Returns element columns.
   * @return element columns
   */
  Object[] getColumns();

  /**
   * Returns element cell.
   * @param element element
   * @param column column index
   * @return element cell
   */
  Object getCell( Object element, int column );

}
