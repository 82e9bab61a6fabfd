package com.ellelia.xtest.testassist.api.syntaxtree.expression;

/**
 * The Enum AssignmentOperator.
 * 
 * 
 */
public enum AssignmentOperator
{
  /** The assign. */
  ASSIGN,
  /** The plus assign. */
  PLUS_ASSIGN,
  /** The minus assign. */
  MINUS_ASSIGN,
  /** The times assign. */
  TIMES_ASSIGN,
  /** The divide assign. */
  DIVIDE_ASSIGN,
  /** The bit and assign. */
  BIT_AND_ASSIGN,
  /** The bit or assign. */
  BIT_OR_ASSIGN,
  /** The bit xor assign. */
  BIT_XOR_ASSIGN,
  /** The remainder assign. */
  REMAINDER_ASSIGN,
  /** The left shift assign. */
  LEFT_SHIFT_ASSIGN,
  /** The right shift signed assign. */
  RIGHT_SHIFT_SIGNED_ASSIGN,
  /** The right shift unsigned assign. */
  RIGHT_SHIFT_UNSIGNED_ASSIGN
}
