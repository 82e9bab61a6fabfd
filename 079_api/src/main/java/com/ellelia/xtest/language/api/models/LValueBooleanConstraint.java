package com.ellelia.xtest.language.api.models;

import java.math.BigInteger;

/**
 * The value is true, or false.
 */
public final class LValueBooleanConstraint extends LValueConstraint implements ILValueConstraint {

  public static final LValueBooleanConstraint IS_TRUE = new LValueBooleanConstraint( true );
  public static final LValueBooleanConstraint IS_FALSE = new LValueBooleanConstraint( false );

  private final boolean _bValue;

  private LValueBooleanConstraint( boolean bValue ) {
    // Stored as EQUAL to 1 for true and EQUAL to 0 for false, so numeric consumers see a plain
    // equality.
    super( ConstraintType.EQUAL, bValue ? BigInteger.ONE : BigInteger.ZERO );
    _bValue = bValue;
  }

  public boolean getBooleanValue() {
    return _bValue;
  }

  @Override
  public String toString() {
    return "==" + _bValue; //$NON-NLS-1$
  }
}
