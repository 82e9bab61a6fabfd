/*
 * A possible terminal element that can also sit on a path, and that exposes the expression it
 * returns.
 */
package com.ellelia.xtest.flowanalysis.api.cfg;

import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.path.IPathElement;

public interface IReturnStatement extends IPossibleTerminal, IPathElement {

  ISimpleExpression getReturnedValue();

 }
