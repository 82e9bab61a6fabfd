/*
 * A depth-3 forest that adds whole-path add and leaf-set addAll on top of the shared three-level
 * methods. Both pass false for child removal, which is never used at the leaf level.
 */
package com.ellelia.xtest.common.collections.forest;

import java.util.Collection;

/**
 * Implementation of IModifiableForest3 based on nested HashMap/HashSet.
 */
public class HashForest3 extends HashForest3Sharable implements IModifiableForest3
{

  //////////////////////////////////////////////////////////////////////////////
  // Methods
  //////////////////////////////////////////////////////////////////////////////

  public HashForest3()
  {
    super(3);
  }

  /**
   * {@inheritDoc}
   */
  public final boolean add(Object element0, Object element1, Object element2)
  {
    // Returns true only when element2 was new under element0 and element1.
    return add(UForest.path(element0, element1, element2), false);
  }

  /**
   * {@inheritDoc}
   */
  public final boolean addAll(Object element0, Object element1, Collection children)
  {
    return addAll(UForest.path(element0, element1), children, false);
  }

}
