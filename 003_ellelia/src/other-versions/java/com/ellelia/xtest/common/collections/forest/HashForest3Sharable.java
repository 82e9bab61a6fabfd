package com.ellelia.xtest.common.collections.forest;

import java.util.Collection;
import java.util.Set;

/**
 * Convenience class for depth 3 that allows leaf values to be shared among multiple forest leaves.
 * 
 *
 */
public abstract class HashForest3Sharable extends HashForest implements IModifiableForest3Sharable
{

  /**
   * Depth is left to subclasses, so HashForest4Sharable can reuse these three-argument helpers at
   * depth 4.
   */
  protected HashForest3Sharable(int depth) {
    super(depth);
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IForest3Sharable#contains(Object, Object, Object)
   */
  public final boolean contains( Object path0, Object path1, Object path2 )
  {
    // Under a depth-4 subclass this checks a three-element prefix path rather than a complete leaf
    // path.
    return contains(UForest.path(path0, path1, path2));
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IForest3Sharable#get(Object, Object)
   */
  public final Set get( Object path0, Object path1 )
  {
    return get(UForest.path(path0, path1));
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IForest3Sharable#getAll(int, Object, Object)
   */
  public final Set getAll( int level, Object prefixPath0, Object prefixPath1 )
  {
    return getAll(level, UForest.path(prefixPath0, prefixPath1));
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IModifiableForest3Sharable#add(Object, Object, boolean)
   */
  public final boolean add( Object path0, Object path1, boolean removeChildren )
  {
    // A two-element path. With removeChildren set, the subtree below an existing path1 is replaced
    // by an empty placeholder.
    return add(UForest.path(path0, path1), removeChildren);
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IModifiableForest3Sharable#addAll(Object, Collection, boolean)
   */
  public final boolean addAll( Object path0, Collection children, boolean removeGrandChildren )
  {
    // Adds the children directly below path0. With removeGrandChildren set, the existing subtrees
    // under those children are cleared.
    return addAll(UForest.path(path0), children, removeGrandChildren);
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IModifiableForest3Sharable#remove(Object, Object, Object)
   */
  public final boolean remove( Object path0, Object path1, Object path2 )
  {
    // Removes a three-element path. At depth 3 this is a leaf; at depth 4 it removes the whole
    // subtree under that node.
    return remove(UForest.path(path0, path1, path2));
  }

}
