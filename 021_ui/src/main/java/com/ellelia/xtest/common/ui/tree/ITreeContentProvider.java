package com.ellelia.xtest.common.ui.tree;

/**
 * Provides the content for a tree, it has to implement the <code>ITreeContentProvider</code>
 * interface.
 */
public interface ITreeContentProvider {

  /**
   * Return the root elements of the tree.
   * @param inputElement inputElement the input element
   * @return the root elements
   */
  public Object[] getElements( Object inputElement );

  /**
   * Returns the child elements of the given parent element.
   * @param parentElement the parent element
   * @return an array of child elements
   */
  public Object[] getChildren( Object parentElement );

  /**
   * Returns the parent for the given element, or {@code null} indicating that the parent can't be
   * computed.
   * @param element the element, must be contained in the tree
   * @return the parent element, or {@code null} if it has none or if the parent cannot be
   * computed
   */
  public Object getParent( Object element );

  /**
   * Returns whether the given element has children.
   * @param element the element
   * @return {@code true} if the given element has children, and {@code false} if it has no
   * children.
   */
  public boolean hasChildren( Object element );

}
