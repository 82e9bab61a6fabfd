package com.ellelia.xtest.language.api.models;

import java.io.Serializable;

/**
 * Two constraints joined by AND or OR.
 */
public class LValueComplexConstraint implements ILValueConstraint, Serializable {

  private static final long serialVersionUID = 1L;

  public enum ComplexConstraintType implements ILValueConstraintType {
    /**
     * negate only swaps the joining type; negating a whole constraint also needs each operand
     * negated (De Morgan).
     */
    AND {
      @Override
      public ComplexConstraintType negate() {
        return OR;
      }
    },
    OR {
      @Override
      public ComplexConstraintType negate() {
        return AND;
      }
    };

    @Override
    public abstract ComplexConstraintType negate();
  }

  private final ComplexConstraintType _type;
  private final ILValueConstraint _left;
  private final ILValueConstraint _right;

  public LValueComplexConstraint( ComplexConstraintType type, ILValueConstraint left, ILValueConstraint right ) {
    _type = type;
    _left = left;
    _right = right;
  }

  @Override
  public ComplexConstraintType getType() {
    return _type;
  }

  public ILValueConstraint getLeftConstraint() {
    return _left;
  }

  public ILValueConstraint getRightConstraint() {
    return _right;
  }

  @Override
  public String toString() {
    // Prints, for example, "(==0 || >10)", using each operand's own text.
    return "(" + _left + ( _type == ComplexConstraintType.AND ? " && " : " || " ) + _right + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
  }
}
