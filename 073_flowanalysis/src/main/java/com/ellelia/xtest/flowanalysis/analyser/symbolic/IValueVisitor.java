/*
 * Single-method callback that receives values; it is the visitor type IValueTraverser takes.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic;

import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;

public interface IValueVisitor {

  void visit( Value value );
}
