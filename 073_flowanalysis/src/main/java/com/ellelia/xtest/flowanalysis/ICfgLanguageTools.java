/*
 * Declares the language-specific answers the flow analysis needs about control-flow elements and
 * methods: branch convergence, guard definitions, default values, method filtering, virtual-call
 * matching and an unchecked-exception score.
 */
package com.ellelia.xtest.flowanalysis;

import com.ellelia.xtest.flowanalysis.cfg.element.CallTarget;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.factory.IDefaultValuesFactory;
import com.ellelia.xtest.language.api.IMethodFilter;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.LanguageModelException;

public interface ICfgLanguageTools {

  boolean isBranchConvergenceForAndOrOrOperator( IControlFlowElement[] aIFBranchElement );

  boolean isGuardDefinition( IControlFlowElement cfe );

  /**
   * Creates factory for default values.
   * 
   * @return New {@code IDefaultValuesFactory}.
   */
  IDefaultValuesFactory getDefaultValuesFactory();

  /**
   * Creates or returns regular method filter.
   * 
   * @return {@code IMethodFilter}.
   */
  IMethodFilter getMethodFilter();

  /**
   * Reports whether candidate matches reference as the same virtual method.
   */
  boolean isMatchingVirtualMethod( IModelMethod reference, IModelMethod candidate );

  /**
   * Resolves the method a call target actually reaches within the target's type.
   */
  IModelMethod findMatchingVirtualMethod( CallTarget target )
    throws LanguageModelException;
  
  /**
   * Returns an integer score rather than a boolean, so implementations can grade how likely a
   * method is to throw unchecked exceptions.
   */
  int canThrowUncheckedExceptions( IModelMethod method );
}
