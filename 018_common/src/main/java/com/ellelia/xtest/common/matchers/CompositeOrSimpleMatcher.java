/*
 * Combines several matchers with OR: a value matches when any child matches, and the associated
 * object comes from the first child, in array order, whose masked object is still non-null after
 * this matcher's listener.
 */
package com.ellelia.xtest.common.matchers;

import java.util.Arrays;

/**
 * Chains multiple {@link ISimpleMatcher}s and returns true if any of the matchers returns true.
 *
 * @param <A> the type of the attached matched object.
 */
public class CompositeOrSimpleMatcher<A> extends AbstractSimpleMatcher<A> {

  private final ISimpleMatcher<A>[] _matchers;


  ///////////////////////////////////////////////////////////////////////////////
  // Operations
  //

  @SuppressWarnings( "unchecked" )
  public CompositeOrSimpleMatcher( ISimpleMatcher<A>[] matchers ) {
    this( matchers, IMatchListener.TRUE_LISTENER );
  }

  @SuppressWarnings( "hiding" )
  public CompositeOrSimpleMatcher( ISimpleMatcher<A>[] matchers, IMatchListener<A> listener ) {
    super( listener );
    // The array is kept as passed, not copied, so later changes to its elements change what
    // matches.
    _matchers = matchers;
  }

  @Override
  public boolean matches( @SuppressWarnings( "hiding" ) String sValue ) {
    // An empty array matches nothing; the loop stops at the first child that matches.
    for( ISimpleMatcher<A> matcher : _matchers ) {
      if( matcher.matches( sValue ) ) {
        return true;
      }
    }
    return false;
  }

  @SuppressWarnings( "unchecked" )
  @Override
  public A getMaskedAssociatedObject( String value ) {
    // Only children extending AbstractSimpleMatcher are asked here, since their masked result
    // keeps a null association apart from no match; if the listener turns a child's object into
    // null, the search moves on.
    for( ISimpleMatcher<A> matcher : _matchers ) {
      if( matcher instanceof AbstractSimpleMatcher ) {
        AbstractSimpleMatcher<A> abstractMatcher = (AbstractSimpleMatcher<A>)matcher;
        Object associatedObject = abstractMatcher.getMaskedAssociatedObject( value );
        if( associatedObject != null ) {
          A result = _listener.getMatchingObject( associatedObject );
          if( result != null ) {
            return result;
          }
        }
      }
    }
    return null;
  }

  @Override
  protected String getStringRepresentation() {
    return Arrays.asList( _matchers ).toString();
  }

}
