/*
 * Funnels three simulation notifications into one abstract assignRegion hook, so a subclass reacts
 * the same way to every write of a region. The three are a region getting a new value, a formula
 * fact found for a region, and an assignment found inside a loop.
 */
package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.Formula;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.UnknownDependencyInLoop;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;

/**
 * The common base class to detect variable assignments in forward analysis rule enforcers.
 */
@SuppressWarnings( { "DataFlowIssue" })
public abstract class AssignmentListeningDetector extends ForwardViolationDetector {

  /**
   * Creates new instance of violation detector supporting forward analysis.
   *
   * @param state Rule state.
   */
  protected AssignmentListeningDetector( SimulationBasedRuleEnforcer.RuleState state ) {
    super( state );
  }

  public void regionAssignment( Region region, Value newValue, RegionAssignmentInfo assignmentInfo ) {
    assignRegion( region );
  }

  public void formulaFactFound( Region region, Formula correctRestrictionFormula ) {
    assignRegion( region );
  }

  public void assignmentInLoopFound( Region region, UnknownDependencyInLoop assignedValue, boolean bMinimalChangesStrategyUsed ) {
    assignRegion( region );
  }

  // Receives only the region, because the new value, formula, assignment info and loop strategy
  // flag are all dropped before this call.
  protected abstract void assignRegion( Region region );

}
