package com.ellelia.xtest.common.matchers;

import java.util.regex.Pattern;

/**
 * Matches values to a regular expression returning
 * an object associated with the expression.
 *
 * @param <A> the type of the attached matched object.
 */
public class RegExpMatcher<A> extends AbstractSimpleMatcher<A> {

  private final Pattern _pattern;
  private final Object _associatedObject;

  // Constants
  private static final char _RX_BOL = '^';    // begin of line
  private static final char _RX_EOL = '$';    // end of line


  ///////////////////////////////////////////////////////////////////////////////
  // Operations
  //

  /**
   * @param value        the regular expression.
   * @param caseSensitive whether the regular expression is case-sensitive.
   * @param listener the listener to notify about processes running in this matcher.
   * @see RegExpMatcher#RegExpMatcher(String,Object,boolean,IMatchListener)
   */
  @SuppressWarnings( {"boxing", "unchecked"} )
  public RegExpMatcher( String value, boolean caseSensitive, IMatchListener listener ) {
    this( value, null, caseSensitive, listener );
  }

  /**
   * @param value            the regular expression.
   * @param associatedObject the object associated with the
   *                         regular expression.
   * @param caseSensitive    whether the regular expression is case-sensitive.
   * @param listener the listener to notify about processes running in this matcher.
   */
  @SuppressWarnings( "hiding" )
  public RegExpMatcher( String value, Object associatedObject, boolean caseSensitive,
    IMatchListener listener ) {
    super( listener );
    // The ^ and $ anchors force a whole-string match; for example, "a.c" becomes "^a.c$".
    // Matcher.matches() already needs a full match, so they do not change the result. A bad
    // expression throws PatternSyntaxException here.
    _pattern = Pattern.compile( (new StringBuilder()).append( _RX_BOL ).append( value ).append( _RX_EOL ).toString(),
      caseSensitive ? 0 : Pattern.CASE_INSENSITIVE );
    // The association is masked so that a null association still reads as a match.
    _associatedObject = UMatcher.maskNull( associatedObject );
  }

  /**
   * @param value         the regular expression.
   * @param caseSensitive whether the regular expression is case-sensitive.
   * @see RegExpMatcher#RegExpMatcher(String,Object,boolean,IMatchListener)
   */
  public RegExpMatcher( String value, boolean caseSensitive ) {
    this( value, null, caseSensitive, IMatchListener.TRUE_LISTENER );
  }


  @SuppressWarnings( "unchecked" )
  @Override
  public A getMaskedAssociatedObject( String value ) {
    // Pattern.matcher would throw on null, so a null input is simply treated as no match.
    if( value == null ) {
      return null;
    }
    return _pattern.matcher( value ).matches() ? _listener.getMatchingObject( _associatedObject ) : null;
  }

  @Override
  protected String getStringRepresentation() {
    return new StringBuilder( String.valueOf( _pattern.toString() ) ).append( "=" ).append( _associatedObject ).toString();
  }

}
