/*
 * Base for elements marking where a variable scope starts or ends; it stores the scope, reports no
 * thrown types and refuses getCfgElement, while subclasses add accessed values and visitor
 * dispatch.
 */
package com.ellelia.xtest.flowanalysis.cfg.element;

import com.ellelia.xtest.flowanalysis.cfg.building.ChangeableBlock;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.VariableVisibilityScope;
import com.ellelia.xtest.flowanalysis.cfg.location.SourceLocation;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Base class for elements that mark a boundary (start or end) of a scope.
 *
 */
public abstract class ScopeBoundary extends SimpleFlowElement implements IScopeBoundary {

  private static final long serialVersionUID = 1L;
  private VariableVisibilityScope _scope = null;

  protected ScopeBoundary( final SourceLocation elementLocation,
                           ChangeableBlock containingBlock,
                           VariableVisibilityScope scope ) {
    super( elementLocation, containingBlock );
    _scope = scope;
  }

  /**
   * @see IScopeBoundary#getScope()
   */
  @Override
  public VariableVisibilityScope getScope() {
    return _scope;
  }

  /**
   * @see IPathElement#getCfgElement()
   */
  @Override
  final public IControlFlowElement getCfgElement() {
    // Final and always throws, so no scope marker can serve as a path element's control flow
    // element.
    throw new UnsupportedOperationException();
  }

  /**
   * @see IPathElement#getThrownTypes()
   */
  @Override
  public IModelGeneralType[] getThrownTypes() {
    // Crossing a scope boundary reports no thrown types.
    return IModelGeneralType.EMPTY;
  }
}
