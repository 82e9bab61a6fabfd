package com.ellelia.xtest.flowanalysis.cfg.expression.operator;

import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;

/**
 * Holds various operators related methods.
 */
public class UOperator {

  private UOperator() {}

  /**
   * Checks if given operator is an inequality operator.
   *
   * @param operator
   * @see InequalityOperator
   * @return true if <code>operator</code> is an inequality operator
   */
  public static boolean isInequalityOperator( Operator operator ) {
    // Matches by bit, so the mask has to be built only after every operator class is loaded.
    return isAnyOf( operator, InequalityOperator.getIds() );
  }

  /**
   * Checks if given operator is EQUAL or NOT EQUAL operator.
   *
   * @param operator
   * @see InequalityOperator
   * @return true if <code>operator</code> is equality operator.
   */
  public static boolean isEqualityOperator( Operator operator ) {
    return isAnyOf( operator, EQUAL_NOT_EQUAL );
  }

  public static boolean isStringConcatenationOperator( Operator operator ) {
    return isAnyOf( operator, PLUS );
  }

  /**
   * Returns FALSE for equal, TRUE for not equal, and null for any other operator.
   */
  public static Boolean isEqualOrNotEqual( Operator operator ) {
    if( isAnyOf( operator, EQUAL ) ) {
      return Boolean.FALSE;
    }
    else if( isAnyOf( operator, NOT_EQUAL ) ) {
      return Boolean.TRUE;
    }

    return null;
  }

  /**
   * These masks combine operator bits, so a plain operator and its compound-assignment form match
   * together.
   */
  public static final long PLUS = BinaryOperator.PLUS._id | BinaryOperator.PLUS_ASSIGN._id;

  public static final long MINUS = BinaryOperator.MINUS._id | BinaryOperator.MINUS_ASSIGN._id;

  public static final long TIMES = BinaryOperator.TIMES._id | BinaryOperator.TIMES_ASSIGN._id;

  public static final long DIVIDE = BinaryOperator.DIVIDE._id | BinaryOperator.DIVIDE_ASSIGN._id;

  public static final long REMAINDER = BinaryOperator.REMAINDER._id | BinaryOperator.REMAINDER_VB._id
      | BinaryOperator.REMAINDER_ASSIGN._id;

  public static final long LEFT_SHIFT = BinaryOperator.LEFT_SHIFT._id
      | BinaryOperator.LEFT_SHIFT_ASSIGN._id;

  public static final long RIGHT_SHIFT = BinaryOperator.RIGHT_SHIFT_SIGNED._id
      | BinaryOperator.RIGHT_SHIFT_SIGNED_ASSIGN._id
      | BinaryOperator.RIGHT_SHIFT_UNSIGNED._id
      | BinaryOperator.RIGHT_SHIFT_UNSIGNED_ASSIGN._id;

  public static final long AND = BinaryOperator.AND._id | BinaryOperator.AND_VB._id
      | BinaryOperator.AND_ASSIGN._id;

  public static final long OR = BinaryOperator.OR._id | BinaryOperator.OR_VB._id
      | BinaryOperator.OR_ASSIGN._id;

  public static final long XOR = BinaryOperator.XOR._id | BinaryOperator.XOR_VB._id
      | BinaryOperator.XOR_ASSIGN._id;

  public static final long BITWISE = AND | OR | XOR;

  public static final long PLUS_MINUS = PLUS | MINUS;

  public static final long TIMES_DIVIDE = TIMES | DIVIDE;

  public static final long DIVIDE_REMAINDER = DIVIDE | REMAINDER;

  public static final long POINTER_ARITHMETICS_OPERATORS = PLUS_MINUS;

  public static final long EQUAL = BinaryOperator.EQUAL._id | BinaryOperator.EQUAL_VB._id;

  public static final long NOT_EQUAL = BinaryOperator.NOT_EQUAL._id
      | BinaryOperator.NOT_EQUAL_VB._id;

  public static final long EQUAL_NOT_EQUAL = EQUAL | NOT_EQUAL;

  public static final long NOT = UnaryOperator.NOT._id | UnaryOperator.NOT_VB._id;

  public static final long COMPLEMENT = UnaryOperator.COMPLEMENT._id
      | UnaryOperator.COMPLEMENT_VB._id;

  public static final long BINARY_RELATIONAL = EQUAL | NOT_EQUAL
      | InequalityOperator.GREATER_THAN._id | InequalityOperator.GREATER_THAN_OR_EQUAL._id
      | InequalityOperator.LESS_THAN._id | InequalityOperator.LESS_THAN_OR_EQUAL._id;

  /**
   * Checks if the given operator contains supplied operator ids.
   *
   * @param operator the operator to check.
   * @param operatorIds operator for filtering.
   * @return true if <code>operator</code> is an instance of operators defined in
   * <code>operatorIds</code>.
   */
  public static boolean isAnyOf( Operator operator, long operatorIds ) {
    // A non-zero result means the operator's single bit is in the mask; if the operator is null
    // this throws.
    return ( operator._id & operatorIds ) != 0;
  }

  /**
   * Gets operator of the given string ID. In fact this is operator presentation ID. Presentation IDs
   * used here should be human-readable, so matches operator presentation.
   *
   * @param presentationId presentation id of an operator
   * @return operator for <code>presentationId</code>
   */
  public static Operator getOperator( String presentationId ) {
    return Operator._OPERATORS.get( presentationId );
  }


  /**
   * Gets operator for given result return by {@link String#compareTo(String)} method.
   *
   * @param compareTo the result.
   * @return the operator.
   */
  public static Operator getForCompareResult( int compareTo ) {
    // Only the sign of the value matters; for example, both -5 and -1 give LESS_THAN.
    if ( compareTo == 0 ) {
      return BinaryOperator.EQUAL;
    }
    return ( compareTo < 0 ? InequalityOperator.LESS_THAN
                           : InequalityOperator.GREATER_THAN );
  }

  public static boolean isArithmeticOperator( BinaryOperator operator ) {
    return isAnyOf( operator, PLUS ) || isAnyOf( operator, MINUS ) || isAnyOf( operator, TIMES ) ||
           isAnyOf( operator, DIVIDE ) || isAnyOf( operator, REMAINDER );
  }

  public static boolean isComparasionOperator( Operator operator ) {
    return operator.equals( BinaryOperator.EQUAL ) || operator.equals( BinaryOperator.NOT_EQUAL ) ||
           operator instanceof InequalityOperator;
  }

  public static boolean isAssignOperator( BinaryOperator operator ) {
    // Relies on stripAssignment returning the same instance for operators that do not assign.
    return operator.stripAssignment() != operator;
  }

  static {
    // have to use them for the first time so all operators are initialised, otherwise operator id
    // initialisation will fail - these ids depend on order of initialisation and order of
    // initialisation depend on class being already loaded or not
    @SuppressWarnings("unused")
    Operator operator = InequalityOperator.GREATER_THAN;
    // Reading a field, unlike naming the class, initialises the class and so creates its operators.
    operator = StringOperator.COMPARE;
    operator = ModelOperator.REALLOCATION;
  }
}
