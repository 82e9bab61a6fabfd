/*
 * Marks the start of a parameter scope: the constructor accepts only a ParameterScope, which the
 * base stores as a plain VariableVisibilityScope. It reads no values and dispatches each visitor
 * kind to its ScopeStart overload.
 */
package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.building.ChangeableBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.USimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.ParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor;

/**
 * An element that indicates start of a parameter scope.
 *
 */
public final class ScopeStart extends ScopeBoundary implements IScopeStart {

  private static final long serialVersionUID = 1L;

  /**
   * getScope returns the scope as a VariableVisibilityScope, so callers needing the ParameterScope
   * must cast.
   */
  public ScopeStart( ParameterScope scope, final SourceLocation elementLocation, ChangeableBlock containingBlock ) {
    super( elementLocation, containingBlock, scope );
  }

  /**
   * The start of a scope accesses no values.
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
    // Resolves to the visitor's overload for this class, since the static type of this is
    // ScopeStart.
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
