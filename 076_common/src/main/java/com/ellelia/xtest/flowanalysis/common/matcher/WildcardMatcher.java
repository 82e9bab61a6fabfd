/*
 * Accepts a string when it matches any of several wildcard patterns, and a lone "*" among them
 * makes it accept everything. Patterns and tested values both go through normalizeString, which
 * subclasses override, so the two are compared in the same form.
 */
package com.ellelia.xtest.flowanalysis.common.matcher;

public class WildcardMatcher implements IMatcher<String> {

    private WildcardPattern[] _aPatterns = null;
	private boolean _bMatchAll = false;

    private static final String _MATCH_ALL_PATTERN = "*";


    public WildcardMatcher( String value )
    {
      this( new String[] { value } );
    }

    public WildcardMatcher( String[] asValues )
    {
      _aPatterns = new WildcardPattern[asValues.length];

      for( int i =0; i < asValues.length; ++i ){
        // Once "*" is seen no further patterns are built, since matches returns true before it
        // reads the array.
        if( _MATCH_ALL_PATTERN.equals( asValues[i])){
          _bMatchAll = true;
          break;
        }
        // This runs inside the constructor, so a subclass override of normalizeString is called
        // before the subclass's own constructor body has run.
        _aPatterns[i] = new WildcardPattern( normalizeString(asValues[i] ));
      }
    }
    
    

    @Override
    public boolean matches( String sValue ) 
    {  
    	if( _bMatchAll ){
    		return true;
    	}

        boolean bMatches = false;

        String sNormalizedValue = normalizeString( sValue );

        // The first matching pattern ends the scan, and an empty pattern array gives false.
        for( int i = 0; i < _aPatterns.length; ++i ){

          if( _aPatterns[i].match( sNormalizedValue )){
            bMatches = true;
            break;
          }
        }

        return bMatches;
    }

   
    /**
     * Performs some preparation on input string to fulfill Matcher requirements
     * Default implementation does nothing.
     * 
     * @param sValue input value
     * @return string after preparation
     */
    protected String normalizeString( String sValue )
    {
    	return sValue;
    }
}
