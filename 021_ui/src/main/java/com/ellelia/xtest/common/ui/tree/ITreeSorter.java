package com.ellelia.xtest.common.ui.tree;

/**
 * Sort elements in tree. 
 */
public interface ITreeSorter {

  /**
   * Compare two elements.
   * @param viewer tree viewer
   * @param e1 the first element
   * @param e2 the second element
   * @return a negative number if the first element is less than the second element;
   * the value {@code 0} if the first element is equal to the second element;
   * and a positive number if the first element is greater than the second element
   */
  int compare( ITreeViewer viewer, Object e1, Object e2 );

}
