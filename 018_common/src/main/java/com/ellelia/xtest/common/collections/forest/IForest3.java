package com.ellelia.xtest.common.collections.forest;

import java.util.Set;

/**
 * Represents a forest whose root's children have children that are leaves.  Elements of this forest are any nonnull, 
 * Objects.
 */
public interface IForest3 extends IForest 
{
  /**
   * Returns whether this forest contains the given 3-element path.
   * @param element0 at depth 1
   * @param element1 at depth 2
   * @param element2 at depth 3
   * @return true, if this forest contains the given 3-element path
   */
  public boolean contains(Object element0, Object element1, Object element2);

  /**
   * Returns the elements that are strictly at level 2 of the forest and are children of the given 2-element path at levels 0 and 1.
   * @param element0 at depth 1
   * @param element1 at depth 2
   * @return the elements that are strictly at level 2 of the forest and are children of the given 2-element path at levels 0 and 1
   */
  public Set get(Object element0, Object element1);

  /**
   * Returns the elements that are strictly at level <i>depth</i> of the forest and are children of the given 2-element path at levels 0 and 1.
   * @param depth &gt;=0 level
   * @param element0 at depth 1
   * @param element1 at depth 2
   * @return the elements that are strictly at level <i>depth</i> of the forest and are children of the given 2-element path at levels 0 and 1
   */
  public Set getAll(int depth, Object element0, Object element1);

}
