package com.ellelia.xtest.common.matchers;

/**
 * Matches values that have a specified string as their prefix,
 * returning an object associated with the prefix.
 *
 * @param <A> the type of the attached matched object.
 */
public class StartsWithMatcher<A> extends AbstractSimpleMatcher<A> {

  private final String _prefix;
  private final Object _associatedObject;


  ///////////////////////////////////////////////////////////////////////////////
  // Operations
  //

  /**
   * @param prefix           the prefix of strings to match.
   * @param associatedObject the object associated to the string
   *                         to match.
   * @param listener the listener to notify about processes running in this matcher.
   */
  public StartsWithMatcher( String prefix, Object associatedObject, IMatchListener listener ) {
    super( listener );
    _prefix = prefix;
    _associatedObject = UMatcher.maskNull( associatedObject );
  }

  /**
   * @param prefix           the prefix of strings to match.
   * @param associatedObject the object associated to the string
   *                         to match.
   */
  @SuppressWarnings( {"unchecked", "hiding"} )
  public StartsWithMatcher( String prefix, Object associatedObject ) {
    this( prefix, associatedObject, IMatchListener.TRUE_LISTENER );
  }

  /**
   * Creates a matcher with the given prefix.
   *
   * @param prefix the prefix of strings to match.
   * @param listener the listener to notify about processes running in this matcher.
   */
  public StartsWithMatcher( String prefix, IMatchListener listener ) {
    this( prefix, null, listener );
  }

  /**
   * Creates a matcher with the given prefix.
   *
   * @param prefix the prefix of strings to match.
   */
  public StartsWithMatcher( String prefix ) {
    this( prefix, null, IMatchListener.TRUE_LISTENER );
  }

  @SuppressWarnings( "unchecked" )
  @Override
  public A getMaskedAssociatedObject( String value ) {

    // Optimization
    if( value == _prefix ) {
      return _listener.getMatchingObject( _associatedObject );
    }

    // Fail if no value
    if( value == null ) {
      return null;
    }

    // Look for prefix
    if( value.startsWith( _prefix ) ) {
      return _listener.getMatchingObject( _associatedObject );
    } else {
      return null;
    }
  }

  @Override
  protected String getStringRepresentation() {
    final StringBuilder output = new StringBuilder();
    // Prints as "prefix.*=object"; this is only for display and is not used as a regex.
    output.append( _prefix ).append( ".*" ).append( "=" ).append( _associatedObject );
    return output.toString();
  }

}
