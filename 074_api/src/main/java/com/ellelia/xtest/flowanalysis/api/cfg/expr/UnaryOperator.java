package com.ellelia.xtest.flowanalysis.api.cfg.expr;






/**
 * UnaryOperator describes an operator taking a single operand, e.g. !x
 */
public class UnaryOperator
  extends Operator
{
  private static final long serialVersionUID = 6990527400972398518L;

  /**
   * @param presentation string presentation of a operator
   */
  private UnaryOperator( String presentation )
  {
    // Used where only the presentation is passed; the superclass decides the presentation id.
    super( presentation );
  }

  /**
   * @param presentation string presentation of a operator
   * @param presentationId string to identify uniquely operator
   */
  protected UnaryOperator( String presentation, String presentationId )
  {
    // Lets an operator carry an id distinct from its presentation, e.g. "NOT_BOOL" and "NOT_BIT"
    // for two operators both shown as "NOT ".
    super( presentation, presentationId );
  }

  /**
   * Evaluates this operator for the given constant operand.
   *
   * @return The value of this operator for the given constant operand.
   * @throws UnsupportedOperationException if this operator cannot be evaluated for a constant.
   */
  public PrimitiveConstant evaluate( PrimitiveConstant value )
  {
    // Base behaviour for operators with no constant folding; INCREMENT, DECREMENT and ADDRESS keep
    // it, so evaluating them on a constant always throws.
    throw new UnsupportedOperationException( "Operator " + getPresentationId() + " for constant " + value );
  }

  /**
   * Returns a negated number {@code -value}.
   */
  public final static UnaryOperator MINUS = new UnaryOperator( "-", "um"  ) {
    private static final long serialVersionUID = 4113984713086204892L;
    @Override
    public PrimitiveConstant evaluate( PrimitiveConstant value ) {
      // Overflow and sign rules are those of the constant's own negate; this operator only
      // delegates.
      return value.negate();
    }
  };

  /**
   * Returns a number {@code +value}.
   */
  public final static UnaryOperator PLUS = new UnaryOperator( "+", "up"  ) {
    private static final long serialVersionUID = 6933434244245944186L;
    @Override
    public PrimitiveConstant evaluate( PrimitiveConstant value ) {
      // Unary plus folds to the same constant instance, with no promotion or copy.
      return value;
    }
  };

  /**
   * Applies a logical negation {@code !value}.
   */
  public final static UnaryOperator NOT = new UnaryOperator( "!" ) {
    private static final long serialVersionUID = 7724487509150652386L;
    @Override
    public PrimitiveConstant evaluate( PrimitiveConstant value ) {
      // The result keeps the operand's type, so a logical constant of that type is built from the
      // inverted truth value.
      return UConstant.getLogicalConstant( value.getType(), ! value.isTrue() );
    }
  };

  /* VB specific */
  public final static UnaryOperator NOT_VB = new UnaryOperator( "NOT ", "NOT_BOOL" ){
    // Shares its serialVersionUID with NOT; both are anonymous classes, so the value only guards
    // each class's own stream compatibility.
    private static final long serialVersionUID = 7724487509150652386L;
    @Override
    public PrimitiveConstant evaluate( PrimitiveConstant value ) {
      // Same folding as NOT: the inverted truth value, in the operand's type.
      return UConstant.getLogicalConstant( value.getType(), ! value.isTrue() );
    }
  };

  /**
   * Applies a bitwise complement to an integer {@code ~value}.
   */
  public final static UnaryOperator COMPLEMENT = new UnaryOperator( "~" ) {
    // Complement folds only integer constants, while NOT folds any constant that has a truth
    // value.
    private static final long serialVersionUID = 3404692648376389516L;
    @Override
    public PrimitiveConstant evaluate( PrimitiveConstant value ) {
      // Only integer constants are accepted; any other PrimitiveConstant fails with a
      // ClassCastException.
      return ((IntegerConstant)value).not();
    }
  };

  /* VB specific */
  public final static UnaryOperator COMPLEMENT_VB = new UnaryOperator( "NOT ", "NOT_BIT" ) {
    // Same presentation as NOT_VB; only the presentation id tells logical and bitwise NOT apart.
    private static final long serialVersionUID = 3404692648376389516L;
    @Override
    public PrimitiveConstant evaluate( PrimitiveConstant value ) {
      // Bitwise VB form: as with COMPLEMENT, a non-integer operand throws ClassCastException.
      return ((IntegerConstant)value).not();
    }
  };

  /**
   * INCREMENT, DECREMENT and ADDRESS do not override evaluate, so folding them on a constant
   * throws UnsupportedOperationException.
   */
  public final static UnaryOperator INCREMENT = new UnaryOperator( "++" );

  public final static UnaryOperator DECREMENT = new UnaryOperator( "--" );

  public final static UnaryOperator ADDRESS = new UnaryOperator( "&", "addressof" );

}
