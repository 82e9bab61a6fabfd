/*
 * Matches a region only when every wrapped matcher matches it. Matchers are checked in array order
 * and the check stops at the first failure, so later matchers are not called. An empty array
 * matches every region.
 */
package com.ellelia.xtest.flowanalysis.rules.matchers;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;

public class CompositeAndRegionMatcher implements IRegionMatcher
{

  private IRegionMatcher[] _aMatchers = null;

  public CompositeAndRegionMatcher( IRegionMatcher... aMatchers )
  {
    _aMatchers = aMatchers;
  }

  @Override
  public boolean match( Region region, ISimulationContext context )
  {
    for( int i = 0; i < _aMatchers.length; i++ )
    {
      if( !_aMatchers[ i ].match( region, context ) )
      {
        return false;
      }
    }
    return true;
  }
}
