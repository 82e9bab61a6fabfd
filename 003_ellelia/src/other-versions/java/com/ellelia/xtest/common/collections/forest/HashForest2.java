/*
 * Fixes the depth at 2, so each first-level element maps to a set of second-level elements, and
 * adds two-argument shortcuts for add and addAll.
 */
package com.ellelia.xtest.common.collections.forest;

import java.util.Collection;

/**
 * Convenience class for depth 2.
 * @see HashForest
 * 
 *
 */
public class HashForest2 extends HashForest implements IModifiableForest2 {

  public HashForest2()
  {
    super(2);
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IModifiableForest2#add(Object, Object)
   */
  public final boolean add( Object path0, Object path1 )
  {
    // Adds b to a's leaf set and leaves existing entries alone; it returns true only when b was
    // new.
    return add(UForest.path(path0, path1), false);
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IModifiableForest2#addAll(Object, Collection)
   */
  public final boolean addAll( Object path0, Collection children )
  {
      // At depth 2, a one-element parent path reaches the leaf level directly, so the children go
      // into path0's set.
      return addAll(UForest.path(path0), children, false);
  }

}
