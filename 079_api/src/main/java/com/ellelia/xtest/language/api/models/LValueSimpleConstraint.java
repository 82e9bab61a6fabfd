package com.ellelia.xtest.language.api.models;

import java.io.Serializable;
import java.math.BigInteger;

/**
 * A relation of the value to a number: "== 0", "&lt; 10", ...
 */
public class LValueSimpleConstraint implements ILValueConstraint, Serializable {

  private static final long serialVersionUID = 1L;

  public enum SimpleConstraintType implements ILValueConstraintType {
    EQUAL( "==" ) { //$NON-NLS-1$
      @Override
      public SimpleConstraintType negate() {
        return NOT_EQUAL;
      }
    },
    NOT_EQUAL( "!=" ) { //$NON-NLS-1$
      @Override
      public SimpleConstraintType negate() {
        return EQUAL;
      }
    },
    /**
     * Each negate returns the complement, so not (x < v) is x >= v; negating twice gives back the
     * original type.
     */
    LESS_THAN( "<" ) { //$NON-NLS-1$
      @Override
      public SimpleConstraintType negate() {
        return GREATER_THAN_OR_EQUAL;
      }
    },
    GREATER_THAN( ">" ) { //$NON-NLS-1$
      @Override
      public SimpleConstraintType negate() {
        return LESS_THAN_OR_EQUAL;
      }
    },
    LESS_THAN_OR_EQUAL( "<=" ) { //$NON-NLS-1$
      @Override
      public SimpleConstraintType negate() {
        return GREATER_THAN;
      }
    },
    GREATER_THAN_OR_EQUAL( ">=" ) { //$NON-NLS-1$
      @Override
      public SimpleConstraintType negate() {
        return LESS_THAN;
      }
    };

    private final String _sPresentation;

    private SimpleConstraintType( String sPresentation ) {
      _sPresentation = sPresentation;
    }

    @Override
    public abstract SimpleConstraintType negate();

    /**
     * Returns the type written as the given operator, or null.
     */
    public static SimpleConstraintType fromOperator( String sOperator ) {
      // Linear scan over six values. The operator must match exactly, so " <" with a space gives
      // null; a null operator also gives null.
      for( SimpleConstraintType type : values() ) {
        if( type._sPresentation.equals( sOperator ) ) {
          return type;
        }
      }
      return null;
    }

    @Override
    public String toString() {
      return _sPresentation;
    }
  }

  private final SimpleConstraintType _type;
  private final BigInteger _value;

  public LValueSimpleConstraint( SimpleConstraintType type, BigInteger value ) {
    _type = type;
    _value = value;
  }

  @Override
  public SimpleConstraintType getType() {
    return _type;
  }

  public BigInteger getValue() {
    return _value;
  }

  @Override
  public String toString() {
    // No space between the operator and the value: LESS_THAN with 10 prints "<10".
    return _type.toString() + _value;
  }
}
