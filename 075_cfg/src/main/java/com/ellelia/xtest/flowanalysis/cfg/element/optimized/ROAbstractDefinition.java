/*
 * Read-only base for definition elements that keeps a defining expression next to the values held
 * by the simple-flow-element superclass. The copy constructor passes the unwrapped values of the
 * source's defining expression to the superclass and stores the unwrapped expression itself. The
 * expression is written and read under the key "defExpr" after the superclass's own data. The
 * element reports itself as its own CFG element and declares no thrown types.
 */
package com.ellelia.xtest.flowanalysis.cfg.element.optimized;

import com.ellelia.xtest.flowanalysis.cfg.dumper.VariableWrapper;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * An optimized version of the AbstractDefinition class.
 */
abstract class ROAbstractDefinition extends ROSimpleFlowElement implements IDefinition, IPathElement {

  private static final long serialVersionUID = 1L;

  private IExpression _definingExpression = null;

  private static final String _EXPR = "defExpr";

  public ROAbstractDefinition() {
    super();
  }

  @Override
  public void readControlFlowElement( final ICfgReadProcessor reader ) {
    // The superclass data is read first, matching the order in which processControlFlowElement
    // writes it.
    super.readControlFlowElement( reader );
    // Read expression.
    _definingExpression = reader.readExpression( _EXPR );
  }

  ROAbstractDefinition( final ISimpleFlowElement simpleFlowElement,
                        final IDefinition source ) {
    // The source's defining expression must not be null, since its values are taken here.
    super( simpleFlowElement, VariableWrapper.unwrapAll( source.getDefiningExpression().getValues() ) );
    _definingExpression = VariableWrapper.unwrapDefiningExpression( source.getDefiningExpression() );
  }

  @Override
  public final IControlFlowElement getCfgElement() {
    return this;
  }

  @Override
  public IExpression getDefiningExpression() {
    return _definingExpression;
  }

  @Override
  public ISimpleExpression[] getDefiningValues() {
    // Derived from the stored expression on every call, so it fails while that expression is still
    // null.
    return _definingExpression.getValues();
  }

  @Override
  public IModelGeneralType[] getThrownTypes() {
    return IModelGeneralType.EMPTY;
  }

  @Override
  public void processControlFlowElement( final ICfgProcessor writer ) {
    super.processControlFlowElement( writer );
    // Write expression.
    writer.processExpr( _definingExpression, _EXPR );
  }

}
