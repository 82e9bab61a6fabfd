/*
 * Defines the binary operators of the flow analysis as shared singleton instances that fold two
 * constant operands into a constant and describe how the operators relate to each other. Each
 * evaluate override handles the constant types it expects and otherwise defers to the base
 * evaluate, which throws UnsupportedOperationException. The bitwise operators instead coerce both
 * operands through getIntegerConstant. The _VB instances share evaluation with the C-style ones
 * but keep their own spelling and negation partner. The compound-assignment forms wrap the plain
 * operators and are built in the static block, after those operators exist.
 */
package com.ellelia.xtest.flowanalysis.cfg.expression.operator.value;

import com.ellelia.xtest.flowanalysis.cfg.expression.constant.BooleanConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.NumericConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.PrimitiveConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.utils.UTypes;

public class BinaryOperator extends Operator {
  // Serializable
  private static final long serialVersionUID = 6721985935783531466L;

  /**
   * Uses the same text as both presentation and id. Only the two-string form lets them differ:
   * EQUAL_VB shows "=" but is identified as "==VB".
   */
  protected BinaryOperator( String presentation ){
    this( presentation, presentation );
  }

  protected BinaryOperator( String presentation, String presentationId ){
    super( presentation, presentationId );
  }

  /**
   * Fallback for every operand combination an override does not recognise. It also handles
   * CONDITIONAL_OR and CONDITIONAL_AND, which never override evaluate, so evaluating them always
   * throws. The message names the operator id and both operands.
   */
  public PrimitiveConstant evaluate( PrimitiveConstant left, PrimitiveConstant right ) {
    throw new UnsupportedOperationException("Operator " + getPresentationId() + //$NON-NLS-1$
        " for constants: " + left + ',' + right); //$NON-NLS-1$
  }

  /**
   * Solves <code>result = x op second</code> for x with the inverse operator.
   * @return null if the operator has no inverse
   */
  public PrimitiveConstant evaluateFirstOperand( NumericConstant result, NumericConstant second ) {
    // Example: PLUS with result 10 and second 3 inverts to MINUS.evaluate(10, 3) = 7. DIVIDE with
    // result 3 and second 4 inverts to TIMES, giving 12. Remainder, shifts, bitwise and comparison
    // operators have no inverse and yield null.
    BinaryOperator inverted = invertArithmeticOperator();
    return inverted != null ? inverted.evaluate( result, second ) : null;
  }

  /**
   * For + and * solves via the inverse operator, otherwise evaluates <code>right op left</code>.
   */
  public PrimitiveConstant evaluateSecondOperand( NumericConstant left, NumericConstant right ) {
    // The check is by identity against the two singletons, so PLUS_ASSIGN and TIMES_ASSIGN take
    // the swapped branch. MINUS with (10, 3) evaluates 3 - 10 = -7, while PLUS with (10, 3) goes
    // through MINUS to 7. The swapped branch can throw from evaluate rather than return null.
    if (this != PLUS && this != TIMES) {
      return evaluate( right, left );
    }
    return evaluateFirstOperand( left, right );
  }
  
  /**
   * Overridden to true for ==, !=, +, *, ^, | and & in both spellings. AssignOperator does not
   * override it, so PLUS_ASSIGN reports false.
   */
  public boolean isCommutative() {
    return false;
  }

  /**
   * Only the four arithmetic operators override this, pairing + with - and * with /.
   */
  public BinaryOperator invertArithmeticOperator() {
    return null;
  }
  
  /**
   * Only AssignOperator returns something else, its wrapped operator. This is how a caller reaches
   * + from += to get an inverse or commutativity.
   */
  public BinaryOperator stripAssignment() {
    return this;
  }

  /**
   * Shared evaluation for "!=" and "<>". Each instance adds only its own negate partner.
   */
  private static class NotEqualOperator extends BinaryOperator {
    private static final long serialVersionUID = 4274050767075818912L;
    private NotEqualOperator(String presentation) {
      super( presentation );
    }
    public boolean isCommutative() {
      return true;
    }
    public PrimitiveConstant evaluate( PrimitiveConstant left, PrimitiveConstant right ){
      // Numbers compare with compareTo, so 2 and 3 give true and 3 and 3 give false. Two booleans
      // compare by truth value. A number paired with a boolean falls through to the base and
      // throws. The result uses the boolean type of the left operand's dialect.
      if (left instanceof NumericConstant && right instanceof NumericConstant) {
        return BooleanConstant.get(left.getType().getLanguageDialect().getPrimitiveBoolean(), ((NumericConstant)left).compareTo((NumericConstant)right) != 0); 
      } else if (left instanceof BooleanConstant && right instanceof BooleanConstant) {
        return BooleanConstant.get(left.getType().getLanguageDialect().getPrimitiveBoolean(), left.isTrue() != right.isTrue());
      }
      return super.evaluate(left, right);
    }
  };

  /** !=, != */
  public static final BinaryOperator NOT_EQUAL = new NotEqualOperator( "!=" ) {
    // Serializable
    private static final long serialVersionUID = -1464859631561019523L;
    // Negation stays within one spelling family: "!=" pairs with "==", and "<>" pairs with "=".
    public Operator negate() {
      return EQUAL;
    }
  };
  
  /** &lt;&gt;, &lt;&gt; */
  public static final BinaryOperator NOT_EQUAL_VB = new NotEqualOperator( "<>" ) {
    // Serializable
    private static final long serialVersionUID = 6307321062774350063L;
    public Operator negate() {
      return EQUAL_VB;
    }
  };

  /**
   * Mirrors NotEqualOperator with == 0 in place of != 0. It takes a separate id so EQUAL_VB can
   * print "=" without sharing EQUAL's id.
   */
  private static class EqualOperator extends BinaryOperator {
    private static final long serialVersionUID = 8640646951727327553L;
    private EqualOperator( String presentation, String presentationId ) {
      super(presentation, presentationId);
    }
    public boolean isCommutative() {
      return true;
    }
    public PrimitiveConstant evaluate( PrimitiveConstant left, PrimitiveConstant right ){
      if (left instanceof NumericConstant && right instanceof NumericConstant) {
        return BooleanConstant.get(left.getType().getLanguageDialect().getPrimitiveBoolean(), ((NumericConstant)left).compareTo((NumericConstant)right) == 0); 
      } else if (left instanceof BooleanConstant && right instanceof BooleanConstant) {
        return BooleanConstant.get(left.getType().getLanguageDialect().getPrimitiveBoolean(), left.isTrue() == right.isTrue());  
      }
      return super.evaluate(left, right);
    }
  };

  /** ==, == */
  public static final BinaryOperator EQUAL = new EqualOperator( "==", "==" ) {
    // Serializable
    private static final long serialVersionUID = 8795992272406242407L;
    public Operator negate() {
      return NOT_EQUAL;
    }
  };

  /** =, =  */
  public static final BinaryOperator EQUAL_VB = new EqualOperator( "=", "==VB" ) {
    // Serializable
    private static final long serialVersionUID = -7592464649669644101L;
    public Operator negate() {
      return NOT_EQUAL_VB;
    }
  };
  
  /** +, + */
  public static final BinaryOperator PLUS = new BinaryOperator("+"){ //$NON-NLS-1$
    // Serializable
    private static final long serialVersionUID = 244204011420682094L;
    public PrimitiveConstant evaluate( PrimitiveConstant left, PrimitiveConstant right ){
      if (left instanceof NumericConstant && right instanceof NumericConstant) {
        // Result type and overflow behaviour are whatever NumericConstant.add produces.
        return ((NumericConstant)left).add((NumericConstant)right); 
      }
      return super.evaluate( left, right );
    }
    // Used by evaluateFirstOperand: result 10 with second 3 gives 10 - 3 = 7.
    public BinaryOperator invertArithmeticOperator() {
      return MINUS;
    }
    public boolean isCommutative() {
      return true;
    }
  };

  /** -, - */
  public static final BinaryOperator MINUS = new BinaryOperator("-"){ //$NON-NLS-1$
    // Serializable
    private static final long serialVersionUID = 2374038441472536042L;
    public PrimitiveConstant evaluate( PrimitiveConstant left, PrimitiveConstant right ){
      if (left instanceof NumericConstant && right instanceof NumericConstant) {
        // Non-numeric operands throw via the base. MINUS is not commutative, so operand order
        // matters here.
        return ((NumericConstant)left).subtract((NumericConstant)right); 
      }
      return super.evaluate(left, right);
    }
    public BinaryOperator invertArithmeticOperator() {
      return PLUS;
    }
  };

  /** *, * */
  public static final BinaryOperator TIMES = new BinaryOperator("*"){ //$NON-NLS-1$
    // Serializable
    private static final long serialVersionUID = 1322947157675598151L;
    public PrimitiveConstant evaluate( PrimitiveConstant left, PrimitiveConstant right ){
      if (left instanceof NumericConstant && right instanceof NumericConstant) {
        // Inverting to DIVIDE means evaluateFirstOperand with result 12 and second 4 gives 3.
        return ((NumericConstant)left).multiply((NumericConstant)right); 
      }
      return super.evaluate( left, right );
    }
    public BinaryOperator invertArithmeticOperator() {
      return DIVIDE;
    }
    public boolean isCommutative() {
      return true;
    }
  };

  /** /, / */
  public static final BinaryOperator DIVIDE = new BinaryOperator("/"){ //$NON-NLS-1$
    // Serializable
    private static final long serialVersionUID = -6405620263641542970L;
    public PrimitiveConstant evaluate( PrimitiveConstant left, PrimitiveConstant right ){
      if (left instanceof NumericConstant && right instanceof NumericConstant) {
        // Division by a zero constant behaves as NumericConstant.divide defines. TIMES is the
        // inverse used for solving.
        return ((NumericConstant)left).divide((NumericConstant)right); 
      }
      return super.evaluate(left, right);
    }
    public BinaryOperator invertArithmeticOperator() {
      return TIMES;
    }
  };

  /**
   * Shared by "%" and "Mod". It has no inverse and is not commutative, so evaluateFirstOperand
   * returns null for both.
   */
  private static class RemainderOperator extends BinaryOperator{
    private static final long serialVersionUID = -8714281267481154369L;
    private RemainderOperator(String presentation) {
      super(presentation);
    }
    public PrimitiveConstant evaluate( PrimitiveConstant left, PrimitiveConstant right ){
      if (left instanceof NumericConstant && right instanceof NumericConstant) {
        // Sign and zero-divisor handling come from NumericConstant.remainder.
        return ((NumericConstant)left).remainder((NumericConstant)right); 
      }
      return super.evaluate(left, right);
    }
  };

  /** % */
  public static final BinaryOperator REMAINDER = new RemainderOperator("%"){
    private static final long serialVersionUID = 4535319984883178246L;
  };
  
  /** Mod */
  public static final BinaryOperator REMAINDER_VB = new RemainderOperator("Mod"){ //$NON-NLS-1$
    private static final long serialVersionUID = 5132759790257931618L;
  };
  
  /** &lt;&lt;, &lt;&lt; */
  public static final BinaryOperator LEFT_SHIFT = new BinaryOperator("<<") { //$NON-NLS-1$
    private static final long serialVersionUID = -8642505840842684723L;
    public PrimitiveConstant evaluate( PrimitiveConstant left, PrimitiveConstant right ){
      // Only the left operand is type-checked. The shift count goes through getIntegerConstant, so
      // a non-integer count is cast to its dialect's integer type first.
      if (!(left instanceof NumericConstant)) {
        return super.evaluate(left, right); 
      }
      return ((NumericConstant)left).shiftLeft(getIntegerConstant(right));
    }
  };

  /** &gt;&gt;, &gt;&gt; */
  public static final BinaryOperator RIGHT_SHIFT_SIGNED = new BinaryOperator(">>") { //$NON-NLS-1$
    private static final long serialVersionUID = -2600860235110364085L;
    public PrimitiveConstant evaluate( PrimitiveConstant left, PrimitiveConstant right ){
      if (!(left instanceof NumericConstant)) {
        return super.evaluate(left, right); 
      }
      // Same pattern as LEFT_SHIFT, delegating to shiftRight.
      return ((NumericConstant)left).shiftRight(getIntegerConstant(right));
    }
  };

  /** &gt;&gt;&gt;, &gt;&gt;&gt; */
  public static final BinaryOperator RIGHT_SHIFT_UNSIGNED = new BinaryOperator(">>>") { //$NON-NLS-1$
    private static final long serialVersionUID = 8310657217865090008L;
    public PrimitiveConstant evaluate( PrimitiveConstant left, PrimitiveConstant right ){
      if (!(left instanceof NumericConstant)) {
        return super.evaluate(left, right); 
      }
      // Same pattern, delegating to shiftRightUnsigned.
      return ((NumericConstant)left).shiftRightUnsigned(getIntegerConstant(right));
    }
  };
  
  private static class XorOperator extends BinaryOperator{
    private static final long serialVersionUID = 1942979641037351064L;
    private XorOperator(String presentation) {
      super(presentation);
    }
    public NumericConstant evaluate( PrimitiveConstant left, PrimitiveConstant right ){
      // Both operands are coerced to integer constants, with no fallback to the base evaluate. The
      // declared return type is narrowed to NumericConstant.
      return getIntegerConstant(left).xor(getIntegerConstant(right));
    }
    public boolean isCommutative() {
      return true;
    }
  };
  
  /** ^, ^ */
  public static final BinaryOperator XOR = new XorOperator("^"){ //$NON-NLS-1$
    // Serializable
    private static final long serialVersionUID = -868846248917516583L;
  };

  /** Xor */
  public static final BinaryOperator XOR_VB = new XorOperator("Xor"){ //$NON-NLS-1$
      // Serializable
      private static final long serialVersionUID = 1614127365680053120L;
  };

  private static class OrOperator extends BinaryOperator{
    private static final long serialVersionUID = 1942979641037351064L;
    private OrOperator(String presentation) {
      super(presentation);
    }
    public NumericConstant evaluate( PrimitiveConstant left, PrimitiveConstant right ){
      // Same coercion as XorOperator, combining with or.
      return getIntegerConstant(left).or(getIntegerConstant(right));
    }
    public boolean isCommutative() {
      return true;
    }
  };
  
  /** |, | */
  public static final BinaryOperator OR = new OrOperator("|"){ //$NON-NLS-1$
    // Serializable
    private static final long serialVersionUID = 1614127365680053120L;
  };

  /** Or */
  public static final BinaryOperator OR_VB = new OrOperator("Or"){ //$NON-NLS-1$
      // Serializable
      private static final long serialVersionUID = 1362054925036931923L;
  };

  private static class AndOperator extends BinaryOperator{
    private static final long serialVersionUID = 1942979641037351064L;
    private AndOperator(String presentation) {
      super(presentation);
    }
    public PrimitiveConstant evaluate( PrimitiveConstant left, PrimitiveConstant right ){
      // Same coercion, combining with and. Unlike the xor and or forms, its declared return type
      // stays PrimitiveConstant.
      return getIntegerConstant(left).and(getIntegerConstant(right));
    }
    public boolean isCommutative() {
      return true;
    }
  };

  /** &amp;, &amp; */
  public static final BinaryOperator AND = new AndOperator("&"){ //$NON-NLS-1$
    // Serializable
    private static final long serialVersionUID = -4896843935057321430L;
  };
  
  /** And */
  public static final BinaryOperator AND_VB = new AndOperator("And"){ //$NON-NLS-1$
    // Serializable
    private static final long serialVersionUID = 4166839291064998688L;
  };
  
  /** +=, + */
  public static final BinaryOperator PLUS_ASSIGN;

  /** -=, - */
  public static final BinaryOperator MINUS_ASSIGN;

  /** *=, * */
  public static final BinaryOperator TIMES_ASSIGN;

  /** /=, / */
  public static final BinaryOperator DIVIDE_ASSIGN;

  /** %=, % */
  public static final BinaryOperator REMAINDER_ASSIGN;

  /** &amp;=, &amp; */
  public static final BinaryOperator AND_ASSIGN;

  /** |=, | */
  public static final BinaryOperator OR_ASSIGN;
  
  /** ^=, ^ */
  public static final BinaryOperator XOR_ASSIGN;

  /** &lt;&lt;=, &lt;&lt; */
  public static final BinaryOperator LEFT_SHIFT_ASSIGN;

  /** &gt;&gt;=, &gt;&gt; */
  public static final BinaryOperator RIGHT_SHIFT_SIGNED_ASSIGN;

  /** &gt;&gt;&gt;=, &gt;&gt;&gt; */
  public static final BinaryOperator RIGHT_SHIFT_UNSIGNED_ASSIGN;

  static {
    // This block must come textually after PLUS through RIGHT_SHIFT_UNSIGNED, because static
    // initializers run in order. An operator not yet initialized would be null, and the
    // AssignOperator constructor would throw NullPointerException at getPresentationId. Only the
    // C-style spellings get compound forms.
    PLUS_ASSIGN = new AssignOperator( PLUS );
    MINUS_ASSIGN = new AssignOperator( MINUS );
    TIMES_ASSIGN = new AssignOperator( TIMES );
    DIVIDE_ASSIGN = new AssignOperator( DIVIDE );
    AND_ASSIGN = new AssignOperator( AND );
    OR_ASSIGN = new AssignOperator( OR );
    XOR_ASSIGN = new AssignOperator( XOR );
    REMAINDER_ASSIGN = new AssignOperator( REMAINDER );
    LEFT_SHIFT_ASSIGN = new AssignOperator( LEFT_SHIFT );
    RIGHT_SHIFT_SIGNED_ASSIGN = new AssignOperator( RIGHT_SHIFT_SIGNED );
    RIGHT_SHIFT_UNSIGNED_ASSIGN = new AssignOperator( RIGHT_SHIFT_UNSIGNED );
  }
  
  /** ||, || */
  public static final BinaryOperator CONDITIONAL_OR = new BinaryOperator("||"); //$NON-NLS-1$

  /** &amp;&amp;, &amp;&amp; */
  public static final BinaryOperator CONDITIONAL_AND = new BinaryOperator("&&"); //$NON-NLS-1$

  /**
   * Compound-assignment form of a plain operator. Only evaluate and stripAssignment reach the
   * wrapped operator; isCommutative and invertArithmeticOperator keep the base defaults.
   */
  public static final class AssignOperator extends BinaryOperator{
    private AssignOperator( BinaryOperator mathOperator ){
      // The id gets '=' appended, so PLUS's "+" becomes "+=", used as both presentation and id.
      super( mathOperator.getPresentationId() + '=' ); 
      _operator = mathOperator;
    }
    // Serializable
    private static final long serialVersionUID = -4400962905165966025L;

    public PrimitiveConstant evaluate( PrimitiveConstant left, PrimitiveConstant right ){
      // PLUS_ASSIGN.evaluate(2, 3) delegates to PLUS and yields 5. Only the arithmetic is
      // computed, not the assignment.
      return _operator.evaluate( left, right );
    }

    public BinaryOperator stripAssignment(){
      return _operator;
    }
    
    private final BinaryOperator _operator;
  }

  /**
   * An IntegerConstant is returned as is. Any other constant is cast to the integer type of its
   * own dialect via UTypes, and the cast result is treated as an IntegerConstant.
   */
  private static IntegerConstant getIntegerConstant(PrimitiveConstant num){
    return num instanceof IntegerConstant 
      ? (IntegerConstant)num 
      : (IntegerConstant)num.cast(UTypes.getIntegerType(num.getType().getLanguageDialect())); 
  }
}
