package com.ellelia.xtest.common.matchers;

/**
 * Matches any value to <code>false</code>.
 *
 * @param <A> the type of the attached matched object.
 */
public final class FalseMatcher<A> extends AbstractSimpleMatcher<A> {

  private FalseMatcher() {
    // FALSE_LISTENER yields null for any object, so even inherited paths never match.
    super( IMatchListener.FALSE_LISTENER );
  }

  /**
   * @see ISimpleMatcher#getAssociatedObject(String)
   */
  @Override
  public A getMaskedAssociatedObject( @SuppressWarnings( "unused" ) String sValue ) {
    return null;
  }

  /**
   * @see ISimpleMatcher#matches(String)
   */
  @Override
  public boolean matches( @SuppressWarnings( "unused" ) String sValue ) {
    return false;
  }

  /**
   * Shared singleton; the constructor is private, so this is the only instance.
   */
  @SuppressWarnings( "rawtypes" )
  public static AbstractSimpleMatcher INSTANCE = new FalseMatcher();

}
