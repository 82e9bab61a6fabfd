/*
 * Supplies the three-level convenience methods for HashForest3 and HashForest4Sharable by packing
 * arguments with UForest.path and forwarding to HashForest. The subclass sets the depth, so the
 * same 2-element calls sit one or two levels above the leaves.
 */
package com.ellelia.xtest.common.collections.forest;

import java.util.Collection;
import java.util.Set;

/**
 * Implementation of IModifiableForest3Sharable based on nested HashMap/HashSet.
 */
public abstract class HashForest3Sharable extends HashForest implements IModifiableForest3Sharable
{

  //////////////////////////////////////////////////////////////////////////////
  // Methods
  //////////////////////////////////////////////////////////////////////////////

  protected HashForest3Sharable(int depth)
  {
    super(depth);
  }

  /**
   * {@inheritDoc}
   */
  public final boolean contains(Object element0, Object element1, Object element2)
  {
    return contains(UForest.path(element0, element1, element2));
  }

  /**
   * {@inheritDoc}
   */
  public final Set get(Object element0, Object element1)
  {
    return get(UForest.path(element0, element1));
  }

  /**
   * {@inheritDoc}
   */
  public final Set getAll(int level, Object element0, Object element1)
  {
    return getAll(level, UForest.path(element0, element1));
  }

  /**
   * {@inheritDoc}
   */
  public final boolean add(Object element0, Object element1, boolean removeChildren)
  {
    // The 2-element path is shorter than the depth in both subclasses, so true means element1 was
    // already under element0.
    return add(UForest.path(element0, element1), removeChildren);
  }

  /**
   * {@inheritDoc}
   */
  public final boolean addAll(Object parent, Collection children, boolean removeGrandChildren) {
    // The children become level-1 nodes with placeholder containers. Existing ones are reset only
    // when removeGrandChildren is set.
    return addAll(UForest.path(parent), children, removeGrandChildren);
  }

  /**
   * {@inheritDoc}
   */
  public final boolean remove(Object element0, Object element1, Object element2)
  {
    return remove(UForest.path(element0, element1, element2));
  }

}
