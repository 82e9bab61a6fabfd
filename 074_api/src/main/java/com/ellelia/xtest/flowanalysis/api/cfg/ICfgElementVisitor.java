package com.ellelia.xtest.flowanalysis.api.cfg;

/**
 * Extension of the basic visitor that supports visiting control flow elements 
 * representing method calls.
 */
public interface ICfgElementVisitor extends ICfeVisitor {
  /**
   * Visitor callback for method call control flow elements.
   * @param methodCall visited method call element
   */
  public void visit(IMethodCall methodCall);

  public default void visit(IMultiDefinitionCfe multiDefinition) {
    // Multi-definitions are ignored unless a visitor overrides this.
  }
}
