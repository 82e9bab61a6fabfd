package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.cfg.methodinfo.provider.IMethodInfoProvider;

/**
 * Holds information needed to conduct simulation of the program.
 */
public interface ISimulationGuide {

  /**
   * Returns method semantic information provider.
   */
  IMethodInfoProvider getMethodInfoProvider();

  /**
   * Returns {@code true} if the given {@code Region} may be removed during simulation.
   */
  boolean canBeRemoved( Region reg );

  /**
   * Returns true if there are errors allowed during execution.
   */
  boolean undefinedBehaviorAllowed();

  /**
   * Returns whether not used fields should be initialized when given variable is created using method invocation.
   */
  boolean initializeNotUsedFields();

  /**
   * Returns how binary methods should be called.
   */
  BinaryMethodsExecutionMode getBinaryMethodsExecutionMode();
}
