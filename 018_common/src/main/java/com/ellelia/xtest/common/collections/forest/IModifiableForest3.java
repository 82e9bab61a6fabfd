package com.ellelia.xtest.common.collections.forest;

import java.util.Collection;

/**
 * Represents a modifiable forest whose root's grandchildren are leaves.  Elements of this forest are any nonnull, Objects.
 */
public interface IModifiableForest3 extends IModifiableForest3Sharable {

  /**
   * Adds the 3-element path to this forest.
   * @param element0 at level 0
   * @param element1 at level 1 with parent <i>element0</i>
   * @param element2 at level 2 with parent <i>element1</i>
   * @return true, if this forest was modified
   */
  public boolean add(Object element0, Object element1, Object element2);
  
  /**
   * Adds the children to the node given by the 2-element path.
   * @param element0 at level 0
   * @param element1 at level 1 with parent <i>element0</i>
   * @param children with common parent <i>element1</i>
   * @return true, if this forest was modified by this operation
   */
  public boolean addAll(Object element0, Object element1, Collection children);

}
