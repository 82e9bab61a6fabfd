/*
 * Gives arguments that have no child arguments a search that never matches: both contains
 * overloads return false for any input, null included.
 */
package com.ellelia.xtest.flowanalysis.precondition.argument.base;

import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;

/**
 * Base class for arguments that are not variables.
 *
 *
 */
public abstract class NonVariableArgument extends Argument {

  @Override
  public boolean contains( Argument argument, boolean bConsiderParameters ) {
    return false;
  }

  @Override
  public boolean contains(ILValue value) {
    return false;
  }

}
