package com.ellelia.xtest.flowanalysis.cfg.element.optimized;

import com.ellelia.xtest.flowanalysis.cfg.element.IScopeEnd;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor;

/**
 * Marks the end of a variable scope.
 */
public class ROScopeEnd extends ROScopeBoundary implements IScopeEnd {

  private static final long serialVersionUID = 1L;

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.cfg.element.IReadOnlyCfgElement#accept(com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor)
   */
  @Override
  public void accept( ICfgElementVisitor aVisitor ) {
    // Passes this exact type so the visitor's scope-end overload is chosen.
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
  public ROScopeEnd() {
  }

  /**
   * Links source {@link IScopeEnd} to this "end of scope". Used by {@link FAElementsStorage}.
   * 
   * @param aSource IReadOnlyCfgElement to serialize
   */
  public ROScopeEnd( IScopeEnd aSource ) {
    // The scope is copied by ROScopeBoundary and optimized later in initialize.
    super( aSource );
  }

  @Override
  public int getId() {
    // Fixed id that tells a scope end apart from a scope start, which uses 0x20; the scope does
    // not affect it.
    return 0x40;
  }

}
