package com.ellelia.xtest.flowanalysis.api.cfg.building.optimized;

import com.ellelia.xtest.flowanalysis.api.cfg.IAcquireLockElement;
import com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.api.path.IPathElementVisitor;

/**
 * Storage for CFG elements optimized for read from dump parse.
 *
 */
public class ROAcquireLockElement extends ROSynchElement implements IAcquireLockElement {

  private static final long serialVersionUID = 1L;

  /** instance can be initialized via reading methods only */
  public ROAcquireLockElement() {}

  /**
   * Only copies the shared synchronization state; this type adds no fields.
   */
  ROAcquireLockElement( IAcquireLockElement source ) {
    super( source );
  }

  //////////
  // IControlFlowElement implementation

  @Override
  public void accept( ICfgElementVisitor visitor ) {
    // Dispatches to the overload for lock acquisition so visitors can tell it apart from other
    // sync elements.
    visitor.visit( this );
  }

  //////////
  // IPathElement implementation

  @Override
  public void accept( IPathElementVisitor visitor ) {
    visitor.visit( this );
  }
}
