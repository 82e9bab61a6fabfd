/*
 * Combines a turned-on and a turned-off matcher into one decision, and the turned-on matcher wins
 * whenever both match.
 */
package com.ellelia.xtest.flowanalysis.common.matchers;

import com.ellelia.xtest.common.matchers.ISimpleMatcher;

public class CompositeApiMatcher<A> implements ISimpleMatcher<A>, ICompositeApiMatcher {
  
  private final ISimpleMatcher<A> _apiTurnedOnMatcher;
  private final ISimpleMatcher<A> _apiTurnedOffMatcher;
  
  public CompositeApiMatcher( ISimpleMatcher<A> apiTurnedOnMatcher, ISimpleMatcher<A> apiTurnedOffMatcher ) {
    _apiTurnedOnMatcher = apiTurnedOnMatcher;
    _apiTurnedOffMatcher = apiTurnedOffMatcher;
  }
  
  @Override
  public boolean matches( String value ) {
    // A value that neither matcher lists is accepted here, while isMatch reports it as null.
    return _apiTurnedOnMatcher.matches( value ) || !_apiTurnedOffMatcher.matches( value );
  }
  
  @Override
  public A getAssociatedObject( String value ) {
    // Only the turned-on matcher is asked for the associated object.
    return _apiTurnedOnMatcher.getAssociatedObject( value );
  }
  
  @Override
  public Boolean isMatch( String value ){
    // Checked first, so a value listed in both matchers yields TRUE.
    if( _apiTurnedOnMatcher.matches( value )){
      return Boolean.TRUE;
    } else if( _apiTurnedOffMatcher.matches( value )){
      return Boolean.FALSE;
    } else{
      return null;
    }
  }
}
