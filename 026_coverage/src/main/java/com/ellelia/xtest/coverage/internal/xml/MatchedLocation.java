/*
 * Immutable holder that pairs an adapted location reference with the set of location references it
 * matched and the MergeStrategy chosen for them.
 */
package com.ellelia.xtest.coverage.internal.xml;

import java.util.Set;

public final class MatchedLocation
{



  public enum MergeStrategy
  {
    STATIC_DATA_SHOULD_MATCH,

    KEEP_STATIC_DATA,

    REPLACE_STATIC_DATA,

    REPLACE_ALL_DATA
  }



  /**
   * Fields are package-private and final, read directly within this package.
   */
  final String adaptedLocRef;
  final Set<String> matchedLocRefs;
  final MergeStrategy mergeStrategy;



  MatchedLocation( String adaptedLocRef,
                   Set<String> matchedLocRefs,
                   MergeStrategy mergeStrategy )
  {
    this.adaptedLocRef = adaptedLocRef;
    this.matchedLocRefs = matchedLocRefs;
    this.mergeStrategy = mergeStrategy;
  }



}
