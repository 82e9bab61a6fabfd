package com.ellelia.xtest.flowanalysis.rules.presentation;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;

/**
 * Gives the source-like text of an expression met on a flow path, for violation messages.
 */
public final class UExpressionDumper {

  private UExpressionDumper() {}

  public static String getPresentationForExpression( FlowPath path, IExpression expression ) {
    // A new dumper for each call, because dumpPathValue replaces the temporary definitions held by
    // the dumper it is given.
    return getPresentationForExpression( path, expression, new PathValueDumper() );
  }

  /**
   * Same as {@link #getPresentationForExpression(FlowPath, IExpression)} with the given dumper;
   * never returns null (an expression that cannot be dumped gives "").
   */
  public static String getPresentationForExpression( FlowPath path, IExpression expression, PathValueDumper dumper ) {
    String sResult = dumper.dumpPathValue( path, expression );
    // A null dump becomes "", so messages can concatenate the result without a null check.
    return sResult == null ? "" : sResult; //$NON-NLS-1$
  }
}
