package com.ellelia.xtest.flowanalysis.cfg.expression.operator;

/**
 * Represents a set of operators used in string expressions.
 */
public class StringOperator extends Operator {

  /**
   * Records version.
   */
  private static final long serialVersionUID = -4642403644011457195L;

/**
   * Creates <code>Operator</code> with given <code>presentation</code>.
   *
   * @param presentation
   */
  private StringOperator(String presentation) {
    super( presentation );
  }

  /**
   * These four fields are not final, so reassigning them would register nothing new and would
   * break identity matching.
   */
  public static Operator COMPARE  = new StringOperator( "cmp" );
  public static Operator REPLACE  = new StringOperator( "replace" );
  public static Operator CONVERT  = new StringOperator( "convert" );
  public static Operator SET      = new StringOperator( "set" );
  public static final Operator ASSIGN_ELEMENT = new StringOperator( "[]=" );
  public static final Operator LENGTH = new StringOperator( "length" );

}
