package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Reports the fact that one value is used by some real region.<br>
 * The fake regions are not reported and treated as if they don't use the value.
 */
public class NoFakeUsageDetector extends ValueUsageDetector {
  
  /**
   * Constructor.
   * 
   * @param context simulation context
   */
  public NoFakeUsageDetector( ISimulationContext context ) {
    super( context );
  }

  protected Set<Region> getRegionsWhichUseValue(Value value) {
    // Keeps the parent's order but leaves out fake regions, so a value used only by fake regions
    // counts as unused.
    Set<Region> regions = super.getRegionsWhichUseValue(value);
    Set<Region> filtered = new LinkedHashSet<Region>();
    for(Region region : regions) {
      if(!FakeRegionsFactory.isFake(region)) {
        filtered.add(region);
      }
    }
    return filtered;
  }
}
