package com.ellelia.xtest.testassist.api.syntaxtree.expression;

/**
 * The Enum InfixOperator.
 * 
 * 
 */
public enum InfixOperator
{

  /** times. */
  TIMES,

  /** divide. */
  DIVIDE,

  /** plus. */
  PLUS,

  /** minus. */
  MINUS,

  /** less than. */
  LESS,

  /** greater than. */
  GREATER,

  /** less than or equal. */
  LESS_EQUALS,

  /** greater than or equal. */
  GREATER_EQUALS,

  /** equality. */
  EQUALS,

  /** not equals. */
  NOT_EQUALS,

  /**
   * XOR, OR and AND print the single-character forms "^", "|" and "&".
   */
  XOR,

  OR,

  AND,

  CONDITIONAL_OR, // same as OR but the operator is "||"

  CONDITIONAL_AND; // same as AND but the operator is "&&"

  /**
   * Returns the string associated with the operator for this infix operation type.
   * @return the operator string
   */
  @Override
  public String toString()
  {
    // Because toString gives the operator symbol, such as "<=" for LESS_EQUALS, code needing the
    // constant's own name must call name().
    switch (this) {
      case TIMES:
        return "*";
      case DIVIDE:
        return "/";
      case PLUS:
        return "+";
      case MINUS:
        return "-";
      case LESS:
        return "<";
      case GREATER:
        return ">";
      case LESS_EQUALS:
        return "<=";
      case GREATER_EQUALS:
        return ">=";
      case EQUALS:
        return "==";
      case NOT_EQUALS:
        return "!=";
      case XOR:
        return "^";
      case OR:
        return "|";
      case AND:
        return "&";
      case CONDITIONAL_OR:
        return "||";
      case CONDITIONAL_AND:
        return "&&";
      default:
        // Reached only by a constant added without its own case; such a constant prints "UNKNOWN"
        // instead of a symbol.
        return "UNKNOWN";
    }
  }

}
