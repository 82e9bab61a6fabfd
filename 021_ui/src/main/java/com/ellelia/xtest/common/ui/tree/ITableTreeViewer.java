package com.ellelia.xtest.common.ui.tree;

/**
 * A tree viewer with columns: the content provider is an {@link ITableTreeContentProvider}, the
 * column headers are laid out by an {@link IColumnHeaderLayoutProvider}.
 */
public interface ITableTreeViewer extends ITreeViewer {

  /**
   * Lays out the column headers of the tree.
   */
  void setColumnHeaderLayoutProvider( IColumnHeaderLayoutProvider provider );

  IColumnHeaderLayoutProvider getColumnHeaderLayoutProvider();

  /**
   * These listeners are told when the user moves a column.
   */
  void addColumnMoveListener( IColumnMoveListener listener );

  void removeColumnMoveListener( IColumnMoveListener listener );

  /**
   * These listeners are told when the user resizes a column.
   */
  void addColumnResizeListener( IColumnResizeListener listener );

  void removeColumnResizeListener( IColumnResizeListener listener );
}
