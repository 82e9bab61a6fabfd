/*
 * Models a forest of a given depth that has no elements. Every lookup returns the shared immutable
 * empty set or false. subForest uses the same depth arithmetic as HashForest and hands out cached
 * empty forests from UForest, so a caller walking an absent prefix still gets the right remaining
 * depth.
 */
package com.ellelia.xtest.common.collections.forest;

import java.util.Collections;
import java.util.Set;

/**
 * Empty implementation of IForest.
 */
public class EmptyForest extends AbstractForest
{
  //////////////////////////////////////////////////////////////////////////////
  // Methods
  //////////////////////////////////////////////////////////////////////////////

  public EmptyForest(int depth)
  {
    super(depth);
  }

  /**
   * {@inheritDoc}
   */
  public final boolean contains(Object[] path)
  {
    // Only a null or zero-length path counts as contained, which matches HashForest's rule that
    // the empty path is always present.
    return (path != null && path.length != 0) ? false : true;
  }

  /**
   * {@inheritDoc}
   */
  public final Set get()
  {
    return Collections.EMPTY_SET;
  }

  /**
   * {@inheritDoc}
   */
  public final Set get(Object[] path)
  {
    return Collections.EMPTY_SET;
  }

  /**
   * {@inheritDoc}
   */
  public final Set getAll(int level)
  {
    return Collections.EMPTY_SET;
  }

  /**
   * {@inheritDoc}
   */
  public final Set getAll(int level, Object[] prefixPath)
  {
    return Collections.EMPTY_SET;
  }

  /**
   * {@inheritDoc}
   */
  public final boolean isEmpty()
  {
    return true;
  }

  /**
   * {@inheritDoc}
   */
  public final IForest subForest(Object[] path)
  {
    // The remaining depth is this depth minus the prefix length, and at 1 or less the result is
    // null. For example, depth 3 with a 2-element prefix gives null, while a 1-element prefix
    // gives the cached depth-2 empty forest.
    int newdepth = getDepth();
    if( path != null ) {
      if( (newdepth -= path.length) <= 1 ) {
        return null;
      }
    }
    return UForest.emptyForest(newdepth);
  }

  /**
   * {@inheritDoc}
   */
  public String toString()
  {
    return new StringBuilder().append("{empty: ").append(getDepth()).append('}').toString(); //$NON-NLS-1$
  }

  /**
   * {@inheritDoc}
   */
  public boolean contains(Object element)
  {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  public boolean contains(Object element1, Object element2)
  {
    return false;
  }

  /**
   * {@inheritDoc}
   */
  public Set get(Object element)
  {
    return Collections.EMPTY_SET;
  }

  /**
   * {@inheritDoc}
   */
  public Set getAll(int level, Object element)
  {
    return Collections.EMPTY_SET;
  }

}
