/*
 * Base for arguments that are not variables: both contains checks always return false, so these
 * arguments never hold another argument or an l-value.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.base;

import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;

/**
 * Abstract class represents non-variable arguments
 */
public abstract class NonVariableArgument extends Argument {

  @Override
  public boolean contains( Argument arg, boolean considerParameters ) {
    return false;
  }

  @Override
  public boolean contains( ILValue lvalue ) {
    return false;
  }

}
