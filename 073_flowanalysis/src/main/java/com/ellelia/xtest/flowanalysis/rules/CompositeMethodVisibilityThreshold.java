/*
 * Combines several method visibility thresholds into one that counts a method as over the
 * threshold only when every element says so. The factory method builds it, returns a single
 * element unwrapped, and rejects an empty array.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.language.api.IModelMethod;

/**
 * Composition of {@link IMethodVisibilityThreshold}s.
 */
public class CompositeMethodVisibilityThreshold implements IMethodVisibilityThreshold
{
  /**
   * Kept by reference to the caller's array, so later changes to that array show up here; the
   * factory only builds this with two or more elements.
   */
  private final IMethodVisibilityThreshold[] _elements;

  //----------------------------------------------------------------------------------------------------------------
  private CompositeMethodVisibilityThreshold( IMethodVisibilityThreshold[] elements )
  //----------------------------------------------------------------------------------------------------------------
  {
    _elements = elements;
  }

  ////////////////////////////////////////////////////////////////////////////
  // START IMethodVisibilityThreshold implementation

  //----------------------------------------------------------------------------------------------------------------
  @Override
  public String getIdentifier()
  //----------------------------------------------------------------------------------------------------------------
  {
    // A composite has no single identifier of its own, so callers must not ask it for one.
    throw new UnsupportedOperationException();
  }

  //----------------------------------------------------------------------------------------------------------------
  @Override
  public boolean isAllowedThresholdExceeded( IModelMethod modelMethod )
  //----------------------------------------------------------------------------------------------------------------
  {
    for( int i=0; i < _elements.length; i++ ) {
      // Stops at the first element that is not exceeded; with elements A (exceeded) and B (not
      // exceeded) the result is false once B is checked.
      if( !_elements[i].isAllowedThresholdExceeded( modelMethod )) {
        return false;
      }
    }

    return true;
  }

  // END IMethodVisibilityThreshold implementation
  ////////////////////////////////////////////////////////////////////////////

  //----------------------------------------------------------------------------------------------------------------
  public static IMethodVisibilityThreshold createCompositeThreshold( IMethodVisibilityThreshold[] elements )
  //----------------------------------------------------------------------------------------------------------------
  {
    int size=elements.length;
    // A null array fails here on length; one element is returned as itself, so callers may not get
    // a composite back.
    if( size > 1 ) {
      return new CompositeMethodVisibilityThreshold( elements );
    } else if( size == 1 ) {
      return elements[0];
    } else {
      throw new IllegalArgumentException( "Size of provided array should be at least 1" );
    }
  }

  //----------------------------------------------------------------------------------------------------------------
  @Override
  public String toString()
  //----------------------------------------------------------------------------------------------------------------
  {
    StringBuilder sb=new StringBuilder();
    int len=_elements.length;
    for( int i=0; i<len; i++ ) {
      // Every element is followed by a comma, so two elements print as "a,b," with a trailing
      // comma.
      sb.append( _elements[i].toString() ).append( "," );
    }
    return sb.toString();
  }
}
