/*
 * Specializes ArgumentCreator for constructor contexts. An allocation expression takes its
 * presentation from the constructor call stored in CtorData and its parameters from CtorData, and
 * the resulting AllocationArgument is linked to that call. Every other expression kind is handled
 * by the base class unchanged.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.creator;

import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.AllocationExpression;
import com.ellelia.xtest.flowanalysis.precondition.ConditionCreatorDataPack;
import com.ellelia.xtest.flowanalysis.precondition.argument.AllocationArgument;
import com.ellelia.xtest.flowanalysis.precondition.argument.base.Argument;
import com.ellelia.xtest.flowanalysis.precondition.presentation.UPresentation;
import com.ellelia.xtest.flowanalysis.precondition.settings.IPreconditionSettings;

/**
 * Creates arguments in constructor context. It means that for {@link AllocationExpression} new
 * terms are created.
 */
public class ArgumentCreatorWithConstructorData extends ArgumentCreator {

  /**
   * Holds the constructor method call and its already built parameter arguments.
   */
  private ConditionCreatorDataPack.CtorData _ctorData;

  public ArgumentCreatorWithConstructorData( ConditionCreatorDataPack creatorDataPack,
                                             IPreconditionSettings settings,
                                             ConditionCreatorDataPack.CtorData ctorData ) {
    super( creatorDataPack, settings );
    this._ctorData = ctorData;
  }

  @Override
  protected Argument createArgument( AllocationExpression allocationExpression ) {
    // The presentation comes from the constructor call rather than "TypeName()". The allocated
    // type still comes from the allocation expression. The base helper adds the "new " prefix and
    // records the allocation on the trace before the constructor call is attached.
    IMethodCall methodCall = _ctorData.getMethodCall();
    String sPresentation = UPresentation.getMethodCallPresentation( methodCall );
    AllocationArgument allocationArg = createAllocationExpressionArgument( allocationExpression,
                                                                           sPresentation,
                                                                           _ctorData.getParams() );
    allocationArg.setCtorMethodCall( methodCall );
    return allocationArg;
  }
}
