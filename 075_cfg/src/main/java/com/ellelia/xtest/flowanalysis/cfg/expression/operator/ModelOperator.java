package com.ellelia.xtest.flowanalysis.cfg.expression.operator;

/**
 * Its operators share the same id sequence and presentation map as every other operator.
 */
public class ModelOperator extends Operator {

  /**
   * Records version.
   */
  private static final long serialVersionUID = -7817803104568674523L;

  /**
   * Creates <code>Operator</code> with given <code>presentation</code>
   * @param presentation
   */
  protected ModelOperator( String presentation ) {
    super( presentation );
  }

  public static final Operator REALLOCATION = new ModelOperator( "reallocation" );

}
