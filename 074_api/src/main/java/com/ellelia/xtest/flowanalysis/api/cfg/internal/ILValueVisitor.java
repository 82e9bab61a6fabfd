package com.ellelia.xtest.flowanalysis.api.cfg.internal;

import com.ellelia.xtest.flowanalysis.api.cfg.expr.ILValue;

/**
 * Callback invoked once per l-value.
 */
public interface ILValueVisitor {

  void visit( ILValue lValue );

}
