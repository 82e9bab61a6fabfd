package com.ellelia.xtest.flowanalysis.analyser.pathbuilder;

import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelMethodVisitor;
import com.ellelia.xtest.language.api.IModelType;

import java.util.Collection;

/**
 * An interface which is a reponse for library methods analysis. More
 * traditional IMethodVisitor is only appropriate for the computation of a CFG
 * where all of a virtual method invocation targets must be considered. This
 * interface allows an invocation to by synchronized with a runtime source code
 * methods or generated simulations of library methods.
 */
public interface IRefinedMethodVisitor extends IModelMethodVisitor {

  /**
   * Receives a target method together with the runtime types under which it is reached.
   */
  public void visit( IModelMethod method, Collection<IModelType> runtimeTypes );
  
}
