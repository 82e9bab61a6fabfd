package com.ellelia.xtest.scope.internal.matchers;

import java.util.ArrayList;
import java.util.List;

/**
 * A OrMatcher matches when any of it's matcher match
 */
public class OrMatcher implements IMatcherContainer {
  /**
   * The list of elements inside the container
   */
  private final List<IMatcher> _lElements;

  /**
   * Creates a new OrMatcher
   */
  public OrMatcher() {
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
    // An empty OR matches no path, because the loop never runs and false is returned.
    for( IMatcher matcher : _lElements ) {
      // Evaluation stops at the first child that matches, so any later children are not called.
      if( matcher.matches( sPath ) ) {
        return true;
      }
    }
    return false;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String toString() {
    return "[OR: " + _lElements + ']'; //$NON-NLS-1$
  }
}
