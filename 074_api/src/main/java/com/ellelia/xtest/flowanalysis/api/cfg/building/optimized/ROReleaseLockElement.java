package com.ellelia.xtest.flowanalysis.api.cfg.building.optimized;

import com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.IReleaseLockElement;
import com.ellelia.xtest.flowanalysis.api.path.IPathElementVisitor;

/**
 * The cfg element marking the ending of a synchronized block.
 */
public class ROReleaseLockElement extends ROSynchElement implements IReleaseLockElement {
  /**
   * Marks the release of a lock; all state comes from ROSynchElement.
   */
  private static final long serialVersionUID = 1L;

  /**
   * Required during deserialization.
   */
  public ROReleaseLockElement() {}

  /**
   * Copy constructor.
   */
  ROReleaseLockElement( IReleaseLockElement source ) {
    // Copying is done entirely by the superclass.
    super( source );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void accept( ICfgElementVisitor visitor ) {
    visitor.visit( this );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void accept( IPathElementVisitor visitor ) {
    visitor.visit( this );
  }
}
