/*
 * Simulates an assert as a conditional statement whose condition is fixed to true.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.forward;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.cfg.element.IAssert;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;

public class AssertExecutor extends ConditionalStatementExecutor {

  public AssertExecutor( IAssert assertElement ) {
    super( assertElement );
  }

  @Override
  public void execute( ISimulationContext context, IPathElement nextPathElement ) {
    // The next path element is ignored and the true constant of the context's dialect is used.
    execute( context, UConstant.get( true, context.getLanguageDialect() ) );
  }

  @Override
  protected String getBranchName( Constant branchConstant ) {
    // Every branch is labelled "false", whatever constant is given.
    return "false";
  }

}
