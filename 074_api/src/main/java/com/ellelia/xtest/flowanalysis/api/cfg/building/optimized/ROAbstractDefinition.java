/*
 * Read-only definition element that keeps the expression defining a value and exposes that
 * expression's values as its defining values. It is created either from another definition, with
 * variable wrappers removed from both the values and the expression, or empty and then filled by
 * readControlFlowElement from a dump. processControlFlowElement writes the same field under the
 * same key, after the superclass's fields.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building.optimized;

import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IDefinition;
import com.ellelia.xtest.flowanalysis.api.cfg.ISimpleFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.building.VariableWrapper;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.flowanalysis.api.path.IPathElement;
import com.ellelia.xtest.language.api.IModelGeneralType;

abstract class ROAbstractDefinition extends ROSimpleFlowElement
  implements IDefinition, IPathElement {

  private static final long serialVersionUID = 1L;

  /**
   * Null until the copy constructor or readControlFlowElement sets it; getDefiningValues depends
   * on it.
   */
  private IExpression _definingExpression = null;

  /** instance can be initialized via reading methods only */
  public ROAbstractDefinition() {}

  @Override
  public void readControlFlowElement( ICfgReadProcessor reader ) {
    super.readControlFlowElement( reader );
    // Read after the superclass's fields, under the key that processControlFlowElement writes.
    _definingExpression = reader.readExpression( _EXPR );
  }

  ROAbstractDefinition( ISimpleFlowElement simpleFlowElement, IDefinition source ) {
    // The unwrapped values of the source's defining expression become the superclass's values.
    super( simpleFlowElement, VariableWrapper.unwrapAll( source.getDefiningExpression()
      .getValues() ) );

    _definingExpression =
      VariableWrapper.unwrapDefiningExpression( source.getDefiningExpression() );
  }

  //////////
  // IPathElement implementation

  @Override
  public final IControlFlowElement getCfgElement() {
    return this;
  }

  //////////
  // IDefinition interface

  @Override
  public IExpression getDefiningExpression() {
    return _definingExpression;
  }

  @Override
  public ISimpleExpression[] getDefiningValues() {
    return _definingExpression.getValues();
  }

  @Override
  public IModelGeneralType[] getThrownTypes() {
    // A definition here reports no thrown types.
    return IModelGeneralType.EMPTY;
  }

  //////////
  // AbstractControlFlowElement methods

  @Override
  public void processControlFlowElement( ICfgProcessor writer ) {
    super.processControlFlowElement( writer );
    writer.processExpr( _definingExpression, _EXPR );
  }

  // private helpers

  private final static String _EXPR = "defExpr";
}
