package com.ellelia.xtest.common.ui.tree;

/**
 * Filters elements in tree. 
 */
public interface ITreeFilter {

  /**
   * Select elements which meet filter criteria.
   * @param viewer tree viewer
   * @param parent parent element
   * @param element element to check
   * @return true if element meet filter criteria
   */
  boolean select( ITreeViewer viewer, Object parent, Object element );

}
