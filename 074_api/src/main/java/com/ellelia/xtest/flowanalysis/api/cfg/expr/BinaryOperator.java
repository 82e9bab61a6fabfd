/*
 * Models each two-operand operator as a shared singleton constant that can fold two constant
 * operands into a new constant. Each constant's evaluate checks the operand kinds and either
 * computes a result or falls back to the base evaluate, which throws
 * UnsupportedOperationException. PLUS/MINUS and TIMES/DIVIDE name each other through
 * invertArithmeticOperator, so evaluateFirstOperand and evaluateSecondOperand can solve for an
 * unknown operand from a known result. Compound assignment operators wrap a plain operator and
 * delegate evaluation to it. Because static fields initialise in declaration order, wrapped
 * operators must be declared before their wrappers.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.flowanalysis.api.UTypes;

/**
 * Binary operator for arithmetic and logical operations that take two expressions and produce new one.
 */

public class BinaryOperator extends Operator {

  private static final long serialVersionUID = 6721985935783531466L;

  /**
   * Constructor.
   */
  protected BinaryOperator( String sPresentation )
  {
    // The single string serves as both the shown text and the presentation id.
    this( sPresentation, sPresentation );
  }

  /**
   * Constructor.
   */
  protected BinaryOperator( String sPresentation, String sPresentationId )
  {
    super( sPresentation, sPresentationId );
  }

  /**
   * Returns constant value that is result for this operator and binary operands.
   * 
   * @return new constant value.
   * @throws UnsupportedOperationException when operation could not be evaluated.
   */
  public PrimitiveConstant evaluate( PrimitiveConstant left, PrimitiveConstant right )
  {
    // This is the fallback for every operator that cannot fold the given operand kinds.
    // CONDITIONAL_OR and CONDITIONAL_AND reach it for all inputs, because they override nothing.
    throw new UnsupportedOperationException( "Operator " + getPresentationId() + " for constants: " + left + ','
      + right );
  }

  /**
   * Returns constant value for the first operand.
   * 
   * @return new constant value or null when operation could not be evaluated.
   */
  public PrimitiveConstant evaluateFirstOperand( NumericConstant result, NumericConstant second )
  {
    // The unknown first operand is found by applying the inverse to the result. For X + 3 = 10,
    // PLUS inverts to MINUS, giving 10 - 3 = 7. For X * 4 = 20, TIMES inverts to DIVIDE, giving 20
    // / 4 = 5.
    BinaryOperator inverted = invertArithmeticOperator();
    // Operators without an inverse give null here instead of throwing. This includes every
    // AssignOperator.
    return inverted != null ? inverted.evaluate( result, second ) : null;
  }

  /**
   * Returns constant value for the second operand.
   * 
   * @return new constant value or null when operation could not be evaluated.
   */
  public PrimitiveConstant evaluateSecondOperand( NumericConstant left, NumericConstant right )
  {
    // Here the first argument is the result and the second is the known first operand. For a + X =
    // r and a * X = r, the unknown second operand is solved exactly like a first operand: r - a or
    // r / a.
    if( (this == PLUS) || (this == TIMES)) { // commutative arithmetic operators
      return evaluateFirstOperand( left, right );
    }
    // For the remaining operators the solution is the known operand combined with the result. For
    // 15 - X = 10, the call with (10, 15) evaluates 15 - 10 = 5. For 20 / X = 4, the call with (4,
    // 20) evaluates 20 / 4 = 5.
    return evaluate( right, left );
  }

  /**
   * Returns true if operator is commutative arithmetic. In other words evaluation of operands can be performed in any
   * order.
   */
  public boolean isCommutative() {
    // The default is false. Only the equality, PLUS, TIMES, XOR, OR and AND families return true.
    return false;
  }

  /**
   * Returns inverted arithmetic operator that could be used to find evaluate congruent operator for constant value
   * using formula: constant = congruent. So for expression: X + const = result value X could be calculated using
   * formula: X = result - const. Or for expression: X * const = result value X could be calculated using formula X =
   * result / const. Returns null when no corresponding operator.
   */
  public BinaryOperator invertArithmeticOperator() {
    // The default is null, meaning no inverse. Only PLUS, MINUS, TIMES and DIVIDE override it,
    // pairing with each other.
    return null;
  }

  /**
   * A plain operator returns itself. AssignOperator returns the operator it wraps, so callers can
   * treat "+=" as "+".
   */
  public BinaryOperator stripAssignment() {
    return this;
  }

  /**
   * Shared by the "!=" and "<>" spellings, which differ only in the operator that negate returns.
   */
  private static class NotEqualOperator extends BinaryOperator {

    private static final long serialVersionUID = 4274050767075818912L;

    private NotEqualOperator( String sPresentation )
    {
      super( sPresentation );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCommutative() {
      return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PrimitiveConstant evaluate( PrimitiveConstant left, PrimitiveConstant right )
    {
      // Numbers are compared with compareTo, not equals. The boolean result takes its type from
      // the left operand's dialect.
      if( (left instanceof NumericConstant) && (right instanceof NumericConstant) ) {
        return BooleanConstant.get( left.getType().getLanguageDialect().getPrimitiveBoolean(),
                                    ((NumericConstant)left).compareTo( (NumericConstant)right ) != 0 );
      }
      // Two booleans are unequal when their truth values differ. Mixed numeric and boolean
      // operands fall through to the throwing base evaluate.
      if( (left instanceof BooleanConstant) && (right instanceof BooleanConstant) ) {
        return BooleanConstant.get( left.getType().getLanguageDialect().getPrimitiveBoolean(),
                                    left.isTrue() != right.isTrue() );
      }
      return super.evaluate( left,
                             right );
    }
  }

  /**
   * This anonymous subclass exists only to supply negate. Referring to EQUAL, declared later, is
   * fine because negate runs only after class initialisation.
   */
  public static final BinaryOperator NOT_EQUAL = new NotEqualOperator( "!=" ) {

    private static final long serialVersionUID = -1464859631561019523L;

    /**
     * {@inheritDoc}
     */
    @Override
    public Operator negate() {
      return EQUAL;
    }
  };
  public static final BinaryOperator NOT_EQUAL_VB = new NotEqualOperator( "<>" ) {

    private static final long serialVersionUID = 6307321062774350063L;

    /**
     * {@inheritDoc}
     */
    @Override
    public Operator negate() {
      return EQUAL_VB;
    }
  };

  /**
   * Mirrors NotEqualOperator with the opposite test. It takes an explicit presentation id so that
   * two spellings can carry distinct ids.
   */
  private static class EqualOperator extends BinaryOperator {

    private static final long serialVersionUID = 8640646951727327553L;

    private EqualOperator( String sPresentation, String sPresentationId )
    {
      super( sPresentation, sPresentationId );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean isCommutative() {
      return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public PrimitiveConstant evaluate( PrimitiveConstant left, PrimitiveConstant right )
    {
      // Equality is compareTo == 0. A numeric pair yields a boolean of the left operand's dialect.
      if( (left instanceof NumericConstant) && (right instanceof NumericConstant) ) {
        return BooleanConstant.get( left.getType().getLanguageDialect().getPrimitiveBoolean(),
                                    ((NumericConstant)left).compareTo( (NumericConstant)right ) == 0 );
      }
      if( (left instanceof BooleanConstant) && (right instanceof BooleanConstant) ) {
        return BooleanConstant.get( left.getType().getLanguageDialect().getPrimitiveBoolean(),
                                    left.isTrue() == right.isTrue() );
      }
      return super.evaluate( left,
                             right );
    }
  }

  public static final BinaryOperator EQUAL = new EqualOperator( "==", "==" ) {

    private static final long serialVersionUID = 8795992272406242407L;

    /**
     * {@inheritDoc}
     */
    @Override
    public Operator negate() {
      return NOT_EQUAL;
    }
  };
  /**
   * The shown text "=" gets the id "==VB", so its presentation id differs from EQUAL's "==".
   */
  public static final BinaryOperator EQUAL_VB = new EqualOperator( "=", "==VB" ) {

    private static final long serialVersionUID = -7592464649669644101L;

    /**
     * {@inheritDoc}
     */
    @Override
    public Operator negate() {
      return NOT_EQUAL_VB;
    }
  };

  /**
   * Folds numbers with add and pairs with MINUS as its inverse. It is commutative, so
   * evaluateSecondOperand solves it like a first operand.
   */
  public static final BinaryOperator PLUS = new BinaryOperator( "+" ) {

    private static final long serialVersionUID = 244204011420682094L;

    @Override
    public PrimitiveConstant evaluate( PrimitiveConstant left, PrimitiveConstant right )
    {
      if( (left instanceof NumericConstant) && (right instanceof NumericConstant) ) {
        return ((NumericConstant)left).add( (NumericConstant)right );
      }
      return super.evaluate( left,
                             right );
    }

    @Override
    public BinaryOperator invertArithmeticOperator() {
      return MINUS;
    }

    @Override
    public boolean isCommutative() {
      return true;
    }
  };

  /**
   * MINUS is not commutative, so evaluateSecondOperand takes the swapped-argument path for it, as
   * shown above.
   */
  public static final BinaryOperator MINUS = new BinaryOperator( "-" ) {

    private static final long serialVersionUID = 2374038441472536042L;

    @Override
    public PrimitiveConstant evaluate( PrimitiveConstant left, PrimitiveConstant right )
    {
      if( (left instanceof NumericConstant) && (right instanceof NumericConstant) ) {
        return ((NumericConstant)left).subtract( (NumericConstant)right );
      }
      return super.evaluate( left,
                             right );
    }

    @Override
    public BinaryOperator invertArithmeticOperator() {
      return PLUS;
    }
  };

  /**
   * Folds numbers with multiply and pairs with DIVIDE as its inverse.
   */
  public static final BinaryOperator TIMES = new BinaryOperator( "*" ) {

    private static final long serialVersionUID = 1322947157675598151L;

    @Override
    public PrimitiveConstant evaluate( PrimitiveConstant left, PrimitiveConstant right )
    {
      if( (left instanceof NumericConstant) && (right instanceof NumericConstant) ) {
        return ((NumericConstant)left).multiply( (NumericConstant)right );
      }
      return super.evaluate( left,
                             right );
    }

    @Override
    public BinaryOperator invertArithmeticOperator() {
      return DIVIDE;
    }

    @Override
    public boolean isCommutative() {
      return true;
    }
  };

  /**
   * DIVIDE is not commutative and uses TIMES as its inverse. What happens on a zero divisor is
   * left to NumericConstant.divide.
   */
  public static final BinaryOperator DIVIDE = new BinaryOperator( "/" ) {

    private static final long serialVersionUID = -6405620263641542970L;

    @Override
    public PrimitiveConstant evaluate( PrimitiveConstant left, PrimitiveConstant right )
    {
      if( (left instanceof NumericConstant) && (right instanceof NumericConstant) ) {
        return ((NumericConstant)left).divide( (NumericConstant)right );
      }
      return super.evaluate( left,
                             right );
    }

    @Override
    public BinaryOperator invertArithmeticOperator() {
      return TIMES;
    }
  };

  /**
   * Remainder has no inverse and is not commutative, so evaluateFirstOperand returns null for it.
   */
  private static class RemainderOperator extends BinaryOperator {

    private static final long serialVersionUID = -8714281267481154369L;

    private RemainderOperator( String sPresentation )
    {
      super( sPresentation );
    }

    @Override
    public PrimitiveConstant evaluate( PrimitiveConstant left, PrimitiveConstant right )
    {
      if( (left instanceof NumericConstant) && (right instanceof NumericConstant) ) {
        return ((NumericConstant)left).remainder( (NumericConstant)right );
      }
      return super.evaluate( left,
                             right );
    }
  }

  public static final BinaryOperator REMAINDER = new RemainderOperator( "%" ) {

    private static final long serialVersionUID = 4535319984883178246L;
  };
  public static final BinaryOperator REMAINDER_VB = new RemainderOperator( "Mod" ) {

    private static final long serialVersionUID = 5132759790257931618L;
  };

  /**
   * Only the left operand must be numeric. The shift count is first coerced by getIntegerConstant,
   * so a non-integer count is cast to the dialect's integer type.
   */
  public static final BinaryOperator LEFT_SHIFT = new BinaryOperator( "<<" ) {

    private static final long serialVersionUID = -8642505840842684723L;

    @Override
    public PrimitiveConstant evaluate( PrimitiveConstant left, PrimitiveConstant right )
    {
      // A non-numeric left operand reaches the throwing base evaluate. The right operand is not
      // checked here.
      if( !(left instanceof NumericConstant) ) {
        return super.evaluate( left,
                               right );
      }
      // For example, 1 << 3 shifts the left constant by the integer count 3, giving 8.
      return ((NumericConstant)left).shiftLeft( getIntegerConstant( right ) );
    }
  };

  public static final BinaryOperator RIGHT_SHIFT_SIGNED = new BinaryOperator( ">>" ) {

    private static final long serialVersionUID = -2600860235110364085L;

    @Override
    public PrimitiveConstant evaluate( PrimitiveConstant left, PrimitiveConstant right )
    {
      if( !(left instanceof NumericConstant) ) {
        return super.evaluate( left,
                               right );
      }
      return ((NumericConstant)left).shiftRight( getIntegerConstant( right ) );
    }
  };

  public static final BinaryOperator RIGHT_SHIFT_UNSIGNED = new BinaryOperator( ">>>" ) {

    private static final long serialVersionUID = 8310657217865090008L;

    @Override
    public PrimitiveConstant evaluate( PrimitiveConstant left, PrimitiveConstant right )
    {
      if( !(left instanceof NumericConstant) ) {
        return super.evaluate( left,
                               right );
      }
      return ((NumericConstant)left).shiftRightUnsigned( getIntegerConstant( right ) );
    }
  };

  /**
   * Unlike the arithmetic operators, this class does not fall back to the base evaluate. Both
   * operands are coerced through getIntegerConstant, and the covariant return type is
   * NumericConstant.
   */
  private static class XorOperator extends BinaryOperator {

    private static final long serialVersionUID = 1942979641037351064L;

    private XorOperator( String sPresentation )
    {
      super( sPresentation );
    }

    @Override
    public NumericConstant evaluate( PrimitiveConstant left, PrimitiveConstant right )
    {
      return getIntegerConstant( left ).xor( getIntegerConstant( right ) );
    }

    @Override
    public boolean isCommutative() {
      return true;
    }
  }

  public static final BinaryOperator XOR = new XorOperator( "^" ) {

    private static final long serialVersionUID = -868846248917516583L;
  };

  public static final BinaryOperator XOR_VB = new XorOperator( "Xor" ) {

    private static final long serialVersionUID = 1614127365680053120L;
  };

  /**
   * OR follows the same pattern as XOR: both operands are coerced to integer constants and
   * combined bitwise.
   */
  private static class OrOperator extends BinaryOperator {

    private static final long serialVersionUID = 1942979641037351064L;

    private OrOperator( String sPresentation )
    {
      super( sPresentation );
    }

    @Override
    public NumericConstant evaluate( PrimitiveConstant left, PrimitiveConstant right )
    {
      return getIntegerConstant( left ).or( getIntegerConstant( right ) );
    }

    @Override
    public boolean isCommutative() {
      return true;
    }
  }

  public static final BinaryOperator OR = new OrOperator( "|" ) {

    private static final long serialVersionUID = 1614127365680053120L;
  };

  public static final BinaryOperator OR_VB = new OrOperator( "Or" ) {

    private static final long serialVersionUID = 1362054925036931923L;
  };

  /**
   * AND follows the same pattern, and is likewise commutative with no inverse.
   */
  private static class AndOperator extends BinaryOperator {

    private static final long serialVersionUID = 1942979641037351064L;

    private AndOperator( String sPresentation )
    {
      super( sPresentation );
    }

    @Override
    public PrimitiveConstant evaluate( PrimitiveConstant left, PrimitiveConstant right )
    {
      return getIntegerConstant( left ).and( getIntegerConstant( right ) );
    }

    @Override
    public boolean isCommutative() {
      return true;
    }
  }

  public static final BinaryOperator AND = new AndOperator( "&" ) {

    private static final long serialVersionUID = -4896843935057321430L;
  };

  public static final BinaryOperator AND_VB = new AndOperator( "And" ) {

    private static final long serialVersionUID = 4166839291064998688L;
  };

  /**
   * Wraps a plain operator to represent its compound-assignment form. Evaluation delegates to the
   * wrapped operator, while isCommutative and invertArithmeticOperator keep the base false and
   * null.
   */
  public static final class AssignOperator extends BinaryOperator {

    private static final long serialVersionUID = -4400962905165966025L;

    private final BinaryOperator _operator;

    private AssignOperator( BinaryOperator operator )
    {
      // The presentation is built from the wrapped operator's id, for example "+" becomes "+=".
      super( operator.getPresentationId() + '=' );
      _operator = operator;
    }

    @Override
    public PrimitiveConstant evaluate( PrimitiveConstant left, PrimitiveConstant right )
    {
      // The assignment form folds constants exactly like its plain operator.
      return _operator.evaluate( left,
                                 right );
    }

    @Override
    public BinaryOperator stripAssignment() {
      return _operator;
    }
  }

  /**
   * These must stay below the operators they wrap. Otherwise the static field would still be null
   * here, and the constructor would fail on getPresentationId.
   */
  public static final BinaryOperator PLUS_ASSIGN = new AssignOperator( PLUS );
  public static final BinaryOperator MINUS_ASSIGN = new AssignOperator( MINUS );
  public static final BinaryOperator TIMES_ASSIGN = new AssignOperator( TIMES );
  public static final BinaryOperator DIVIDE_ASSIGN = new AssignOperator( DIVIDE );
  public static final BinaryOperator AND_ASSIGN = new AssignOperator( AND );
  public static final BinaryOperator OR_ASSIGN = new AssignOperator( OR );
  public static final BinaryOperator XOR_ASSIGN = new AssignOperator( XOR );
  public static final BinaryOperator REMAINDER_ASSIGN = new AssignOperator( REMAINDER );
  public static final BinaryOperator LEFT_SHIFT_ASSIGN = new AssignOperator( LEFT_SHIFT );
  public static final BinaryOperator RIGHT_SHIFT_SIGNED_ASSIGN = new AssignOperator( RIGHT_SHIFT_SIGNED );
  public static final BinaryOperator RIGHT_SHIFT_UNSIGNED_ASSIGN = new AssignOperator( RIGHT_SHIFT_UNSIGNED );

  /**
   * No overrides, so constant folding always throws and no inverse exists.
   */
  public static final BinaryOperator CONDITIONAL_OR = new BinaryOperator( "||" );
  public static final BinaryOperator CONDITIONAL_AND = new BinaryOperator( "&&" );

  /**
   * An IntegerConstant is returned unchanged. Any other constant is cast to the integer type of
   * its own dialect, and the result is downcast, which requires that cast to yield an
   * IntegerConstant.
   */
  private static IntegerConstant getIntegerConstant( PrimitiveConstant num )
  {
    if( num instanceof IntegerConstant ) {
      return (IntegerConstant)num;
    }
    return (IntegerConstant)num.cast( UTypes.getIntegerType( num.getType().getLanguageDialect() ) );
  }
}
