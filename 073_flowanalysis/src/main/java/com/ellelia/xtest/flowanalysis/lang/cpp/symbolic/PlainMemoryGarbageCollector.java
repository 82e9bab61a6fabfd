package com.ellelia.xtest.flowanalysis.lang.cpp.symbolic;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.GarbageCollector;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.GarbageCollectorJob;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleLValue;

/**
 * A garbage collector that recognizes the first field region inside structure regions as an alias
 * of the structure.
 */
public final class PlainMemoryGarbageCollector extends GarbageCollector {

  /**
   * Each removal gets a job that treats a structure's first field as an alias of the structure
   * itself.
   */
  @Override
  protected GarbageCollectorJob createJob( ISimulationContext context,
      ISimpleLValue variableToRemove ) {
    return new PlainMemoryGarbageCollectorJob( context, variableToRemove );
  }

}
