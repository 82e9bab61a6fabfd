/*
 * Marks the end of a variable visibility scope in the control flow graph; it reads no values and
 * sends visitors to their scope-end handler.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.IScopeEnd;
import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;
import com.ellelia.xtest.flowanalysis.api.cfg.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.USimpleExpression;
import com.ellelia.xtest.flowanalysis.api.path.IPathElementVisitor;

public final class ScopeEnd extends ScopeBoundary implements IScopeEnd {

  private static final long serialVersionUID = 1L;

  protected ScopeEnd( final VariableVisibilityScope scope,
                      final SourceLocation sourceLocation,
                      final ChangeableBlock containingBlock ) {
    // Reorders the arguments for the base constructor, which takes the location first and the
    // scope last.
    super( sourceLocation, containingBlock, scope );
  }

  @Override
  public ISimpleExpression[] getAccessedValues() {
    // A boundary reads no values, so the shared empty array is returned.
    return USimpleExpression.EMPTY;
  }

  @Override
  public void accept( final ICfgElementVisitor visitor ) {
    // Selects the visitor's scope-end overload; the path-visitor variant does the same.
    visitor.visit( this );
  }

  @Override
  public void accept( final IPathElementVisitor visitor ) {
    visitor.visit( this );
  }
}
