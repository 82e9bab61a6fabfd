package com.ellelia.xtest.flowanalysis.cfg.expression.constant;

import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.expression.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.TypeRange;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/**
 * Decimal constant. This constant is used to represent all real values (e.g. float, double...).
 */
public class DecimalConstant extends NumericConstant {

  private static final long serialVersionUID = 1L;

  /**
   * Creates decimal constant from {@link ICfgReadProcessor}.
   */
  public DecimalConstant(ICfgReadProcessor reader_r) {
    super(reader_r, reader_r.readBigDecimal(_VALUE));
  }

  /**
   * PrimitiveConstant expression operator.
   * 
   * @param type_r Initial type of operator.
   * @param value_r Constant decimal value.
   */
  public DecimalConstant(IModelGeneralType type_r, BigDecimal value_r, String sName_r, String sExpression_r) {
    super(type_r, value_r, sName_r, sExpression_r);
  }

  /**
   * PrimitiveConstant expression operator.
   * 
   * @param type_r Initial type of operator.
   * @param value_r Constant decimal value.
   */
  public DecimalConstant(IModelGeneralType type_r, BigDecimal value_r, String sName_r) {
    super(type_r, value_r, sName_r);
  }

  /**
   * Gets instance-unified operator of specific value and type.
   * 
   * @param type_r Restricted type of operator.
   * @param value_r Constant decimal value.
   */
  public static DecimalConstant get(IModelGeneralType type_r, BigDecimal value_r) {
    return get(new DecimalConstant(type_r, value_r, null, null));
  }

  /**
   * Gets instance-unified operator of specific value and type.
   * 
   * @param type_r Restricted type of operator.
   * @param value_r Constant decimal value.
   */
  public static DecimalConstant get(IModelGeneralType type_r,
                                    BigDecimal value_r,
                                    String sName_r,
                                    String sExpression_r) {
    return get(new DecimalConstant(type_r, value_r, sName_r, sExpression_r));
  }

  /**
   * Gets instance-unified operator of specific value and type.
   * 
   * @param type_r Restricted type of operator.
   * @param value_r Constant decimal value.
   */
  public static DecimalConstant get(IModelGeneralType type_r, BigDecimal value_r, String sName_r) {
    return get(new DecimalConstant(type_r, value_r, sName_r));
  }

  /**
   * Gets instance-unified operator of specific value and double type.
   * 
   * @param value_r Constant decimal value.
   * @param languageDialect_r The language dialect from the Model.
   */
  public static DecimalConstant get(BigDecimal value_r, ILanguageDialect languageDialect_r) {
    return get(getDoubleType(languageDialect_r), value_r);
  }

  /**
   * Gets the type from the language dialect representing Double.
   * 
   * @param languageDialect_r The language dialect from the Model.
   * @return The double type.
   */
  private static IModelGeneralType getDoubleType(ILanguageDialect languageDialect_r) {
    IModelGeneralType type = languageDialect_r.findPrimitive("double"); //$NON-NLS-1$
    return type;
  }

  /** {@inheritDoc} */
  @SuppressWarnings("boxing")
  @Override
  public boolean equalValue(Value val_r) {
    if (!(val_r instanceof DecimalConstant)) {
      return false;
    }
    DecimalConstant number = (DecimalConstant)val_r;
    // DO NOT use BigDecimals equal method because it takes the scale into consideration,
    // for the purpose here we only care about the absolute values
    return (getValue().compareTo(number.getValue()) == 0);
  }

  /**
   * Gets constant value.
   * 
   * @return decimal value of this constant.
   */
  public BigDecimal getValue() {
    return (BigDecimal)super.getValueObject();
  }

  /** {@inheritDoc} */
  @Override
  public PrimitiveConstant negate() {
    return create(getType(), (((BigDecimal)getNumber()).negate()));
  }

  /** {@inheritDoc} */
  @Override
  public NumericConstant add(NumericConstant constant_r) {
    return create(getType(), getValue().add(getDecimal(constant_r)));
  }

  /** {@inheritDoc} */
  @Override
  public NumericConstant subtract(NumericConstant constant_r) {
    return create(getType(), getValue().subtract(getDecimal(constant_r)));
  }

  /** {@inheritDoc} */
  @Override
  public NumericConstant multiply(NumericConstant constant_r) {
    return create(getType(), getValue().multiply(getDecimal(constant_r)));
  }

  @SuppressWarnings({"boxing"})
  @Override
  public NumericConstant divide(NumericConstant constant_r) {
    // always set the scale to the sizes of the larger value, include also the
    // original scale of the constant, sum up target and divisor
    int thisRealScale = (int)Math.log10(Math.abs(getValue().doubleValue())) + 1;
    int thisPrivateScale = getValue().scale();
    // The larger of the digit count and the stored scale is used, so 0.125 with scale 3 keeps 3
    // digits.
    int thisScale = thisRealScale > thisPrivateScale ? thisRealScale : thisPrivateScale;

    BigDecimal divisor = getDecimal(constant_r);
    int divisorRealScale = (int)Math.log10(Math.abs(divisor.doubleValue())) + 1;
    int divisorPrivateScale = divisor.scale();
    int divisorScale = divisorRealScale > divisorPrivateScale ? divisorRealScale : divisorPrivateScale;

    // The result scale is the sum of both operands' scales, for example 3 + 2 = 5 decimal places
    // for 250 / 12, rounded half up; a zero divisor throws ArithmeticException.
    return create(getType(),
                  getValue().divide(getDecimal(constant_r), thisScale + divisorScale, BigDecimal.ROUND_HALF_UP));
  }

  /** {@inheritDoc} */
  @Override
  public NumericConstant remainder(NumericConstant constant_r) {
    // The remainder is computed in double precision, so very large or very precise values lose
    // digits.
    return create(getType(), BigDecimal.valueOf((getValue().doubleValue()) % (getDecimal(constant_r).doubleValue())));
  }

  /** {@inheritDoc} */
  @Override
  public int signum() {
    return getValue().signum();
  }

  /** {@inheritDoc} */
  @Override
  public NumericConstant shiftLeft(IntegerConstant constant_r) {
    throw new UnsupportedOperationException();
  }

  /** {@inheritDoc} */
  @Override
  public NumericConstant shiftRight(IntegerConstant constant_r) {
    throw new UnsupportedOperationException();
  }

  /** {@inheritDoc} */
  @Override
  public NumericConstant shiftRightUnsigned(IntegerConstant constant_r) {
    throw new UnsupportedOperationException();
  }

  /** {@inheritDoc} */
  @Override
  public PrimitiveConstant cast(IModelGeneralType type_r) {
    if (UModelGeneralType.isBoolean(type_r)) {
      // Boolean targets take the truth of this value as reported by isTrue.
      return BooleanConstant.get(type_r, isTrue());
    }

    if (UModelGeneralType.isFloatingPointType(type_r)) {
      BigDecimal value = getValue();
      Double dval = value.doubleValue();
      // A value beyond the double range is clamped to the largest finite double of the same sign
      // instead of infinity.
      if (dval.equals(Double.POSITIVE_INFINITY)) {
        return DecimalConstant.get(type_r, new BigDecimal(Double.MAX_VALUE));
      }
      else if (dval.equals(Double.NEGATIVE_INFINITY)) {
        return DecimalConstant.get(type_r, new BigDecimal(-Double.MAX_VALUE));
      }
      return DecimalConstant.get(type_r, getValue());
    }

    TypeRange range = new TypeRange(type_r);
    BigInteger value = getValue().toBigInteger();

    // Integral targets truncate the fraction and then saturate to the type range, so 300.9 cast to
    // a byte-sized range becomes its maximum.
    if (value.compareTo(range.getMax()) == 1) {
      value = range.getMax();
    }
    else if (value.compareTo(range.getMin()) == -1) {
      value = range.getMin();
    }
    return IntegerConstant.get(type_r, value);
  }

  /**
   * Clear cache. This method is designed to regenerate data in a database. Never use this
   * method in normal usage of CFG.
   */
  public static synchronized void clearCache() {
    _DECIMAL_CONSTANTS.clear();
  }

  /**
   * Creates a new constant of the given type and value.
   */
  protected NumericConstant create(IModelGeneralType type_r, BigDecimal value_r) {
    // Arithmetic results are new instances and are not put into the cache.
    return new DecimalConstant(type_r, value_r, null, null);
  }

  /**
   * Gets another constant.
   * 
   * @param constant_r Integer or BigDecimal constant.
   * @return value of constant_r.
   */
  public static BigDecimal getDecimal(NumericConstant constant_r) {
    if (constant_r instanceof IntegerConstant) {
      // Integer operands are widened exactly to a decimal with scale 0.
      return new BigDecimal(((IntegerConstant)constant_r).getValue());
    }

    // Any other numeric kind must be a DecimalConstant or the cast throws ClassCastException.
    return ((DecimalConstant)constant_r).getValue();
  }

  /** {@inheritDoc} */
  @Override
  public int compareTo(NumericConstant constant_r) {
    return getValue().compareTo(getDecimal(constant_r));
  }

  /** Replaces a deserialized instance with the unified one. */
  @SuppressWarnings("exports")
  protected Object readResolve() {
    // Deserialized instances are replaced by the cached equal one, or become the cached one.
    return get(this);
  }

  @Override
  public void processExpression(ICfgProcessor writer_r) {
    super.processExpression(writer_r);
    writer_r.processBigDecimal(getValue(), _VALUE);
  }

  /**
   * Default object unification.
   * 
   * @param constant_r Expression operator.
   * @return expression operator.
   */
  public static synchronized DecimalConstant get(DecimalConstant constant_r) {
    // The whole method is synchronized because the cache is a plain HashMap; every constant is
    // cached, including named ones.
    DecimalConstant c = _DECIMAL_CONSTANTS.get(constant_r);
    if (c != null) {
      return c;
    }
    _DECIMAL_CONSTANTS.put(constant_r, constant_r);
    return constant_r;
  }

  /** {@inheritDoc} */
  @Override
  public void accept(IExpressionVisitor visitor_r) {
    visitor_r.visit(this);
  }

  /** CFG expression map. */
  private static final Map<DecimalConstant, DecimalConstant> _DECIMAL_CONSTANTS = new HashMap<DecimalConstant, DecimalConstant>();
  /** Serialization key. */
  private static final String _VALUE = "value";

}
