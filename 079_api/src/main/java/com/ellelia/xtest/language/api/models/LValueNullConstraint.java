package com.ellelia.xtest.language.api.models;

import java.math.BigInteger;

/**
 * The value is (EQUAL) or is not (NOT_EQUAL) null.
 */
public class LValueNullConstraint extends LValueSimpleConstraint {

  private static final long serialVersionUID = 1L;

  public static final LValueNullConstraint IS_NULL = new LValueNullConstraint( SimpleConstraintType.EQUAL );
  public static final LValueNullConstraint IS_NOT_NULL = new LValueNullConstraint( SimpleConstraintType.NOT_EQUAL );

  private LValueNullConstraint( SimpleConstraintType type ) {
    // Null is held as a comparison with zero: IS_NULL prints "==null" but its value is 0.
    super( type, BigInteger.ZERO );
  }

  @Override
  public String toString() {
    return getType().toString() + "null"; //$NON-NLS-1$
  }
}
