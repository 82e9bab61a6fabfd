/*
 * Read-only scope end element: it reuses the boundary's scope handling and adds only visitor
 * dispatch to the scope-end overloads and a fixed id.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building.optimized;

import com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.IScopeEnd;
import com.ellelia.xtest.flowanalysis.api.path.IPathElementVisitor;

/**
 * A read-only implementation of the Scope End CFE.
 */
public class ROScopeEnd extends ROScopeBoundary implements IScopeEnd {
  
  private static final long serialVersionUID = 1;
  
  public ROScopeEnd(){}
  
  ROScopeEnd( IScopeEnd source ) {
    super( source );
  }
  
  /**
   * {@inheritDoc}
   */
  public void accept( ICfgElementVisitor visitor ) {
    visitor.visit( this );
  }

  /**
   * {@inheritDoc}
   */
  public void accept( IPathElementVisitor visitor ) {
    visitor.visit( this );
  }
  
  /**
   * {@inheritDoc}
   */
  public int getId() {
    // Constant 64 that does not depend on the scope, so every scope end gets the same id; scope
    // starts use 32.
    return 64;
  }
}
