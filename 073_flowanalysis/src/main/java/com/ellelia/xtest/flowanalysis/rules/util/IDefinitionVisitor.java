package com.ellelia.xtest.flowanalysis.rules.util;

import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;

/**
 * Receives the definitions found by {@link UPreviousDefinitionsTraverser}.
 */
public interface IDefinitionVisitor {
  /**
   * Receives each found definition; with no return value the visitor cannot stop the traversal.
   */
  void visit( IDefinition definition );
}
