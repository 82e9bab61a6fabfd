/*
 * Contract for the strategy that simulates loops along a flow path: each operation receives the
 * current simulation context, handlePatternRepetition answers with a path-building instruction,
 * and getLoopSimulator supplies an assignment simulator for a loop condition.
 */
package com.ellelia.xtest.flowanalysis.analyser.loops;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IAssignmentSimulator;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;

/**
 * It is responsible for simulation of loop contruction.
 */
public interface ILoopExecutor {

  public void preSimulate(ISimulationContext simulationContext);

  public PathBuildingInstruction handlePatternRepetition(ISimulationContext simulationContext);

  public void simulate(ISimulationContext simulationContext);

  public IAssignmentSimulator getLoopSimulator(ISimulationContext simulationContext, IExpression condition,
    IAssignmentSimulator builder);
}
