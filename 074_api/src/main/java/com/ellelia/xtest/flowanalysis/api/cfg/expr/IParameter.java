/*
 * A method argument variable that knows its position, plus a shared empty array.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.expr;

/**
 *  Method argument
 */
public interface IParameter extends IScopedVariable {

  IParameter[] EMPTY = new IParameter[0];

  int getIndex();
}
