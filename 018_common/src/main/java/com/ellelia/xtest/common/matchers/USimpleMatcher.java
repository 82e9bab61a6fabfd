/*
 * Picks a matcher for a map of strings to associated objects: a map with exactly one entry gets an
 * ExactMatcher or StartsWithMatcher, while any other size, empty included, gets a HashSetMatcher
 * or MultipleStartsWithMatcher.
 */
package com.ellelia.xtest.common.matchers;

import java.util.Map;

public final class USimpleMatcher {

  private USimpleMatcher() {
    // Do nothing
  }

  public static <A> AbstractSimpleMatcher<A> createExactMatcher( Map entities, IMatchListener<A> listener ) {
    if( entities.size() == 1 ) {
      // Keys are cast to String, so a non-string key throws ClassCastException.
      Map.Entry entity = (Map.Entry)entities.entrySet().iterator().next();
      return new ExactMatcher<A>( (String)entity.getKey(), entity.getValue(), listener );
    } else {
      return new HashSetMatcher<A>( entities, listener );
    }
  }

  public static <A> AbstractSimpleMatcher<A> createStartsWithMatcher( Map entities, IMatchListener<A> listener ) {
    if( entities.size() == 1 ) {
      Map.Entry entity = (Map.Entry)entities.entrySet().iterator().next();
      return new StartsWithMatcher<A>( (String)entity.getKey(), entity.getValue(), listener );
    } else {
      return new MultipleStartsWithMatcher<A>( entities, listener );
    }
  }

}
