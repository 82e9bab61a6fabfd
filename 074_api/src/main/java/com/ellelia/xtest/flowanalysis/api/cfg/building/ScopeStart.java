/*
 * Marks the start of a scope in the control flow graph and accepts only a ParameterScope; it reads
 * no values and sends visitors to their scope-start handler.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.IScopeStart;
import com.ellelia.xtest.flowanalysis.api.cfg.ParameterScope;
import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.USimpleExpression;
import com.ellelia.xtest.flowanalysis.api.path.IPathElementVisitor;

public final class ScopeStart extends ScopeBoundary implements IScopeStart {

  private static final long serialVersionUID = 1L;

  protected ScopeStart( final ParameterScope scope,
                        final SourceLocation sourceLocation,
                        final ChangeableBlock containingBlock ) {
    // The ParameterScope is stored as the base's VariableVisibilityScope, so getScope returns it
    // under the wider type.
    super( sourceLocation, containingBlock, scope );
  }

  @Override
  public ISimpleExpression[] getAccessedValues() {
    // No values are read at a boundary, so the shared empty array is returned.
    return USimpleExpression.EMPTY;
  }

  @Override
  public void accept( final ICfgElementVisitor visitor ) {
    // Selects the visitor's scope-start overload; the path-visitor variant does the same.
    visitor.visit( this );
  }

  @Override
  public void accept( final IPathElementVisitor visitor ) {
    visitor.visit( this );
  }
}
