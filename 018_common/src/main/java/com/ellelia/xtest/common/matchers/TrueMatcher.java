/*
 * Matches every string, null included, and answers every lookup with one private object that is
 * neither null nor the null mask, so getAssociatedObject returns that object unchanged.
 */
package com.ellelia.xtest.common.matchers;

/**
 * Matches any value to <code>true</code>.
 */
public final class TrueMatcher extends AbstractSimpleMatcher {

  private final Object _DEFAULT_ASSOCIATED_OBJECT = new Object();

  private TrueMatcher() {
    super( IMatchListener.TRUE_LISTENER );
  }

  /**
   * @see ISimpleMatcher#getAssociatedObject(String)
   */
  @Override
  public Object getMaskedAssociatedObject( @SuppressWarnings( "unused" ) String sValue ) {
    return _DEFAULT_ASSOCIATED_OBJECT;
  }

  /**
   * @see ISimpleMatcher#matches(String)
   */
  @Override
  public boolean matches( @SuppressWarnings( "unused" ) String sValue ) {
    return true;
  }

  @SuppressWarnings( "rawtypes" )
  public static AbstractSimpleMatcher INSTANCE = new TrueMatcher();

}
