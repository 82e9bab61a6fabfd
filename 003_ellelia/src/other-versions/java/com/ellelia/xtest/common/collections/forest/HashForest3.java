package com.ellelia.xtest.common.collections.forest;

import java.util.Collection;

/**
 * Convenience class for depth 3 that requires a {@link #clear() no-arg constructor}.
 * 
 * <p>
 * <span style='color:red'> If <code>HashForest3</code> is <i>intended</i> to be subclassed,
 * provide a protected, no-arg constructor in the subclass:
 * <pre>protected <i>MySubclass</i>() { super(); }</pre>
 * and instantiate the subclass using a public static creation method:
 * <pre>public static <i>MySubclass</i> newInstance() { return new <i>MySubclass</i>(); }</pre></span>
 * </p><p>
 * To clone a <code>HashForest3</code>, create an instance using the no-arg constructor and invoke <code>addAll()</code>
 * for each element in the source.
 * </p><p>
 * To create a forest of forests, use {@link HashForest3Sharable} or one of the implementations of
 * {@link IModifiablePathTreeForest}. One <b>can<b> provide a no-arg constructor for such implementations in order to
 * {@link #clear()} a forest.
 * </p>
 * @see HashForest

 */
public class HashForest3 extends HashForest3Sharable implements IModifiableForest3 {

  /**
   * Fixed at depth 3. The class documentation relies on this no-arg constructor to build a fresh
   * instance, for example to copy a forest with addAll.
   */
  public HashForest3() {
      super(3);
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IModifiableForest3#add(Object, Object, Object)
   */
  public final boolean add( Object path0, Object path1, Object path2 )
  {
    // Adds a full-length leaf path; removeChildren is false because leaves have no children.
    return add(UForest.path(path0, path1, path2), false);
  }

  /**
   * @see com.ellelia.xtest.common.collections.forest.IModifiableForest3#addAll(Object, Object, Collection)
   */
  public final boolean addAll( Object path0, Object path1, Collection children )
  {
    // Adds the children to the leaf set under the two-element parent path.
    return addAll(UForest.path(path0, path1), children, false);
  }
}
