package com.ellelia.xtest.language.api.matchers;

import com.ellelia.xtest.common.matchers.UMatcher;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.models.MatchedMethodPattern;

import java.util.Map;

/**
 * Creates method matchers.
 */
public final class UMethodMatcher {

  private UMethodMatcher() {
  }

  /**
   * Creates a matcher of the methods matching one of the patterns; the associated object is the
   * value of the first matching pattern.
   */
  public static <T> AbstractMethodMatcher<T> createMethodMatcher( final Map<MatchedMethodPattern, T> patterns ) {
    // patterns is held, not copied; later changes to the map change what the matcher finds.
    return new AbstractMethodMatcher<T>() {
      @Override
      @SuppressWarnings( "unchecked" )
      public T getMaskedAssociatedObject( IModelMethod method, IModelType type ) {
        // With several matching patterns, the map's iteration order decides which value is given.
        for( Map.Entry<MatchedMethodPattern, T> entry : patterns.entrySet() ) {
          if( entry.getKey().matches( method, type ) ) {
            // A null value is masked so the method still counts as matched.
            return (T)UMatcher.maskNull( entry.getValue() );
          }
        }
        return null;
      }

      @Override
      public String getStringRepresentation() {
        return patterns.keySet().toString();
      }
    };
  }
}
