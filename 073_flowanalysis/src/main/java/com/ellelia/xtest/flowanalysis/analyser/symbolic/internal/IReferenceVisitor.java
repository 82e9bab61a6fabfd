/*
 * Visitor with one overload per reference kind: parameter, simple lvalue, returned region, target
 * object and thrown region. Java picks the overload from the argument's static type, so callers
 * must pass the concrete reference class.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.internal;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.ParameterReference;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ReturnedRegionReference;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimpleLValueReference;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.TargetObjectReference;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ThrownRegionReference;

public interface IReferenceVisitor {

  void visit(ParameterReference reference);

  void visit(SimpleLValueReference reference);

  void visit(ReturnedRegionReference reference);

  void visit(TargetObjectReference reference);

  void visit(ThrownRegionReference reference);
}
