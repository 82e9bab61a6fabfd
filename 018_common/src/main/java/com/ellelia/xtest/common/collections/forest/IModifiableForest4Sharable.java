package com.ellelia.xtest.common.collections.forest;

import java.util.Collection;

/**
 * Represents a modifiable forest whose root's children have children that have children that are leaves.  Elements of this forest 
 * are any nonnull, Objects.
 */
public interface IModifiableForest4Sharable extends IModifiableForest3Sharable, IForest4 {

  /**
   * Adds the given 3-element path to this forest.
   * @param element0 at level 0
   * @param element1 at level 1 with parent <i>element0</i>
   * @param element2 at level 2 with parent <i>element1</i>
   * @return true, if <i>element2</i> was present in the parent and the path wasn't added
   */
  public boolean add(Object element0, Object element1, Object element2, boolean replaceChildren);
  
  /**
   * Adds the children to the node identified by the 2-element path.
   * @param element0 at level 0
   * @param element1 at level 1 with parent <i>element0</i>
   * @param children with common parent <i>element1</i>
   * @return true, if this forest was modified by this operation
   */
  public boolean addAll(Object element0, Object element1, Collection children, boolean replaceGrandChildren);

  /**
   * Removes the given 4-element path from this forest.
   * @param element0
   * @param element1
   * @param element2
   * @param element3
   * @return true, if the path was successfully removed
   */
  public boolean remove(Object element0, Object element1, Object element2, Object element3);

}
