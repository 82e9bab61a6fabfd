/*
 * Read-only lock-acquire element whose state comes entirely from ROSynchElement; both accept
 * methods pass this object to the visitor's overload for this type.
 */
package com.ellelia.xtest.flowanalysis.cfg.element.optimized;

import com.ellelia.xtest.flowanalysis.cfg.element.IAcquireLockElement;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor;

/**
 * An optimized version of the AcquireLockElement class.
 */
public class ROAcquireLockElement extends ROSynchElement implements IAcquireLockElement {

  private static final long serialVersionUID = 1L;

  public ROAcquireLockElement() {
    super();
  }

  public ROAcquireLockElement( final IAcquireLockElement source ) {
    super( source );
  }

  @Override
  public void accept( final ICfgElementVisitor visitor ) {
    // Overload resolution uses this class as the static type, so the visitor's most specific
    // matching visit is called.
    visitor.visit( this );
  }

  @Override
  public void accept( final IPathElementVisitor visitor ) {
    visitor.visit( this );
  }
}
