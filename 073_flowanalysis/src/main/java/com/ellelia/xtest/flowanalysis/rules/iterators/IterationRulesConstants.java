/*
 * Holds the map key under which tracked collections are reported.
 */
package com.ellelia.xtest.flowanalysis.rules.iterators;

public interface IterationRulesConstants {
  static final String KEY_TRACKED_COLLECTIONS = "Tracked collections";
}
