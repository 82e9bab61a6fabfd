/*
 * A depth-4 forest whose extra methods write to leaf sets: add with four elements, and addAll
 * under a three-element prefix. Both pass false for child removal.
 */
package com.ellelia.xtest.common.collections.forest;

import java.util.Collection;

/**
 * Implementation of IModifiableForest4 based on nested HashMap/HashSet.
 */
public class HashForest4 extends HashForest4Sharable implements IModifiableForest4
{

  //////////////////////////////////////////////////////////////////////////////
  // Methods
  //////////////////////////////////////////////////////////////////////////////

  public HashForest4()
  {
    super(4);
  }

  /**
   * {@inheritDoc}
   */
  public final boolean add(Object element0, Object element1, Object element2, Object element3)
  {
    // Returns true only when element3 was not yet a child of element2 on this path.
    return add(UForest.path(element0, element1, element2, element3), false);
  }

  /**
   * {@inheritDoc}
   */
  public final boolean addAll(Object element0, Object element1, Object element2, Collection children)
  {
    return addAll(UForest.path(element0, element1, element2), children, false);
  }

}
