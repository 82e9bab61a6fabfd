/*
 * Read-only scope start element: it reuses the boundary's scope handling and adds only visitor
 * dispatch to the scope-start overloads and a fixed id.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building.optimized;

import com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.IScopeStart;
import com.ellelia.xtest.flowanalysis.api.path.IPathElementVisitor;

/**
 * A read-only implementation of the Scope Start CFE.
 */
public class ROScopeStart extends ROScopeBoundary implements IScopeStart {
  
  private static final long serialVersionUID = 1;
  
  public ROScopeStart(){}
  
  ROScopeStart( IScopeStart source ) {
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
    // Constant 32 that does not depend on the scope, so every scope start gets the same id and
    // differs from the 64 used by scope ends.
    return 32;
  }
}
