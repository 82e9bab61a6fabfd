package com.ellelia.xtest.testassist.api.syntaxtree.expression;

/**
 * The Enum Operator.
 * 
 * 
 */
public enum Operator
{

  /** The complement. */
  COMPLEMENT,

  /** The decrement. */
  DECREMENT,

  /** The increment. */
  INCREMENT,

  /** The plus. */
  PLUS,

  /** The minus. */
  MINUS,

  /** The not. */
  NOT

}
