package com.ellelia.xtest.reports.xml.sorter;

/**
 * Interface allowing to get the sortable data object.
 *
 * @param <T> Sortable data.
 */
public interface ISortableData<T> {

  /**
   * Gets the sortable data.
   *
   * @return Sortable data.
   */
  T getData();

}
