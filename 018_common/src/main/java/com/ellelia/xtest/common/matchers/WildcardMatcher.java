package com.ellelia.xtest.common.matchers;

/**
 * A class to match strings with wildcards. Especially useful for file match like *.pdf.
 *
 * Wildcards: * - any sequence of any characters (length >= 0)
 *            ? - one any character
 */
public class WildcardMatcher implements ISimpleMatcher {

  private WildcardPattern[] _aPatterns = null;
  private boolean _bMatchAll = false;

  private static final String _MATCH_ALL_PATTERN = "*";


  ///////////////////////////////////////////////////////////////////////////////
  // Operations
  //

  /**
   * Creates a matcher with the give patterns.
   *
   * @param asValues array with the patterns.
   */
  @SuppressWarnings( "unchecked" )
  public WildcardMatcher( String[] asValues ) {
    this._aPatterns = new WildcardPattern[asValues.length];
    for( int i = 0; i < asValues.length; i++ ) {
      // Once "*" is found the loop stops, leaving the later array slots null; this is fine because
      // matches() returns early when _bMatchAll is set.
      if( _MATCH_ALL_PATTERN.equals( asValues[i] ) ) {
        this._bMatchAll = true;
        break;
      }
      // A null element reaches WildcardPattern and throws there, when length() is called.
      this._aPatterns[i] = new WildcardPattern( normalizeString( asValues[i] ) );
    }

  }

  @Override
  public boolean matches( String sValue ) {
    if( this._bMatchAll ) {
      return true;
    }
    boolean bMatches = false;
    // The value is normalized the same way as the patterns, so that subclasses compare like with
    // like.
    String sNormalizedValue = normalizeString( sValue );
    for( WildcardPattern pattern : _aPatterns ) {
      if( pattern.match( sNormalizedValue ) ) {
        bMatches = true;
        break;
      }
    }
    return bMatches;
  }

  /**
   * Not supported for wildcard matcher.
   *
   * @throws UnsupportedOperationException
   */
  @Override
  public Object getAssociatedObject( @SuppressWarnings( "unused" ) String value ) {
    // Always throws, because wildcard patterns carry no associated objects.
    throw new UnsupportedOperationException();
  }


  /**
   * Normalizes each pattern before it is compiled and each value before it is matched.
   *
   * @return normalized string.
   */
  protected String normalizeString( String sValue ) {
    // Identity by default; subclasses may, for example, change case or separators, and must do the
    // same to both sides.
    return sValue;
  }

}
