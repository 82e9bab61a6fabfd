package com.ellelia.xtest.flowanalysis.api.cfg.expr;




/**
 * Helpers for inspecting cast expressions.
 */
public class UCastExpression {

  /**
   * A cast of a constant or of an operator result has no casted lvalue and yields null.
   */
  public static ILValue getCastedValue( CastOperatorExpression castOperatorExpr ) {
    ISimpleExpression[] values = castOperatorExpr.getValues();
    // Returns null when there is not exactly one operand or the operand is not an lvalue.
    if( values.length == 1 && values[0] instanceof ILValue ) {
      return (ILValue)values[0];
    }
    return null;
  }
}
