package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.xtest.flowanalysis.repository.Configuration;

/**
 * Default configuration for simulation.
 * It allows removing any region from simulation state. It doesn't allow undefined behavior.
 *
 */
public class DefaultSimulationGuide implements ISimulationGuide {
  
  /**
   * Shared instance of the default simulation guide.
   */
  public static final DefaultSimulationGuide INSTANCE = new DefaultSimulationGuide();
  
  @Override
  public boolean canBeRemoved( Region region ) {
    // Any region may be dropped from the simulation state under this guide.
    return true;
  }
  
  @Override
  public BinaryMethodsExecutionMode getBinaryMethodsExecutionMode() {
    return BinaryMethodsExecutionMode.EXECUTION_MODE_DEFAULT;
  }
  
  @Override
  public boolean initializeNotUsedFields() {
    // Fields that are never used are left uninitialized.
    return false;
  }
  
  @Override
  public boolean undefinedBehaviorAllowed() {
    // Paths with undefined behavior are not simulated as allowed.
    return false;
  }
  
  @Override
  public IMethodInfoProvider getMethodInfoProvider() {
    // Method info comes from the scoped provider in the configuration at call time, not from a
    // value fixed at construction.
    return Configuration.getScopedMethodInfoProvider();
  }
}
