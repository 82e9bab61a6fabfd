package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.building.ChangeableBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.USimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor;

/**
 * An element that indicates end of a scope.
 *
 */
public final class ScopeEnd extends ScopeBoundary implements IScopeEnd {

  private static final long serialVersionUID = 1L;

  /**
   * Creates an instance.
   * 
   * @param scope
   *          the exact scope associated with this element
   */
  public ScopeEnd( VariableVisibilityScope scope, final SourceLocation elementLocation, ChangeableBlock containingBlock ) {
    super( elementLocation, containingBlock, scope );
  }

  /**
   * The end of a scope accesses no values.
   * 
   * @see IElementSet#getAccessedValues()
   */
  @Override
  public ISimpleExpression[] getAccessedValues() {
    return USimpleExpression.EMPTY;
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
}
