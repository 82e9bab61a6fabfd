package com.ellelia.xtest.flowanalysis.api.cfg.expr;






/**
 * &lt;&nbsp; &lt;- negate -&gt; &gt;&nbsp;=<br>
 * &gt;&nbsp; &lt;- negate -&gt; &lt;&nbsp;=
 */
public abstract class InequalityOperator extends BinaryOperator {
  // Serializable
  private static final long serialVersionUID = 1L;

  /**
   * The single-argument form uses the same string for the presentation and the id.
   */
  private InequalityOperator( String presentation ) {
    this( presentation, presentation );
  }

  private InequalityOperator( String presentation, String presentationId ) {
    super( presentation, presentationId );
    // _IDS must be declared before the constants below so that its zero initialiser runs first;
    // otherwise resetting it would wipe the bits already ORed in. This relies on the inherited _id
    // being set by the super constructor.
    _IDS |= _id;
  }

  /**
   * Returns the operator for swapped operands: a < b holds exactly when b > a does.
   */
  public abstract InequalityOperator invert();

  public abstract boolean isStrict();

  /**
   * Only the two implicit non-strict forms override this to return true.
   */
  public boolean isImplicit() {
    return false;
  }

  /**
   * Ignores the implicit flag, so "<=" and "<= (implicit)" count as equivalent.
   */
  public final boolean isEquivalent( InequalityOperator op ) {
    return isLessType() == op.isLessType() && isStrict() == op.isStrict();
  }

  public abstract boolean isLessType();

  /**
   * A strict operator returns itself here, and a non-strict one returns itself from getNotStrict.
   */
  public abstract InequalityOperator getStrict();

  public abstract InequalityOperator getNotStrict();

  /**
   * Returns the operator that holds when both this and op hold, or null when they cannot both
   * hold.
   */
  public abstract Operator intersection( InequalityOperator op );
  
  /**
   * Calling this initialises the class first, so the result already holds the ids of all six
   * constants ORed together.
   */
  public static long getIds(){
    return _IDS;
  }

  private static long _IDS = 0L;

  /** >, and <the opposite> < */
  public static final InequalityOperator GREATER_THAN = new InequalityOperator( ">" ) {
    // Serializable
    private static final long serialVersionUID = 1L;

    public InequalityOperator getStrict() {
      return this;
    }

    public InequalityOperator getNotStrict() {
      return GREATER_THAN_OR_EQUAL;
    }

    public Operator intersection( InequalityOperator op ) {
      // A value can't be both greater than one bound and less than another here, so this yields
      // null; against any greater type the strict > is kept.
      return op.isLessType() ? null : this;
    }

    public InequalityOperator invert() {
      return LESS_THAN;
    }

    public boolean isStrict() {
      return true;
    }

    public Operator negate() {
      return LESS_THAN_OR_EQUAL;
    }

    public boolean isLessType() {
      return false;
    }

    @Override
    public PrimitiveConstant evaluate(
        PrimitiveConstant left,
        PrimitiveConstant right ) {
      // Only two numeric constants are compared here; 3 > 2 gives true and 2 > 2 gives false.
      if( left instanceof NumericConstant && right instanceof NumericConstant ) {
        // The result takes the boolean type of the left operand's dialect.
        return BooleanConstant.get(left.getType().getLanguageDialect().getPrimitiveBoolean(), ((NumericConstant)left).compareTo((NumericConstant)right) > 0);
      }
      // Non-numeric operands are left to the superclass evaluation.
      return super.evaluate( left, right );
    }
  };
  
  /** <, and <the opposite> > */
  public static final InequalityOperator LESS_THAN = new InequalityOperator( "<" ) {
    // Serializable
    private static final long serialVersionUID = 1L;

    public InequalityOperator getStrict() {
      return this;
    }

    public InequalityOperator getNotStrict() {
      return LESS_THAN_OR_EQUAL;
    }

    // Mirrors GREATER_THAN: < combined with < or <= stays <, and with any greater type it yields
    // null.
    public Operator intersection( InequalityOperator op ) {
      return op.isLessType() ? this : null;
    }

    public InequalityOperator invert() {
      return GREATER_THAN;
    }

    public boolean isStrict() {
      return true;
    }

    public Operator negate() {
      return GREATER_THAN_OR_EQUAL;
    }

    public boolean isLessType() {
      return true;
    }

    @Override
    public PrimitiveConstant evaluate(
        PrimitiveConstant left,
        PrimitiveConstant right ) {
      if( left instanceof NumericConstant && right instanceof NumericConstant ) {
        return BooleanConstant.get(left.getType().getLanguageDialect().getPrimitiveBoolean(), ((NumericConstant)left).compareTo((NumericConstant)right) < 0);
      }
      return super.evaluate( left, right );
    }
  };

  /** <=, <b>also</b> and <the opposite> >= */
  public static final InequalityOperator LESS_THAN_OR_EQUAL = new LessThanOrEqualOperator( "<=" ) {
    // Serializable
    private static final long serialVersionUID = 1L;

    // invert swaps the operand order, so a <= b becomes b >= a; this is not the same as negate.
    public InequalityOperator invert() {
      return GREATER_THAN_OR_EQUAL;
    }

  };

  /** <=(implicit), <b>also</b> and <the opposite> >=(implicit) */
  public static final InequalityOperator LESS_THAN_OR_EQUAL_IMPLICIT = new LessThanOrEqualOperator( "<= (implicit)" ) {
    // Serializable
    private static final long serialVersionUID = 1L;

    public InequalityOperator invert() {
      return GREATER_THAN_OR_EQUAL_IMPLICIT;
    }

    // Marks this form as implicit; isEquivalent ignores it, so it still matches plain <=.
    public boolean isImplicit() {
      return true;
    }
  };

  /**
   * Both "<=" forms present as "<=" and differ only in presentationId and isImplicit.
   */
  private static abstract class LessThanOrEqualOperator extends InequalityOperator {
    // Serializable
    private static final long serialVersionUID = 1L;

    public LessThanOrEqualOperator( String presentationId ) {
      super( "<=", presentationId );
    }

    /**
     * Both forms, implicit or not, tighten to the single explicit LESS_THAN.
     */
    public InequalityOperator getStrict() {
      return LESS_THAN;
    }

    public InequalityOperator getNotStrict() {
      // Returns itself, so the implicit form stays implicit.
      return this;
    }

    public Operator intersection( InequalityOperator op ) {
      // x <= c together with x >= c means x == c. Java EQUAL is returned even for VB code.
      if( GREATER_THAN_OR_EQUAL == op || GREATER_THAN_OR_EQUAL_IMPLICIT == op ) {
        return EQUAL;
      }
      else if( GREATER_THAN == op ) {
        // x <= c and x > c cannot both hold.
        return null;
      }
      // A less-type op is returned unchanged, so <= combined with < gives <.
      return op;
    }

    public boolean isStrict() {
      return false;
    }

    public Operator negate() {
      // Negation flips strictness: not (a <= b) is a > b.
      return GREATER_THAN;
    }

    public boolean isLessType() {
      return true;
    }

    @Override
    public PrimitiveConstant evaluate(
        PrimitiveConstant left,
        PrimitiveConstant right ) {
      if( left instanceof NumericConstant && right instanceof NumericConstant ) {
        // compareTo <= 0 makes equal values true, for example 2 <= 2.
        return BooleanConstant.get(left.getType().getLanguageDialect().getPrimitiveBoolean(), ((NumericConstant)left).compareTo((NumericConstant)right) <= 0);
      }
      return super.evaluate( left, right );
    }
  }
  
  /** >=, <b>also</b> and <the opposite> <= */
  public static final InequalityOperator GREATER_THAN_OR_EQUAL = new GreaterThanOrEqualOperator( ">=" ) {
    // Serializable
    private static final long serialVersionUID = 1L;

    public InequalityOperator invert() {
      return LESS_THAN_OR_EQUAL;
    }

  };
  
  /** >=(implicit), <b>also</b> and <the opposite> <=(implicit) */
  public static final InequalityOperator GREATER_THAN_OR_EQUAL_IMPLICIT = new GreaterThanOrEqualOperator( ">= (implicit)" ) {
    // Serializable
    private static final long serialVersionUID = 1L;

    public InequalityOperator invert() {
      return LESS_THAN_OR_EQUAL_IMPLICIT;
    }

    public boolean isImplicit() {
      return true;
    }
  };
  
  private static abstract class GreaterThanOrEqualOperator extends InequalityOperator {
    // Serializable
    private static final long serialVersionUID = 1L;

    /**
     * As with <=, both >= forms present as ">=" and differ only in presentationId and isImplicit.
     */
    public GreaterThanOrEqualOperator( String presentationId ) {
      super( ">=", presentationId );
    }

    public InequalityOperator getStrict() {
      // Both >= forms tighten to the single explicit GREATER_THAN.
      return GREATER_THAN;
    }

    public InequalityOperator getNotStrict() {
      return this;
    }

    public Operator intersection( InequalityOperator op ) {
      // This mirrors the <= case: the two bounds meet at EQUAL and a strict opposite gives null.
      if( LESS_THAN_OR_EQUAL == op || LESS_THAN_OR_EQUAL_IMPLICIT == op ) {
        return EQUAL;
      }
      else if( LESS_THAN == op ) {
        return null;
      }
      // A greater-type op is returned unchanged, so >= combined with > gives >.
      return op;
    }

    public boolean isStrict() {
      return false;
    }

    public Operator negate() {
      // Negation flips strictness: not (a >= b) is a < b.
      return LESS_THAN;
    }

    public boolean isLessType() {
      return false;
    }

    @Override
    public PrimitiveConstant evaluate(
        PrimitiveConstant left,
        PrimitiveConstant right ) {
      if( left instanceof NumericConstant && right instanceof NumericConstant ) {
        return BooleanConstant.get(left.getType().getLanguageDialect().getPrimitiveBoolean(), ((NumericConstant)left).compareTo((NumericConstant)right) >= 0);
      }
      return super.evaluate( left, right );
    }
  }

}
