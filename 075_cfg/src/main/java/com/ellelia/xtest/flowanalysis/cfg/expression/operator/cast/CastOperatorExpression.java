package com.ellelia.xtest.flowanalysis.cfg.expression.operator.cast;

import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.TypeOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Expression for a cast: exactly one value operand, converted to the type operand.
 */
public class CastOperatorExpression extends TypeOperatorExpression {

  private static final long serialVersionUID = 1L;

  /**
   * Creates a new instance.
   *
   * @param reader A processor for restoring data from the model.
   */
  public CastOperatorExpression( ICfgReadProcessor reader ) {
    super(reader);
  }

  /**
   * Creates a new instance.
   *
   * @param valueOperand The source operand (value operand).
   * @param type The target operand (type operand).
   */
  public CastOperatorExpression( ISimpleExpression valueOperand, IModelGeneralType type ) {
    // The operand is wrapped in a one-element array, so getValues() always has length one for
    // instances built here.
    super(Operator.CAST, new ISimpleExpression[]{valueOperand}, type);
  }

  /**
   * Returns a string representation of the object - the target type name in parentheses followed
   * by the value operand.
   */
  @Override
  public String toString() {
    // Reads only the first value operand; the constructor below always supplies exactly one.
    return '(' + getTypeOperand().getName() + ')' + getValues()[0];
  }

  //
  // From SimpleExpression
  //

  @Override
  public void processExpression( ICfgProcessor writer ) {
    // Adds no fields of its own, so the written data is exactly what the type operator expression
    // writes.
    super.processExpression(writer);
  }

  /*
   * (non-Javadoc)
   *
   * @NoSubclassing Only concrete implementations of the ISimpleExpression interface can invoke
   * correct methods of the visitor.
   */
  public void accept( IExpressionVisitor visitor ) {
    visitor.visit(this);
  }

}
