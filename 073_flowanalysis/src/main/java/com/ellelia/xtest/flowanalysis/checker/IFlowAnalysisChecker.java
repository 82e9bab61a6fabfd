package com.ellelia.xtest.flowanalysis.checker;

/**
 * Marks the checker that runs the flow analysis rules over the graphs of a run.
 */
public interface IFlowAnalysisChecker {
}
