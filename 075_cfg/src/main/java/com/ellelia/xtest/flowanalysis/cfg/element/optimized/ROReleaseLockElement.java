package com.ellelia.xtest.flowanalysis.cfg.element.optimized;

import com.ellelia.xtest.flowanalysis.cfg.element.IReleaseLockElement;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor;

/**
 * Read-only lock-release element; the locked expression and its id come from ROSynchElement.
 */
public class ROReleaseLockElement extends ROSynchElement implements IReleaseLockElement {

  private static final long serialVersionUID = 1L;

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.cfg.element.IReadOnlyCfgElement#accept(com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor)
   */
  @Override
  public void accept( ICfgElementVisitor aVisitor ) {
    aVisitor.visit( this );
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement#accept(com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor)
   */
  @Override
  public void accept( IPathElementVisitor aVisitor ) {
    aVisitor.visit( this );
  }

  /**
   * Default constructor used for serialization mechanism.
   */
  public ROReleaseLockElement() {
  }

  /**
   * Links source {@link IReleaseLockElement} to this "release lock" element. Used by {@link FAElementsStorage}.
   * 
   * @param aSource IReadOnlyCfgElement to serialize
   */
  public ROReleaseLockElement( IReleaseLockElement aSource ) {
    // ROSynchElement unwraps the locked expression and keeps the original one unchanged.
    super( aSource );
  }

}
