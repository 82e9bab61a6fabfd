package com.ellelia.xtest.common.collections.forest;

import java.util.Collection;

/**
 * Represents a modifiable forest whose root's children have children that have children that are leaves.  Elements of this forest 
 * are any nonnull, Objects.
 */
public interface IModifiableForest4 extends IModifiableForest4Sharable {

  /**
   * Adds the given 4-element path to this forest.
   * @param element0 at level 0
   * @param element1 at level 1 with parent <i>element0</i>
   * @param element2 at level 2 with parent <i>element1</i>
   * @param element3 at level 3 with parent <i>element2</i>
   * @return true, if <i>element3</i> was not already present as a child of <i>element2</i>
   */
  public boolean add(Object element0, Object element1, Object element2, Object element3);
  
  /**
   * Adds the children to the node given by the 3-element path.
   * @param element0 at level 0
   * @param element1 at level 1 with parent <i>element0</i>
   * @param element2 at level 2 with parent <i>element1</i>
   * @param children with common parent <i>element2</i>
   * @return true, if this forest was modified by this operation
   */
  public boolean addAll(Object element0, Object element1, Object element2, Collection children);

}
