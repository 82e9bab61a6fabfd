/*
 * Changes ArgumentCreator's handling of allocation expressions to use the constructor call from
 * the data pack's CtorData. The allocation gets that call's presentation and parameters instead of
 * an empty list, and the call is attached to the argument. Every other expression goes through the
 * inherited logic.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.creator;

import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.xtest.flowanalysis.precondition.argument.AllocationArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.argument.presentation.UPresentation;
import com.ellelia.xtest.flowanalysis.precondition.engine.ConditionCreatorDataPack;
import com.ellelia.xtest.flowanalysis.precondition.engine.rule.settings.IPreconditionSettings;

public class ArgumentCreatorWithConstructorData extends ArgumentCreator {

  private ConditionCreatorDataPack.CtorData _ctorData;

  public ArgumentCreatorWithConstructorData(
      ConditionCreatorDataPack creatorDataPack,
      IPreconditionSettings settings,
      ConditionCreatorDataPack.CtorData ctorData
  ) {
    super( creatorDataPack, settings );
    _ctorData = ctorData;
  }

  @Override
  protected Argument createArgument( AllocationExpression allocationExpression ) {
    // The same CtorData call serves each allocation this creator builds, whatever the allocation's
    // type.
    IMethodCall methodCall = _ctorData.getMethodCall();
    final String sPresentation = UPresentation.getMethodCallPresentation( methodCall );
    AllocationArgument allocationArg =
        createAllocationExpressionArgument( allocationExpression, sPresentation, _ctorData.getParams() );
    // The constructor call is attached after the base helper has already registered the argument
    // in the trace.
    allocationArg.setCtorMethodCall( methodCall );
    return allocationArg;
  }

}
