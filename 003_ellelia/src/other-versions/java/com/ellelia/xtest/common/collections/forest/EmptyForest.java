/*
 * Stands for a forest of a given depth that holds no elements: every lookup returns the immutable
 * empty set, the single-element contains overloads are always false, and the array form of
 * contains is true only for a null or empty path, which names the root.
 */
package com.ellelia.xtest.common.collections.forest;

import java.util.Collections;
import java.util.Set;

/**
 * An empty {@link IForest}.
 * 
 * @see UForest#emptyForest(int)
 *
 */
public class EmptyForest extends AbstractForest {

  public EmptyForest( int depth )
  {
    super(depth);
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IForest#get()
   */
  public final Set get()
  {
    return Collections.EMPTY_SET;
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IForest#contains(Object[])
   */
  public final boolean contains( Object[] path )
  {
    // A null or zero-length path names the root, which even an empty forest contains; any longer
    // path is absent.
    return (path == null || path.length == 0); // $codepro.audit.disable booleanMethodNamingConvention
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IForest#get(Object[])
   */
  public final Set get( Object[] path )
  {
    return Collections.EMPTY_SET;
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IForest#getAll(int)
   */
  public final Set getAll( int level )
  {
    return Collections.EMPTY_SET;
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IForest#getAll(int, Object[])
   */
  public final Set getAll( int level, Object[] prefixPath )
  {
    return Collections.EMPTY_SET;
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IForest#isEmpty()
   */
  public final boolean isEmpty()
  {
    return true;
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IForest#subForest(Object[])
   */
  public final IForest subForest( Object[] parentPath )
  {
    // Each path element takes one level off the depth. For example, depth 3 with a one-element
    // path gives an empty forest of depth 2, while a two-element path leaves depth 1 and gives
    // null, the same rule HashForest.subForest uses. A null path keeps the full depth.
    int newdepth = getDepth();
    if( parentPath != null ) {
      newdepth -= parentPath.length;
      if( newdepth <= 1 ) {
        return null;
      }
    }
    return UForest.emptyForest(newdepth);
  }

  /**
   * @see java.lang.Object#toString()
   */
  public String toString()
  {
    // Shows only the depth, e.g. {empty: 3}.
    return new StringBuilder("{empty: ").append(getDepth()).append('}').toString();
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IForest#contains(Object)
   */
  public boolean contains( Object path0 )
  {
    return false;
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IForest#contains(Object, Object)
   */
  public boolean contains( Object path0, Object path1 )
  {
    return false;
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IForest#get(Object)
   */
  public Set get( Object path0 )
  {
    return Collections.EMPTY_SET;
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IForest#getAll(int,Object)
   */
  public Set getAll( int level, Object prefixPath0 )
  {
    return Collections.EMPTY_SET;
  }

}
