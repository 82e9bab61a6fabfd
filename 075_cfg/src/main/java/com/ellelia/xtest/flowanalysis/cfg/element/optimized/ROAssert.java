/*
 * Read-only assert element built on ROConditional, with visitor dispatch, a single next element
 * and no thrown types.
 */
package com.ellelia.xtest.flowanalysis.cfg.element.optimized;

import com.ellelia.xtest.flowanalysis.cfg.element.IAssert;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * The optimized version of the AssertElement class.
 */
public class ROAssert extends ROConditional implements IAssert {

  private static final long serialVersionUID = 1L;

  public ROAssert() {
    super();
  }

  public ROAssert( final IAssert source ) {
    super( source );
  }

  @Override
  public void accept( final ICfgElementVisitor visitor ) {
    visitor.visit( this );
  }

  @Override
  public void accept( final IPathElementVisitor visitor ) {
    visitor.visit( this );
  }

  @Override
  public final IControlFlowElement getNextFlowElement() {
    IControlFlowElement[] aPossibleNextFlowElements = getPossibleNextFlowElements();
    // Takes the first possible next element, or null when there is none; for example, successors
    // [X, Y] give X.
    return aPossibleNextFlowElements.length == 0 ? null : aPossibleNextFlowElements[0];
  }

  @Override
  public IModelGeneralType[] getThrownTypes() {
    // Always reports an empty array, overriding whatever the superclass reports.
    return IModelGeneralType.EMPTY;
  }
}
