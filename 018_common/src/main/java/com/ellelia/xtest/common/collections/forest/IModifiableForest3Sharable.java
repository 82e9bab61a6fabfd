package com.ellelia.xtest.common.collections.forest;

import java.util.Collection;

/**
 * Represents a modifiable forest whose root's grandchildren are leaves.  Elements of this forest are any nonnull, Objects.
 */
public interface IModifiableForest3Sharable extends IModifiableForest, IForest3 {

  /**
   * Adds the 2-element path to this forest.
   * @param element0 at level 0
   * @param element1 at level 1 with parent <i>element0</i>
   * @return true, if <i>element</i> was present in the parent and the path wasn't added
   */
  public boolean add(Object element0, Object element1, boolean replaceChildren);
  
  /**
   * Adds the children to the node given by <i>parent</i>.
   * @param parent at level 0
   * @param children with common parent <i>parent</i>
   * @return true, if this forest was modified by this operation
   */
  public boolean addAll(Object parent, Collection children, boolean replaceGrandChildren);

  /**
   * Removes the path of length 3 from this forest.
   * @param element0 at level 0
   * @param element1 at level 1 with parent <i>element0</i>
   * @param element2 at level 2 with parent <i>element1</i>
   * @return true, if the path was successfully removed
   */
  public boolean remove(Object element0, Object element1, Object element2);

}
