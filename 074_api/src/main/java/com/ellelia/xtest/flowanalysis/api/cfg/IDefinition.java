package com.ellelia.xtest.flowanalysis.api.cfg;

import com.ellelia.xtest.flowanalysis.api.IIdentifiable;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.IExpression;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ILValue;
import com.ellelia.xtest.flowanalysis.api.cfg.expr.ISimpleExpression;

/**
 * Represents definitions of one or more variable(s), optionally created
 * from more than one value; sometimes both of the above. In this entity 
 * there is no information about the order in which created values will 
 * be assigned to variables being initialized.
 * The number of variables may exceed the number of values as java
 * allows to define multiple variables in multiple variable declaration
 * statements with some elements having default initialization;
 */
public interface IDefinition extends IIdentifiable {
  
  /**
   * Shared empty array of definitions, so callers can return it instead of null.
   */
  public final static IDefinition[] EMPTY = new IDefinition[0];
  
  /**
   * Returns variables being defined in this element.
   */
  public ILValue[] getDefinedVariables();
  
  /**
   * Returns expression assigned to variables.
   */
  public IExpression getDefiningExpression();
  
  /**
   * Returns values assigned to variables.
   */
  public ISimpleExpression[] getDefiningValues();
  
  /**
   * Returns control flow element that is the source of definition.
   */
  public IControlFlowElement getCfgElement();
}
