package com.ellelia.xtest.scope.internal.matchers;

import java.util.ArrayList;
import java.util.List;

/**
 * A AndMatcher matches when all it's matchers match
 */
public class AndMatcher implements IMatcherContainer {
  /**
   * The list of elements inside the container
   */
  private final List<IMatcher> _lElements;

  /**
   * Creates a new AndMatcher
   */
  public AndMatcher() {
    _lElements = new ArrayList<IMatcher>();
  }

  /**
   * Adds a child.
   * 
   * @param child the child element to add
   */
  public void addChild( IMatcher child ) {
    _lElements.add( child );
  }

  /**
   * Gets the size of the container
   * 
   * @return the size of the container
   */
  public int getChildCount() {
    return _lElements.size();
  }

  /**
   * {@inheritDoc}
   */
  public boolean matches( String sPath ) {
    // An empty AND matches every path, because the loop never runs and true is returned.
    for( IMatcher matcher : _lElements ) {
      // Evaluation stops at the first child that fails, so any later children are not called for
      // this path.
      if( !matcher.matches( sPath ) ) {
        return false;
      }
    }
    return true;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return "[AND: " + _lElements + ']'; //$NON-NLS-1$
  }
}
