/*
 * Accepts a region only when the excluded-types matcher does not match the region's type, with
 * arrays handled according to the stored flag.
 */
package com.ellelia.xtest.flowanalysis.rules.matchers;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.language.api.matchers.ITypeMatcher;

public class ExcludedTypesRegionMatcher implements IRegionMatcher {

  private final ITypeMatcher _excludedTypesMatcher;
  private final boolean _bMatchArrays;

  public ExcludedTypesRegionMatcher( ITypeMatcher excludedTypesMatcher, boolean bMatchArrays ) {
    _excludedTypesMatcher = excludedTypesMatcher;
    _bMatchArrays = bMatchArrays;
  }


  @Override
  public boolean match( Region region, ISimulationContext context ) {
    // matchRegionType returns true only for a Boolean true result, so a region whose type yields
    // no match result counts as not excluded and is accepted.
    return !UTypeMatcher.matchRegionType( _excludedTypesMatcher, region, _bMatchArrays );
  }

}
