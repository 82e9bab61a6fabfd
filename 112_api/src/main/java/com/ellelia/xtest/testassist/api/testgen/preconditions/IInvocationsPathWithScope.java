package com.ellelia.xtest.testassist.api.testgen.preconditions;

import com.ellelia.xtest.testassist.api.model.IModelMethod;

import java.util.Set;

/**
 * Adds a scope of the location from which the invocation path exists
 */
public interface IInvocationsPathWithScope extends IInvocationsPath {

  /**
   * Add the specified method to the scope.
   * 
   * @param method
   *          the scope of method to add
   */
  void addScopeMethod( IModelMethod method );

  /**
   * The scope of method from which the invocation path exists
   * 
   * @return scope of methods
   */
  Set<IModelMethod> getScopeMethods();

}
