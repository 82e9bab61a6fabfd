package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.IPathElementSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SimulationDirection;

/**
 * Creates the rule runners and element simulators used by the rule engines.
 */
public interface IRuleRunnerFactory {

  /**
   * The simulation direction decides which runner and element simulator are created.
   */
  RuleRunner createRuleRunner( SimulationDirection simulationDirection );

  IPathElementSimulator createElementSimulator( SimulationDirection simulationDirection );
}
