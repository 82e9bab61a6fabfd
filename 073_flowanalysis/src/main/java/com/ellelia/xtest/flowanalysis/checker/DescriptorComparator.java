package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;

/**
 * Compares the locations of violation descriptors.
 */
public final class DescriptorComparator {

  private DescriptorComparator() {}

  /**
   * Two locations are the same when both are null or they are equal.
   */
  public static boolean compareLocations( SourceLocation first, SourceLocation second ) {
    // Null equals only null; this check also keeps equals from being called on a null location.
    if( first == null || second == null ) {
      return first == second;
    }
    return first.equals( second );
  }
}
