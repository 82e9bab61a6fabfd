/*
 * Read-only no-operation element that accesses no values, since it passes an empty expression
 * array to the superclass. It dispatches to both visitor kinds, serves as its own CFG element,
 * declares no thrown types and reports a fixed id.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building.optimized;

import com.ellelia.xtest.flowanalysis.api.cfg.ICfgElementVisitor;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.INoOp;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.USimpleExpression;
import com.ellelia.xtest.flowanalysis.api.path.IPathElementVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

public class RONoOp extends ROSimpleFlowElement implements INoOp {
  private static final long serialVersionUID = 1L;

  /**
   * Required for deserialization.
   */
  public RONoOp() {}

  /**
   * Copy constructor.
   */
  RONoOp( INoOp source ) {
    super( source, USimpleExpression.EMPTY );
  }

  @Override
  public void accept( ICfgElementVisitor visitor ) {
    visitor.visit( this );
  }

  @Override
  public void accept( IPathElementVisitor visitor ) {
    visitor.visit( this );
  }

  @Override
  public int getId() {
    // Constant id shared by every no-op element; it differs from the fixed id that ROJumpInFlow
    // returns.
    return 16;
  }

  @Override
  public final IControlFlowElement getCfgElement() {
    return this;
  }

  @Override
  public IModelGeneralType[] getThrownTypes() {
    return IModelGeneralType.EMPTY;
  }
}
