package com.ellelia.xtest.common.collections.forest;

import java.util.Collection;

/**
 * Convenience class for depth 4 that requires a {@link #clear() no-arg constructor}.
 * 
 * <p>
 * <span style='color:red'> If <code>HashForest4</code> is <i>intended</i> to be subclassed,
 * provide a protected, no-arg constructor in the subclass:
 * <pre>protected <i>MySubclass</i>() { super(); }</pre>
 * and instantiate the subclass using a public static creation method:
 * <pre>public static <i>MySubclass</i> newInstance() { return new <i>MySubclass</i>(); }</pre></span>.
 * </p><p>
 * To clone a <code>HashForest4</code>, create an instance using the no-arg constructor and invoke {
 * <code>addAll()</code> for each element in the source.
 * </p><p>
 * To create a forest of forests, use {@link HashForest4Sharable} or one of the implementations of
 * {@link IModifiablePathTreeForest}. One <b>can</b> provide a no-arg constructor for such implementations in order to
 * {@link #clear() clear} a forest.
 * </p>
 * @see HashForest

 */
public class HashForest4 extends HashForest4Sharable implements IModifiableForest4 {

  /**
   * Fixed at depth 4, so the innermost Sets sit under three levels of maps.
   */
  public HashForest4()
  {
    super(4);
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IModifiableForest4#add(Object, Object, Object, Object)
   */
  public final boolean add( Object path0, Object path1, Object path2, Object path3 )
  {
    // Adds a full-length leaf path without removing anything.
    return add(UForest.path(path0, path1, path2, path3), false);
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IModifiableForest4#addAll( Object, Object, Object,Collection)
   */
  public final boolean addAll( Object path0, Object path1, Object path2, Collection children )
  {
      // Adds the children to the leaf set under the three-element parent path.
      return addAll(UForest.path(path0, path1, path2), children, false);
  }

}
