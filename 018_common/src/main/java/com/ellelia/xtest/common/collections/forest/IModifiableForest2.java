package com.ellelia.xtest.common.collections.forest;

import java.util.Collection;

/**
 * Represents a modifiable forest whose root's children are leaves.  Elements of the forest are any nonnull, Objects.
 */
public interface IModifiableForest2 extends IModifiableForest, IForest2 {

  /**
   * Adds the element to the given parent element.
   * @param parent
   * @param element
   * @return true, if <i>element</i> was not already present in <i>parent</i>
   */
  public boolean add(Object parent, Object element);
  
  /**
   * Adds the children to the given parent element.
   * @param parent
   * @param children
   * @return true, if this forest was modified by this operation
   */
  public boolean addAll(Object parent, Collection children);

}
