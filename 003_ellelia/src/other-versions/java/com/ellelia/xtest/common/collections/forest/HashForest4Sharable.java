package com.ellelia.xtest.common.collections.forest;

import java.util.Collection;
import java.util.Set;

/**
 * Convenience class for depth 4 that allows leaf values to be shared among multiple forest leaves.
 * 
 *
 */
public abstract class HashForest4Sharable extends HashForest3Sharable implements IModifiableForest4Sharable {

  /**
   * Passes the depth through to HashForest3Sharable; subclasses supply 4.
   */
  protected HashForest4Sharable(int depth) {
    super(depth);
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IModifiableForest4Sharable#add(Object,Object,Object,boolean)
   */
  public final boolean add( Object path0, Object path1, Object path2, boolean removeChildren )
  {
    // A three-element path sits one level above the leaves at depth 4. With removeChildren set,
    // that node's leaf set is reset to the empty placeholder.
    return add(UForest.path(path0, path1, path2), removeChildren);
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IModifiableForest4Sharable#addAll(Object, Object, Collection,boolean)
   */
  public final boolean addAll( Object path0, Object path1, Collection children, boolean removeGrandChildren )
  {
    // Adds the children under [path0, path1]. With removeGrandChildren set, each child's leaf set
    // is cleared.
    return addAll(UForest.path(path0, path1), children, removeGrandChildren);
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IForest4Sharable#remove(Object, Object, Object, Object)
   */
  public final boolean remove( Object path0, Object path1, Object path2, Object path3 )
  {
    // A four-element path is a complete leaf path, so this removes only that one leaf.
    return remove(UForest.path(path0, path1, path2, path3));
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IForest4Sharable#contains(Object, Object, Object, Object)
   */
  public final boolean contains( Object path0, Object path1, Object path2, Object path3 )
  {
    return contains(UForest.path(path0, path1, path2, path3));
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IForest4Sharable#get(Object, Object, Object)
   */
  public final Set get( Object path0, Object path1, Object path2 )
  {
    // Returns the leaf elements under the three-element path.
    return get(UForest.path(path0, path1, path2));
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IForest4Sharable#getAll(int, Object, Object, Object)
   */
  public final Set getAll( int level, Object prefixPath0, Object prefixPath1, Object prefixPath2 )
  {
    return getAll(level, UForest.path(prefixPath0, prefixPath1, prefixPath2));
  }

}
