/*
 * Read-only assert element: a conditional that continues to at most one next element, reports no
 * thrown types and dispatches itself to both element and path visitors.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building.optimized;

import com.ellelia.xtest.flowanalysis.api.cfg.IAssert;
import com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.path.IPathElementVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Storage for CFG elements optimized for read from dump parse.
 *
 */
public class ROAssert extends ROConditional implements IAssert {

  private static final long serialVersionUID = 1L;

  /** instance can be initialized via reading methods only */
  public ROAssert() {}

  /**
   * Copies through ROConditional, which unwraps the source's accessed values.
   */
  ROAssert( IAssert source ) {
    super( source );
  }

  //////////
  // IControlFlowElement implementation

  @Override
  public void accept( ICfgElementVisitor visitor ) {
    visitor.visit( this );
  }

  @Override
  public void accept( IPathElementVisitor visitor ) {
    visitor.visit( this );
  }

  //////////
  // IAssert implementation

  @Override
  public final IControlFlowElement getNextFlowElement() {
    // Takes the first possible next element, or null when the assert has none.
    IControlFlowElement[] aPossibleNextFlowElements = getPossibleNextFlowElements();
    return aPossibleNextFlowElements.length == 0 ? null : aPossibleNextFlowElements[0];
  }

  @Override
  public IModelGeneralType[] getThrownTypes() {
    // An assert reports no thrown types.
    return IModelGeneralType.EMPTY;
  }
}
