/*
 * Marks a spot in the control flow graph that has no effect for flow analysis: it reads no values,
 * reports no thrown types and refuses getCfgElement. Each of the two visitor kinds is dispatched
 * to its own NoOp overload.
 */
package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.building.ChangeableBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.USimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * A CFG element that has no effect for flow analysis purpose.
 *
 */
public class NoOp extends SimpleFlowElement implements INoOp {

  private static final long serialVersionUID = 1L;

  /**
   * Creates an instance.
   */
  public NoOp( SourceLocation elementLocation, ChangeableBlock containingBlock ) {
    super( elementLocation, containingBlock );
  }

  /**
   * @see AbstractVisitableCfgElement#accept(ICfgElementVisitor)
   */
  @Override
  public void accept( ICfgElementVisitor visitor ) {
    visitor.visit( this );
  }

  /**
   * @see AbstractVisitablePathElement#accept(IPathElementVisitor)
   */
  @Override
  public void accept( IPathElementVisitor visitor ) {
    visitor.visit( this );
  }

  /**
   * @see IElementSet#getAccessedValues()
   */
  @Override
  public ISimpleExpression[] getAccessedValues() {
    // No values are read, so nothing here counts as a use.
    return USimpleExpression.EMPTY;
  }

  /**
   * @see IPathElement#getCfgElement()
   */
  @Override
  public IControlFlowElement getCfgElement() {
    // Always throws, so code walking a path must not ask a NoOp for its control flow element.
    throw new UnsupportedOperationException();
  }

  /**
   * @see IPathElement#getThrownTypes()
   */
  @Override
  public IModelGeneralType[] getThrownTypes() {
    // Reports no thrown types.
    return IModelGeneralType.EMPTY;
  }

}
