/*
 * Adds the four-level convenience methods on top of the three-level ones. Each packs its arguments
 * with UForest.path and forwards to the HashForest array methods, and HashForest4 fixes the depth
 * at 4.
 */
package com.ellelia.xtest.common.collections.forest;

import java.util.Collection;
import java.util.Set;

/**
 * Implementation of IModifiableForest4Sharable based on nested HashMap/HashSet.
 */
public abstract class HashForest4Sharable extends HashForest3Sharable implements IModifiableForest4Sharable
{

  //////////////////////////////////////////////////////////////////////////////
  // Methods
  //////////////////////////////////////////////////////////////////////////////

  protected HashForest4Sharable(int depth)
  {
    super(depth);
  }

  /**
   * {@inheritDoc}
   */
  public final boolean add(Object element0, Object element1, Object element2, boolean removeChildren)
  {
    // At depth 4 a 3-element path lies above the leaves, so the result is true when element2 was
    // already present.
    return add(UForest.path(element0, element1, element2), removeChildren);
  }

  /**
   * {@inheritDoc}
   */
  public final boolean addAll(Object element0, Object element1, Collection children, boolean removeGrandChildren)
  {
    // The children land at level 2, one above the leaves, so each new child gets the EMPTY_SET
    // placeholder.
    return addAll(UForest.path(element0, element1), children, removeGrandChildren);
  }

  /**
   * {@inheritDoc}
   */
  public final boolean remove(Object element0, Object element1, Object element2, Object element3)
  {
    return remove(UForest.path(element0, element1, element2, element3));
  }

  /**
   * {@inheritDoc}
   */
  public final boolean contains(Object element0, Object element1, Object element2, Object element3)
  {
    return contains(UForest.path(element0, element1, element2, element3));
  }

  /**
   * {@inheritDoc}
   */
  public final Set get(Object element0, Object element1, Object element2)
  {
    // At depth 4 this returns a read-only view of the leaves under the 3-element prefix.
    return get(UForest.path(element0, element1, element2));
  }

  /**
   * {@inheritDoc}
   */
  public final Set getAll(int level, Object element0, Object element1, Object element2)
  {
    return getAll(level, UForest.path(element0, element1, element2));
  }

}
