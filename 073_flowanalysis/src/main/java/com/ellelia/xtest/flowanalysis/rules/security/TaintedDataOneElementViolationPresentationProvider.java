/*
 * Presents tainted-data violations. It uses a dedicated point message when the violation ends at a
 * return statement. Before dumping references for the cause region, it pops the top call-stack
 * variables frame from the simulation environment if the path's last added element is a method
 * call that is also the top element of the call stack. Reference dumps therefore see the
 * caller-side regions instead of the entered method's replaced parameters.
 */
package com.ellelia.xtest.flowanalysis.rules.security;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.PathDirection;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.CallStack;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractEnvironment;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IReturnStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.DefaultPresentationProviderWithPointVariable;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.xtest.language.api.models.security.Messages;

public class TaintedDataOneElementViolationPresentationProvider
extends DefaultPresentationProviderWithPointVariable
{

  public TaintedDataOneElementViolationPresentationProvider(IViolation violation)
  {
    super(violation);
  };

  @Override
  public String getPointMessage(IViolation violation)
  {
    // A violation that ends on a return statement gets the return-statement cause message; every
    // other end point uses the inherited message.
    if (violation.getEnd().getPathElement() instanceof IReturnStatement)
        return Messages.TAINTED_DATA_RETURN_STATEMENT_CAUSE_POINT;

    return super.getPointMessage(violation);
  }

  @Override
  protected String getReferencesDump(IViolation violation, Region causeRegion)
  {
    // Runs before the dump and changes the simulation environment, which the dump then reads.
    rollbackCallStackOnMethodEntering(violation);
    return super.getReferencesDump(violation, causeRegion);
  }

  /**
   * Rollback CallStack if violation start point is entering to the method, it helps to find in replaced parameters which
   * were marked as tainted for method parameters matcher.
   */
  private static void rollbackCallStackOnMethodEntering(IViolation violation)
  {
    PathDirection pathDirection = violation.getRuleEnforcer().getPathDirection();
    FlowPath flowPath = violation.getPath().getFlowPath();
    RuleState ruleState = (RuleState)flowPath.getState();

    // The last element added in the enforcer's path direction is the one being checked.
    IPathElement lastElement = pathDirection.getLastAdded(flowPath).getPathElement();
    if (lastElement instanceof MethodCallPathElement)
    {
      CallStack callStack = pathDirection.getPathBuildingContext(flowPath).getCallStack();
      // An identity comparison: the frame is popped only when the call stack's top element is that
      // same path element object.
      if(callStack.peekElement() == lastElement)
      {
        AbstractEnvironment environment = ruleState.getSimulationState().getEnvironment();
        environment.popCallStackVariables();
      }
    }
  }

}
