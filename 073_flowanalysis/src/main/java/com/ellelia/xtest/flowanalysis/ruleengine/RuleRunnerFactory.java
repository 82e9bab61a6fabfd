/*
 * Creates rule runners and path element simulators for the given simulation direction, building a
 * new instance on each call and keeping no state of its own.
 */
package com.ellelia.xtest.flowanalysis.ruleengine;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.IPathElementSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathElementSimulator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SimulationDirection;
import com.ellelia.xtest.flowanalysis.rules.IRuleRunnerFactory;
import com.ellelia.xtest.flowanalysis.rules.RuleRunner;

public final class RuleRunnerFactory implements IRuleRunnerFactory {

  @Override
  public RuleRunner createRuleRunner( SimulationDirection simulationDirection ) {
    return new RuleRunner( simulationDirection );
  }

  @Override
  public IPathElementSimulator createElementSimulator( SimulationDirection simulationDirection ) {
    return new PathElementSimulator( simulationDirection );
  }

}
