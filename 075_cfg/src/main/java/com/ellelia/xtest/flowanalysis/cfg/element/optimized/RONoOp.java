/*
 * Read-only control flow element that does nothing. It passes an empty expression array to the
 * simple-flow base, so it accesses no main values, reports itself as its own CFG element and
 * throws no types. It always returns the fixed id 0x10, and both accept methods dispatch to the
 * visitor's overload for this type.
 */
package com.ellelia.xtest.flowanalysis.cfg.element.optimized;

import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.INoOp;
import com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor;
import com.ellelia.xtest.flowanalysis.cfg.expression.USimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor;
import com.ellelia.xtest.language.api.IModelGeneralType;

public class RONoOp extends ROSimpleFlowElement implements INoOp {

  private static final long serialVersionUID = 1L;

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.cfg.element.IReadOnlyCfgElement#accept(com.ellelia.xtest.flowanalysis.cfg.visitor.ICfgElementVisitor)
   */
  @Override
  public void accept( ICfgElementVisitor aVisitor ) {
    aVisitor.visit( this );
  }

  /*
   * (non-Javadoc)
   * @see com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement#accept(com.ellelia.xtest.flowanalysis.cfg.element.visitor.IPathElementVisitor)
   */
  @Override
  public void accept( IPathElementVisitor aVisitor ) {
    aVisitor.visit( this );
  }

  /**
   * Default constructor used for serialization mechanism.
   */
  public RONoOp() {
  }

  /**
   * Links source {@link INoOp} to this no-op element. Used by {@link FAElementsStorage}.
   * 
   * @param aSource IReadOnlyCfgElement to serialize
   */
  public RONoOp( INoOp aSource ) {
    // Only the source's additional accessed values reach the base; the main accessed-value list is
    // empty for every no-op.
    super( aSource, USimpleExpression.EMPTY );
  }

  @Override
  public int getId() {
    // The id depends neither on the source nor on any accessed value, so every no-op yields 0x10.
    return 0x10;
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
