/*
 * Simulates an if statement on one path. The path element's CFG element is matched against the
 * then and else successors to pick a true or false logical constant, which the base
 * ConditionalStatementExecutor applies. The overrides add loop-header counting for statements
 * flagged LOOP_BRANCH and throw ValuesContradictionException when an already known control value
 * disagrees with the chosen branch.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.forward;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ValuesContradictionException;
import com.ellelia.xtest.flowanalysis.cfg.element.IConditional;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IIfStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;

/**
 * Executor for "if" statements.
 */
public final class IfStatementExecutor extends ConditionalStatementExecutor {

  public IfStatementExecutor( IIfStatement conditional ) {
    super( conditional );
  }

  /**
   * Simulate the passed path element.
   */
  @Override
  public void execute( ISimulationContext simulationContext, IPathElement pathElement ) {
    // checkBranches gives null when the element is neither successor, and that null is passed on
    // unchanged.
    PrimitiveConstant branchConstant = checkBranches( pathElement );
    execute( simulationContext, branchConstant );
  }

  private PrimitiveConstant checkBranches( IPathElement pathElement ) {
    IIfStatement ifStatement = (IIfStatement)_conditional;
    IControlFlowElement element = pathElement.getCfgElement();
    ITyped controlValue = (ITyped)ifStatement.getControlValue();
    // The else successor is tested first, so if both successors are the same element the false
    // constant is chosen.
    if( element.equals( ifStatement.getElseFlowElement() ) ) {
      // The constant is built for the control value's own type, so it can be compared with that
      // value.
      return UConstant.getLogicalConstant( controlValue.getType(), false );
    } else if( element.equals( ifStatement.getThenFlowElement() ) ) {
      return UConstant.getLogicalConstant( controlValue.getType(), true );
    }
    return null;
  }

  @Override
  protected String getBranchName( Constant caseConstant ) {
    // Gives the branch name for error messages: a true constant names "then", anything else
    // "else".
    return ((PrimitiveConstant)caseConstant).isTrue() ? "then" : "else";
  }

  @Override
  protected void applyConstant(
    Value returnedValue,
    Constant newValue,
    ISimpleExpression controlValue,
    ISimulationContext context ) {
    // The loop counter is updated before the base class applies the constant.
    countLoopHeader( context, _conditional, newValue );
    super.applyConstant( returnedValue, newValue, controlValue, context );
  }

  @Override
  protected void checkKnownControlValue( Constant branchConstant, Constant definedValue,
    ISimulationContext context, ISimpleExpression controlValue, IConditional conditional ) {
    // Counting happens before the contradiction check, so it takes effect even when the branch is
    // then rejected.
    countLoopHeader( context, conditional, branchConstant );
    // E.g. following the then branch (true) while the control value is already known to be false
    // throws, ending this path.
    if( ((PrimitiveConstant)branchConstant).isTrue() != ((PrimitiveConstant)definedValue).isTrue() ) {
      String sErrorMessage = "path could not be continued to '" + getBranchName( branchConstant ) + "' branch";
      throw new ValuesContradictionException(
        "Incorrect conditional branch chosen",
        sErrorMessage );
    }
  }

  private void countLoopHeader( ISimulationContext simulationContext, IConditional conditional, Constant constant ) {
    IIfStatement ifStatement = (IIfStatement)conditional;
    // only statements flagged as loop headers are counted
    if( UControlFlowElement.checkFlag( ifStatement, UCfeFlags.LOOP_BRANCH ) ) {
      // A false constant, which leaves the loop, clears the counters for this header; any other
      // constant, including null or a non-primitive one, increments the count.
      if( constant instanceof PrimitiveConstant && !((PrimitiveConstant)constant).isTrue() ) {
        simulationContext.removeLoopCounters( ifStatement );
      } else {
        simulationContext.countLoopHeader( ifStatement );
      }
    }
  }

}
