package com.ellelia.xtest.language.api.matchers;

import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;

/**
 * Matches a method when one of its matchers does; the associated object is the one of the first
 * matching matcher.
 * 
 * @param <T> type of the associated objects
 */
public final class CompositeOrMethodMatcher<T> extends AbstractMethodMatcher<T> {

  private final AbstractMethodMatcher<?>[] _aMatchers;

  private CompositeOrMethodMatcher( AbstractMethodMatcher<?>[] aMatchers ) {
    _aMatchers = aMatchers;
  }

  /**
   * Creates the composite of the given matchers (null ones are skipped); a single matcher is
   * returned as it is.
   */
  @SuppressWarnings( "unchecked" )
  public static <T> AbstractMethodMatcher<T> create( AbstractMethodMatcher<?>... aMatchers ) {
    // Counts first so the array is sized exactly.
    int count = 0;
    for( AbstractMethodMatcher<?> matcher : aMatchers ) {
      if( matcher != null ) {
        count++;
      }
    }
    AbstractMethodMatcher<?>[] aNonNull = new AbstractMethodMatcher<?>[count];
    int i = 0;
    for( AbstractMethodMatcher<?> matcher : aMatchers ) {
      if( matcher != null ) {
        aNonNull[i++] = matcher;
      }
    }
    // A single matcher is returned unwrapped. With no non-null matchers, the composite never
    // matches.
    if( aNonNull.length == 1 ) {
      return (AbstractMethodMatcher<T>)aNonNull[0];
    }
    return new CompositeOrMethodMatcher<T>( aNonNull );
  }

  @Override
  @SuppressWarnings( "unchecked" )
  public T getMaskedAssociatedObject( IModelMethod method, IModelType type ) {
    for( AbstractMethodMatcher<?> matcher : _aMatchers ) {
      // Uses the masked form, so a match with a null object still stops the search. The order of
      // the matchers decides which object wins.
      Object result = matcher.getMaskedAssociatedObject( method, type );
      if( result != null ) {
        // The object's type is not checked against T.
        return (T)result;
      }
    }
    return null;
  }

  @Override
  public String getStringRepresentation() {
    StringBuilder sb = new StringBuilder();
    for( AbstractMethodMatcher<?> matcher : _aMatchers ) {
      if( sb.length() > 0 ) {
        sb.append( " | " ); //$NON-NLS-1$
      }
      // Each matcher appears through its toString.
      sb.append( matcher );
    }
    return sb.toString();
  }
}
