/*
 * Single shared loop executor whose iteration ceiling is the global simple-loop iteration limit,
 * read once when the class loads and handed to the inherited simulation through getMaxIteration.
 */
package com.ellelia.xtest.flowanalysis.analyser.loops;

import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;

public class IterationLimitsLoopSimulationExecutor extends NewLoopSimulationExecutor {
  
  public final static IterationLimitsLoopSimulationExecutor INSTANCE = new IterationLimitsLoopSimulationExecutor();
  
  private final static int MAX_ITERATION = FAGlobalProperties.INSTANCE.getSimpleLoopIterationLimits(); 

  private IterationLimitsLoopSimulationExecutor() {
  }

  @Override
  protected int getMaxIteration() {
    return MAX_ITERATION;
  }

}
