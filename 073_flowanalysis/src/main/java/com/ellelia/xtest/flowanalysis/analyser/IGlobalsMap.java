package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.language.api.IModelMethod;

/**
 * Interface that determines set of variables accessed from a method including accesses in called
 * methods.
 */
public interface IGlobalsMap {

  /**
   * Get array of global variables accessed from a method.
   * 
   * @param method method to be analyzed
   * @return array of global variables accessed in given method or empty array, if no global
   *         variables were accessed
   *         from this method
   */
  GlobalVariable[] getAccessedGlobals(IModelMethod method);

  /**
   * Get value (only constants are supported) assigned to given global at its declaration place.
   * 
   * @param globalVariable global variable to look up
   * @return value assigned to the global variable
   */
  IExpression getGlobalValue(GlobalVariable globalVariable);
}
