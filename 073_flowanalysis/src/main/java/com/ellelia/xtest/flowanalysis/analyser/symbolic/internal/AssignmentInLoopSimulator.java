/*
 * Simulates an assignment inside a loop whose result is an unknown value described by a loop
 * dependency. For simple assignments it first copies the operand's not-equal assertions onto the
 * dependency's left-hand side. It then assigns that value in the given direction, reports the loop
 * assignment to the listener, and removes the value when the direction asks for it.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationListener;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.NotEqualAssertion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.UnknownDependencyInLoop;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

public class AssignmentInLoopSimulator implements IAssignmentSimulator {

  /**
   * Supplies both the value that is assigned and the operand whose facts are copied.
   */
  private final UnknownDependencyInLoop _dependency;
  /**
   * Only when this is true are the operand's facts copied to the assigned value.
   */
  private final boolean _simpleAssignment;

  public AssignmentInLoopSimulator(UnknownDependencyInLoop dependency, boolean simpleAssignment) {
    _dependency = dependency;
    _simpleAssignment = simpleAssignment;
  }

  @Override
  public final void simulate(
    ISimulationContext context,
    Region targetRegion,
    SimulationDirection simulationDirection) {
    // The facts must be in place before the assignment, so the value is already constrained when
    // it reaches the region and the listener.
    createRelatedFacts(context);
    Value leftHandSide = _dependency.getLeftHandSide();
    ISimulationListener listener = context.getListener();
    boolean removeValue = simulationDirection.executeNewValueAssignment(context, leftHandSide, targetRegion);
    // The listener is notified before a possible removal of the value.
    listener.assignmentInLoopFound(targetRegion, _dependency, _simpleAssignment);
    if (removeValue) {
      SimulationState.removeValue(leftHandSide, context);
    }
  }

  private void createRelatedFacts(ISimulationContext context) {
    if (!_simpleAssignment) {
      return;
    }
    SimulationState simulationState = context.getSimulationState();
    // Facts can only be attached to an unknown left-hand side; any other value is assigned without
    // them.
    if (_dependency.getLeftHandSide() instanceof UnknownValue) {
      UnknownValue leftHandSide = (UnknownValue)_dependency.getLeftHandSide();
      UnknownValue operand = _dependency.getOperand();
      for (IFact fact : simulationState.getFacts(operand)) {
        if (fact instanceof NotEqualAssertion) {
          NotEqualAssertion notEqualAssertion = (NotEqualAssertion)fact;
          // Only assertions with the operand in first position are copied. Example: operand != 0
          // yields leftHandSide != 0, since a simple assignment carries the operand's value over.
          if (notEqualAssertion.getFirstOperand().equals(operand)) {
            simulationState.assertNotEquality(context, leftHandSide, notEqualAssertion
              .getSecondOperand());
          }
        }
      }
    }
  }
}
