/*
 * A depth-2 HashForest in which each level-0 element maps straight to a set of leaves. Both
 * methods pass false for child removal, which has no effect when writing to a leaf set.
 */
package com.ellelia.xtest.common.collections.forest;

import java.util.Collection;

/**
 * Implementation of IModifiableForest2 based on nested HashMap/HashSet.
 */
public class HashForest2 extends HashForest implements IModifiableForest2
{

  //////////////////////////////////////////////////////////////////////////////
  // Methods
  //////////////////////////////////////////////////////////////////////////////

  public HashForest2()
  {
    super(2);
  }

  /**
   * {@inheritDoc}
   */
  public final boolean add(Object element0, Object element1)
  {
    // This is a full-depth path, so true means element1 was newly added under element0.
    return add(UForest.path(element0, element1), false);
  }

  /**
   * {@inheritDoc}
   */
  public final boolean addAll(Object parent, Collection children) {
    return addAll(UForest.path(parent), children, false);
  }

}
