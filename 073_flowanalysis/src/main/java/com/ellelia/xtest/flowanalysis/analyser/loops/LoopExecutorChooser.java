package com.ellelia.xtest.flowanalysis.analyser.loops;

import com.ellelia.xtest.flowanalysis.analyser.PathSimulationContext;

/**
 * Chooses the executor that simulates loops for a simulation context.
 */
public final class LoopExecutorChooser {

  private LoopExecutorChooser() {}

  /**
   * Returns the loop executor for the context: the loop simulation that saturates loops after the
   * configured number of iterations.
   */
  public static ILoopExecutor getLoopExecutor( PathSimulationContext context ) {
    // The context is not read, and every context gets the same shared executor.
    return NewLoopSimulationExecutor.INSTANCE;
  }

  /**
   * Forgets per-session state of the loop executors.
   */
  public static void cleanUp() {
    NewLoopSimulationExecutor.cleanUp();
  }
}
