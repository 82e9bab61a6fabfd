package com.ellelia.xtest.common.collections.forest;

import java.util.Collection;

/**
 * Represents a modifiable forest.  Elements of the forest are any nonnull, Objects.
 */
public interface IModifiableForest extends IForest
{
  /**
   * Returns a view that delegates to this forest rather than a copy.
   */
  public IForest readOnly();
  
  /**
   * Removes all elements from this forest.
   */
  public void clear();

  /**
   * Adds the path of elements to this forest.  Missing nodes on the path are created.  If the last element is already present
   * and <i>replaceGrandChildren</i> is true, its children are removed.
   * @param path the path of elements to add
   * @return true, if <i>element</i> was present in the parent and the path wasn't added
   */
  public boolean add(Object[] path, boolean replaceGrandChildren);

  /**
   * Convenience method that delegates to {@link #add(Object[], boolean)}.
   * @param element to add at level 0
   * @return true, if <i>element</i> was present in the parent and the path wasn't added
   */
  public boolean add(Object element, boolean replaceChildren);

  /**
   * Adds the children to the given parent element.
   * @param parentPath where to add the rest of the path
   * @return true, if this forest was modified by this operation
   */
  public boolean addAll(Object[] parentPath, Collection children, boolean replaceGrandChildren);

  /**
   * Removes the path of elements from this forest, together with all of its descendants.
   * @param path
   * @return true, if the path of elements was removed from this forest
   */
  public boolean remove(Object[] path);

  /**
   * Convenience method that delegates to {@link #remove(Object[])}.
   * @param element at level 0
   * @return true, if the element was removed from this forest
   */
  public boolean remove(Object element);

  /**
   * Convenience method that delegates to {@link #remove(Object[])}.
   * @param element0 at level 0
   * @param element1 at level 1 with parent <i>element0</i>
   * @return true, if the element was removed from this forest
   */
  public boolean remove(Object element0, Object element1);

}
