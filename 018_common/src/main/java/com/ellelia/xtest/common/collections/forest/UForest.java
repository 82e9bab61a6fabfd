/*
 * Provides helpers shared by the forest classes. A cache hands out one EmptyForest per depth, and
 * the path builders pack 1 to 5 elements into a new Object array for the array-based forest
 * methods.
 */
package com.ellelia.xtest.common.collections.forest;

/**
 * Utility methods for IForest implementations.
 */
public final class UForest
{
  //////////////////////////////////////////////////////////////////////////////
  // Fields
  //////////////////////////////////////////////////////////////////////////////

  // cache of empty forests, indexed by depth
  private static EmptyForest[] EMPTY_FOREST = new EmptyForest[8];

  //////////////////////////////////////////////////////////////////////////////
  // Methods
  //////////////////////////////////////////////////////////////////////////////

  private UForest()
  {
  }

  /**
   * Empty forests never change, so one instance per depth is shared by every caller, including the
   * subForest methods.
   */
  public static IForest emptyForest(int depth)
  {
    // The cache doubles until the depth is a valid index; for example, depth 20 grows it from 8 to
    // 16 to 32.
    while( depth >= EMPTY_FOREST.length ) {
      EmptyForest[] old = EMPTY_FOREST;
      EMPTY_FOREST = new EmptyForest[old.length*2];
      System.arraycopy(old, 0, EMPTY_FOREST, 0, old.length);
    }
    // The forest for a depth is created on its first request, and later requests return that same
    // instance.
    if( EMPTY_FOREST[depth] == null ) {
      EMPTY_FOREST[depth] = new EmptyForest(depth);
    }
    return EMPTY_FOREST[depth];
  }
  
  //////////////////////////////////////////////////////////////////////////////
  // Methods: path needed as an object array for IForest methods; each call returns a new array
  //////////////////////////////////////////////////////////////////////////////

  public static Object[] path( Object element )
  {
    return new Object[] { element };
  }

  public static Object[] path( Object element0, Object element1 )
  {
    return new Object[] { element0, element1 };
  }

  public static Object[] path( Object element0, Object element1, Object element2 )
  {
    return new Object[] { element0, element1, element2 };
  }

  public static Object[] path( Object element0, Object element1, Object element2, Object element3 )
  {
    return new Object[] { element0, element1, element2, element3 };
  }

  public static Object[] path( Object element0, Object element1, Object element2, Object element3, Object element4 )
  {
    return new Object[] { element0, element1, element2, element3, element4 };
  }

}
