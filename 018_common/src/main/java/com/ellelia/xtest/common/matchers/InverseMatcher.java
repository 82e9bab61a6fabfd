package com.ellelia.xtest.common.matchers;

/**
 * Implements the negation of another simple matcher.
 *
 * @param <A> the type of the attached matched object.
 */
public class InverseMatcher<A> implements ISimpleMatcher<A> {

  private final ISimpleMatcher<A> _matcher;


  ///////////////////////////////////////////////////////////////////////////////
  // Operations
  //

  /**
   * Creates an inverse matcher using the given matcher as an input.
   *
   * @param matcher the matcher to be negated.
   */
  public InverseMatcher( ISimpleMatcher<A> matcher ) {
    _matcher = matcher;
  }

  @Override
  public boolean matches( String sValue ) {
    // Only the boolean is negated; there is no object to associate with a non-match.
    return !_matcher.matches( sValue );
  }


  @Override
  public A getAssociatedObject( @SuppressWarnings( "unused" ) String value ) {
    // Always throws, and CompositeOrSimpleMatcher skips this type when collecting objects.
    throw new UnsupportedOperationException();
  }

}
