package com.ellelia.xtest.common.matchers;

/**
 * Implements basic methods of {@link ISimpleMatcher} interface.
 *
 * @param <A> the type of the attached matched object.
 */
public abstract class AbstractSimpleMatcher<A> implements ISimpleMatcher<A> {

  /**
   * The default is always replaced, since the only constructor assigns the listener it is given.
   */
  protected IMatchListener<A> _listener = IMatchListener.TRUE_LISTENER;


  ///////////////////////////////////////////////////////////////////////////////
  // Operations
  //

  /**
   * @param listener the listener to notify about processes running in this matcher.
   */
  @SuppressWarnings("hiding")
  protected AbstractSimpleMatcher( IMatchListener<A> listener ) {
    _listener = listener;
  }

  /**
   * @see ISimpleMatcher#matches(String)
   */
  @Override
  public boolean matches( String sValue ) {
    // A non-null masked result means a match, even when the associated object itself is null,
    // because it is then masked.
    if( getMaskedAssociatedObject( sValue ) != null ) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * @see ISimpleMatcher#getAssociatedObject(String)
   */
  @Override
  public final A getAssociatedObject( String sValue ) {
    // Turns the internal null mask back into null, so callers cannot tell a null association from
    // a miss; use matches() for that.
    return UMatcher.unmaskNull( getMaskedAssociatedObject( sValue ) );
  }

  /**
   * Returns the associated object or the internal mask if it is <code>null</code>.
   *
   * @param sValue the value used to find an associated object.
   * @return the object associated with the
   *    string parameter passed to one of the
   *    constructors. To distinguish between
   *    null result returned by
   *    {@link #getAssociatedObject(String)} and the non-matching
   *    values, this method can return the
   *    package-visible internal object.
   * @see #getAssociatedObject(String)
   */
  public abstract A getMaskedAssociatedObject( String sValue );

  @Override
  public final String toString() {
    // Prints as "ClassName:{representation}", for example "ExactMatcher:{abc=x}".
    return (new StringBuilder( getClass().getName() )).append( ":{" ).append( getStringRepresentation() ).append(
      '}' ).toString();
  }

  /**
   * Returns the string representation of the object without class name.
   */
  protected String getStringRepresentation() {
    // Subclasses override this to show their patterns; the default gives "Name:{}".
    return "";
  }

}
