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

  /**
   * One reusable array per path length from 1 to 5, shared by every caller.
   */
  private static final Object[][] PATH_ARRAYS = new Object[5][];
  static {
    for (int i = 0; i < PATH_ARRAYS.length; ++i) {
      // Index i holds an array of length i+1, so path(a,b) uses PATH_ARRAYS[1].
      PATH_ARRAYS[i] = new Object[i+1];
    }
  }

  //////////////////////////////////////////////////////////////////////////////
  // Methods
  //////////////////////////////////////////////////////////////////////////////

  private UForest()
  {
  }

  public static IForest emptyForest(int depth)
  {
    // Doubles the cache until the depth fits, for example 8 to 16 for depth 10; the growth and
    // fill are not synchronized.
    while( depth >= EMPTY_FOREST.length ) {
      EmptyForest[] old = EMPTY_FOREST;
      EMPTY_FOREST = new EmptyForest[old.length*2];
      System.arraycopy(old, 0, EMPTY_FOREST, 0, old.length);
    }
    // Created lazily; a concurrent first call may create two instances, which behave the same.
    if( EMPTY_FOREST[depth] == null ) {
      EMPTY_FOREST[depth] = new EmptyForest(depth);
    }
    return EMPTY_FOREST[depth];
  }
  
  //////////////////////////////////////////////////////////////////////////////
  // Methods: path needed as an object array for IForest methods; these methods reuse one shared array per length
  //////////////////////////////////////////////////////////////////////////////

  public static Object[] path( Object element )
  {
    // Overwrites the shared array, so the result is only valid until the next path call of the
    // same length and must not be stored or used from two threads.
    PATH_ARRAYS[0][0] = element;
    return PATH_ARRAYS[0];
  }

  public static Object[] path( Object element0, Object element1 )
  {
    PATH_ARRAYS[1][0] = element0;
    PATH_ARRAYS[1][1] = element1;
    return PATH_ARRAYS[1];
  }

  public static Object[] path( Object element0, Object element1, Object element2 )
  {
    PATH_ARRAYS[2][0] = element0;
    PATH_ARRAYS[2][1] = element1;
    PATH_ARRAYS[2][2] = element2;
    return PATH_ARRAYS[2];
  }

  public static Object[] path( Object element0, Object element1, Object element2, Object element3 )
  {
    PATH_ARRAYS[3][0] = element0;
    PATH_ARRAYS[3][1] = element1;
    PATH_ARRAYS[3][2] = element2;
    PATH_ARRAYS[3][3] = element3;
    return PATH_ARRAYS[3];
  }

  public static Object[] path( Object element0, Object element1, Object element2, Object element3, Object element4 )
  {
    PATH_ARRAYS[4][0] = element0;
    PATH_ARRAYS[4][1] = element1;
    PATH_ARRAYS[4][2] = element2;
    PATH_ARRAYS[4][3] = element3;
    PATH_ARRAYS[4][4] = element4;
    return PATH_ARRAYS[4];
  }

}
