package com.ellelia.xtest.flowanalysis.analyser.pathbuilder;

import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;

import java.util.Collection;

/**
 * An interface which is a reponse for library methods analysis. More
 * traditional IMethodVisitor is only appropriate for the computation of a CFG
 * where all of a virtual method invocation targets must be considered. This
 * interface allows an invocation to by synchronized with a runtime source code
 * methods or generated simulations of library methods.
 *
 * @see IModelMethod 
 *
 */
public interface IRefinedMethodCallVisitor {

  /**
   * Receives the call, the receiver types considered possible for it, and the method chosen as its
   * target.
   */
  public void visit( IMethodCall curCall, Collection<IModelType> receiverTypes, IModelMethod method );
}
