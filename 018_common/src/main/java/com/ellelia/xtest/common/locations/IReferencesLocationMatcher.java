package com.ellelia.xtest.common.locations;

import com.ellelia.xtest.common.containers.Pair;

import java.util.List;
import java.util.Properties;

/**
 * Finds the registered locations that a stored location corresponds to.
 */
public interface IReferencesLocationMatcher {

  /**
   * Registered locations that matched.
   */
  interface IReferenceMatchResult {
    /** @return the reference ids with their locations, best first */
    List<Pair<String, Properties>> getMatchedLocations();
  }

  /** @return the matching registered locations */
  IReferenceMatchResult findMatchingLocation( Properties storedLocation );
}
