/*
 * Shared base for the technical elements that mark where a variable visibility scope starts or
 * ends. It stores the scope, links to at most one successor through SimpleFlowElement and reports
 * no thrown types.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building;

import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IScopeBoundary;
import com.ellelia.xtest.flowanalysis.api.cfg.SourceLocation;
import com.ellelia.xtest.flowanalysis.api.cfg.VariableVisibilityScope;
import com.ellelia.xtest.language.api.IModelGeneralType;

public abstract class ScopeBoundary extends SimpleFlowElement implements IScopeBoundary {

  private static final long serialVersionUID = 1L;

  private VariableVisibilityScope _scope;

  protected ScopeBoundary( final SourceLocation elementLocation,
                           final ChangeableBlock containingBlock,
                           final VariableVisibilityScope scope ) {
    super( elementLocation, containingBlock );
    _scope = scope;
  }

  @Override
  public VariableVisibilityScope getScope() {
    return _scope;
  }

  @Override
  public final IControlFlowElement getCfgElement() {
    // Not supported for boundary markers: always throws UnsupportedOperationException, so callers
    // must not ask a boundary for it.
    throw new UnsupportedOperationException();
  }

  /**
   * Returns no types because scope boundary is just technical CFG element and can't throw exceptions.
   */
  @Override
  public IModelGeneralType[] getThrownTypes() {
    return IModelGeneralType.EMPTY;
  }

}
