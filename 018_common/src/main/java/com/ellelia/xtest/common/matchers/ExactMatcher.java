package com.ellelia.xtest.common.matchers;

/**
 * Matches values that are equal to a specified exact string.
 *
 * @param <A> the type of the attached matched object.
 */
public class ExactMatcher<A> extends AbstractSimpleMatcher<A> {

  private final String _value;
  private final Object _associatedObject;


  ///////////////////////////////////////////////////////////////////////////////
  // Operations
  //

  /**
   * @param value the string parameter.
   */
  public ExactMatcher( String value ) {
    this( value, IMatchListener.TRUE_LISTENER );
  }

  /**
   * @param value    the string parameter.
   * @param listener the listener to notify about processes running in this matcher.
   */
  @SuppressWarnings( {"unchecked", "hiding"} )
  public ExactMatcher( String value, IMatchListener listener ) {
    this( value, null, listener );
  }

  /**
   * @param value            the string parameter.
   * @param associatedObject the object associated with the
   *                         string parameter.
   */
  @SuppressWarnings( "hiding" )
  public ExactMatcher( String value, Object associatedObject ) {
    this( value, associatedObject, IMatchListener.TRUE_LISTENER );
  }

  /**
   * @param value            the string parameter.
   * @param associatedObject the object associated with the
   *                         string parameter.
   * @param listener the listener to notify about processes running in this matcher.
   */
  @SuppressWarnings( "hiding" )
  public ExactMatcher( String value, Object associatedObject, IMatchListener listener ) {
    super( listener );
    _value = value;
    // Masking keeps a null association apart from a non-match in getMaskedAssociatedObject.
    _associatedObject = UMatcher.maskNull( associatedObject );
  }

  @SuppressWarnings( "unchecked" )
  @Override
  public A getMaskedAssociatedObject( String sValue ) {
    // The reference check makes a null value match a null input without calling equals on null.
    if( _value == sValue ) {
      return _listener.getMatchingObject( _associatedObject );
    } else if( _value == null ) {
      return null;
    } else if( _value.equals( sValue ) ) {
      return _listener.getMatchingObject( _associatedObject );
    } else {
      return null;
    }
  }

  @Override
  protected String getStringRepresentation() {
    // String.valueOf prints a null value as "null" rather than throwing.
    return new StringBuilder( String.valueOf( _value ) ).append( "=" ).append( _associatedObject ).toString();
  }

}
