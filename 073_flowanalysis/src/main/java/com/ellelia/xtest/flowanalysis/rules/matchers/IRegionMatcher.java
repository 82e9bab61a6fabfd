package com.ellelia.xtest.flowanalysis.rules.matchers;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;

/**
 * A matcher of regions.
 */
public interface IRegionMatcher {

  /**
   * Checks if the given region matches or not.
   *
   * @param region the given region
   * @param context the current context
   *
   * @return <code>true</code> if region matches, <code>false</code> otherwise
   */
  boolean match( Region region, ISimulationContext context );


  /** A matcher of all regions. */
  IRegionMatcher TRUE_MATCHER = new IRegionMatcher() {

    // Accepts every region regardless of context.
    @Override
    public boolean match( Region region, ISimulationContext ctx ) {
      return true;
    }
  };
}
