package com.ellelia.xtest.common.ui.tree;

/**
 * Provides column header parameters as header width, height, isFillParent flags prior to creating
 * table tree widget.
 */
public interface IColumnHeaderLayoutProvider {

  /**
   * Used when a provider has no specific height; the value is in pixels of the header row shared
   * by all columns.
   */
  public static final int DEFAULT_HEADER_HEIGHT = 17;
  /**
   * Fallback column width used when no width is configured for a header.
   */
  public static final int DEFAULT_HEADER_WIDTH = 70;

  /**
   * Returns header height for all columns.
   * @return header height for all columns
   */
  int getHeaderHeight();

  /**
   * Returns header width for given column.
   * @param header column header
   * @return header width for given column
   */
  int getHeaderWidth( Object header );

  /**
   * Check is column will fill parent.
   * @param header column header
   * @return is column will fill parent
   */
  boolean isFill( Object header );

  /**
   * Check if column is sortable.
   * @param header column header
   * @return true if column is sortable
   */
  boolean isColumnSortable( Object header );

  /**
   * Returns column ID.
   * @param header column header
   * @return column ID
   */
  String getColumnId( Object header );

  /**
   * Returns initially sorted column.
   * @return sorted column
   */
  Object getInitialSortedColumn();

  /**
   * Returns initial sorting for sorted column.
   * @return initial sorting
   */
  ColumnSorting getInitialSorting();

  /**
   * Check if column is movable to other position or not.
   * @param header column header
   * @return true if column is movable
   */
  boolean isColumnMovable( Object header );

  /**
   * Sort column mode.
   */
  public enum ColumnSorting {
    /**
     * NO_SORT means the initially sorted column, if any, is shown without a sort direction.
     */
    NO_SORT, DESCENDING_SORT, ASCENDING_SORT;
  }

}
