package com.ellelia.xtest.flowanalysis.api.path;

import com.ellelia.xtest.flowanalysis.api.cfg.IMultiDefinitionCfe;
import com.ellelia.xtest.flowanalysis.api.cfg.ICfeVisitor;

/**
 * Interface for a visitor for execution paths.
 */
public interface IPathElementVisitor
  extends ICfeVisitor {

  /**
   * Called before a visit method of the visitor for the corresponding path flow element is called.
   * 
   * @param element element to visit
   * @return return <code>true</code> if the corresponding visit method should be called.
   */
  boolean preVisit( IPathElement element );

  /**
   * Called after a visit method of the visitor for the corresponding path flow element was called.
   * 
   * @param element node to visit
   */
  void postVisit( IPathElement element );

  /**
   * Visits a method call exit.
   * 
   * @param methodExit visited element
   */
  public void visit( MethodExit methodExit );

  /**
   * Visits a method call entering.
   * 
   * @param methodEntering visited element
   */
  public void visit( MethodEntering methodEntering );

  public default void visit( IMultiDefinitionCfe multiDefinition ) {
    // Multi-definitions are ignored unless a visitor overrides this.
  }

}
