/*
 * Read-only base for conditional elements, whose control value is the first accessed value. Copies
 * made from a source have variable wrappers removed from both the accessed and the additional
 * values.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.building.optimized;

import com.ellelia.xtest.flowanalysis.api.cfg.IConditional;
import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.building.VariableWrapper;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;

abstract class ROConditional extends ROControlFlowElement implements IConditional {

  private static final long serialVersionUID = 5422899688655141681L;

  ROConditional() {}

  ROConditional( IConditional source ) {
    super( source, VariableWrapper.unwrapAll( source.getAccessedValues() ),
      VariableWrapper.unwrapAll( source.getAdditionalAccessedValues() ) );
  }

  //////////
  // IConditional implementation

  @Override
  public final ISimpleExpression getControlValue() {
    // Requires at least one accessed value; an empty array throws ArrayIndexOutOfBoundsException.
    return getAccessedValues()[0];
  }

  @Override
  public int getId() {
    // Adds 1 to the XOR of the accessed value ids: values with ids 5 and 3 give 6, so the id is 7.
    return 1 + super.getId();
  }

  //////////
  // IPathElement implementation

  @Override
  public final IControlFlowElement getCfgElement() {
    return this;
  }

  //////////
  // IControlFlowElement

  @Override
  public IModelGeneralType[] getThrownTypes() {
    return IModelGeneralType.EMPTY;
  }

  //////////
  // AbstractControlFlowElement methods

  @Override
  public void processControlFlowElement( ICfgProcessor writer ) {
    super.processControlFlowElement( writer );
  }
}
