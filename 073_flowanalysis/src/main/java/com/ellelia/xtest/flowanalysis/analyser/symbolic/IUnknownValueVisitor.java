package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;

/**
 * Interface of unknown 
 * value visitor.
 */
public interface IUnknownValueVisitor {

  /**
   * Called once for each unknown value met during traversal.
   */
  void visitUnknownValue( UnknownValue value );
}
