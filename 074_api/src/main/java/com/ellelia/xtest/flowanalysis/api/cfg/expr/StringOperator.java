/*
 * Defines string-specific CFG operators as shared instances, each registered in Operator's table
 * under its presentation text, which also serves as its identifier during deserialization.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.expr;

public class StringOperator extends Operator {

  /**
   * Private, so these constants are the only instances; a presentation already registered by any
   * operator makes the constructor throw ParasoftRuntimeException.
   */
  private StringOperator(final String presentation) {
    super(presentation);
  }

  public static Operator COMPARE = new StringOperator("cmp");
  public static Operator REPLACE = new StringOperator("replace");
  public static Operator CONVERT = new StringOperator("convert");
  public static Operator SET = new StringOperator("set");

  public static final Operator ASSIGN_ELEMENT = new StringOperator("[]=");
  public static final Operator LENGTH = new StringOperator("length");

  private static final long serialVersionUID = -4642403644011457195L;
}
