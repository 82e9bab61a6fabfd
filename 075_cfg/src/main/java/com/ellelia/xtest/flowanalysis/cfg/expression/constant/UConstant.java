package com.ellelia.xtest.flowanalysis.cfg.expression.constant;

import com.ellelia.xtest.common.math.UMath;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.common.text.UString;
import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Contains static utility methods for constant.
 */
public final class UConstant {

  private UConstant() {}

  /**
   * Obtains logical constant (boolean / integer expressed via 0/1) for specified numeric or boolean
   * type, encoding true (or any non-zero) as Boolean.TRUE or 1 and false (or 0) as Boolean.FALSE or
   * 0.
   */
  public static PrimitiveConstant getLogicalConstant(IModelGeneralType type, boolean bTrue) {
    // Typedefs, volatile, const and atomic qualifiers are removed first so that a qualified or
    // aliased boolean type is still recognised as boolean.
    type = UModelGeneralType.stripTypedefsVolatileConstAndAtomic(type);
    return UModelGeneralType.isBoolean(type)
        ? BooleanConstant.get(type, bTrue)
        : IntegerConstant.get(type, bTrue ? BigInteger.ONE : BigInteger.ZERO);
  }

  /**
   * Checks if expression is a reference constant.
   * @param expr expression to check
   * @return <code>true</code> if and only if expression is a reference constant, <code>false</code>
   * otherwise.
   */
  public static boolean isReferenceConstant(ISimpleExpression expr) {
    // Only a Constant can qualify; any other simple expression gives false even if its type is a
    // reference.
    return (expr instanceof Constant) && ((Constant) expr).getType().isReference();
  }

  public static boolean isZero(NumericConstant nc) {
    // Works for both integer and decimal constants because it goes through the common number
    // value.
    return UMath.isZero(nc.getNumber());
  }

  public static boolean isZero(IntegerConstant ic) {
    return BigInteger.ZERO.equals(ic.getValue());
  }

  public static boolean isZero(IExpression expr) {
    // Any expression that is not a numeric constant, including null, is not zero.
    return (expr instanceof NumericConstant) && isZero((NumericConstant) expr);
  }

  /**
   * Obtains representation of a constant as code.
   * @param constant constant which will be dumped.
   * @param bAddQuotes if quotes should be added to string and char constant value, e.g. in string
   * constant "Foo" the quotes are "Foo" and in char constant 'a' the quotes are 'a'.
   * @return if constant has set name return it as string otherwise its value expressed in code.
   */
  public static String dumpConstant(Constant constant, boolean bAddQuotes) {
    String sName = constant.getName();
    // A named constant is dumped by its name, so its value is printed only for unnamed constants.
    if (sName != null) {
      return sName;
    }
    return dumpConstantValue(constant, bAddQuotes);
  }

  /**
   * Obtains value of constant represented as a string.
   * @param constant constant which will be dumped.
   * @param bAddQuotes if quotes should be added to string and char constant value, e.g. in string
   * constant "Foo" the quotes are "Foo" and in char constant 'a' the quotes are 'a'.
   */
  public static String dumpConstantValue(Constant constant, boolean bAddQuotes) {
    Object oValue = constant.getValueObject();
    if (constant instanceof StringConstant) {
      return UString.toSourceCodeString((String) oValue, bAddQuotes);
    } else if (constant instanceof CharConstant) {
      // Char constants keep their value as a BigInteger, so it is narrowed to a char code before
      // being escaped.
      final String sTemp =
          Character.toString((char) ((BigInteger) oValue).intValue());
      // Quotes are added here with a single quote rather than by the string helper, which would
      // use double quotes.
      String sChar = UString.toSourceCodeString(sTemp, false);
      return bAddQuotes ? UString.addQuotes(sChar, '\'') : sChar;
    } else {
      // Every other constant kind falls back to the value object's own toString.
      return oValue.toString();
    }
  }

  /**
   * Obtains zero constant for specified type, which can be {@link DecimalConstant} or
   * {@link IntegerConstant}.
   */
  public static NumericConstant getZero(IModelGeneralType type) {
    if (UModelGeneralType.isFloatingPointType(type)) {
      return DecimalConstant.get(type, BigDecimal.ZERO);
    } else {
      return IntegerConstant.get(type, BigInteger.ZERO);
    }
  }

  public static NumericConstant getOne(IModelGeneralType type) {
    if (UModelGeneralType.isFloatingPointType(type)) {
      return DecimalConstant.get(type, BigDecimal.valueOf(1));
    } else {
      return IntegerConstant.get(type, BigInteger.ONE);
    }
  }

  public static NumericConstant getMinusOne(IModelGeneralType type) {
    if (UModelGeneralType.isFloatingPointType(type)) {
      return DecimalConstant.get(type, BigDecimal.valueOf(-1));
    } else {
      return IntegerConstant.get(type, BigInteger.valueOf(-1));
    }
  }

  public static int getIntValue(NumericConstant c) {
    // Decimal values are truncated and large integers wrap, as with Number.intValue.
    return c.getNumber().intValue();
  }

  public static boolean isOne(NumericConstant constant) {
    // The comparison goes through double, so an integer too large for exact double precision may
    // compare as one.
    return constant.getNumber().doubleValue() == 1.0D;
  }

  public static boolean isFalse(Value flagOrVariable) {
    // Only a primitive constant can be false here; a variable or an unknown value never is.
    return (flagOrVariable instanceof PrimitiveConstant) && !((PrimitiveConstant) flagOrVariable).isTrue();
  }

  public static BooleanConstant get(boolean value, ILanguageDialect languageDialect) {
    return BooleanConstant.get(languageDialect.getPrimitiveBoolean(), value);
  }

  public static Constant getBooleanValueConstant(Constant constant) {
    if (UModelGeneralType.isBoolean(constant.getType())) {
      return constant;
    }
    // A non-boolean constant becomes true when non-zero, e.g. 5 gives true and 0 gives false,
    // using the dialect's boolean type.
    return UConstant.get(!UConstant.isZero(constant), constant.getType().getLanguageDialect());
  }

  public static IntegerConstant get(BigInteger value, ILanguageDialect languageDialect) {
    return IntegerConstant.get(getIntegerType(languageDialect), value);
  }

  public static IntegerConstant get(int value, ILanguageDialect languageDialect) {
    return get(BigInteger.valueOf(value), languageDialect);
  }

  /**
   * Boolean constant in the dialect of the method whose graph holds the element.
   */
  public static BooleanConstant get(boolean value, com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement element) {
    return get(value, getLanguageDialect(element));
  }

  /**
   * Integer constant in the dialect of the method whose graph holds the element.
   */
  public static IntegerConstant get(BigInteger value, com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement element) {
    return get(value, getLanguageDialect(element));
  }

  private static ILanguageDialect getLanguageDialect(com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement element) {
    return element.getCfg().getMethod().getLanguageDialect();
  }

  public static IntegerConstant getZero(ILanguageDialect languageDialect) {
    return get(BigInteger.ZERO, languageDialect);
  }

  public static IModelGeneralType getIntegerType(ILanguageDialect languageDialect) {
    // Integer constants built from a dialect always take that dialect's "int" type.
    return languageDialect.findPrimitive("int"); // NON-NLS-1
  }

  /**
   * Returns the sign of the comparison, or -2 when either side is null or not an integer or
   * decimal constant, so -2 never matches less, equal or greater.
   */
  private static int compare(NumericConstant value, NumericConstant expectedValue) {
    if (value == null || expectedValue == null) {
      return -2;
    }
    if (value instanceof DecimalConstant && expectedValue instanceof DecimalConstant) {
      return ((DecimalConstant)value).getValue().compareTo(((DecimalConstant) expectedValue).getValue());
    } else if (value instanceof DecimalConstant && expectedValue instanceof IntegerConstant) {
      // The integer side is widened to BigDecimal so mixed kinds compare by value.
      return ((DecimalConstant) value).getValue().compareTo(new BigDecimal(((IntegerConstant) expectedValue).getValue()));
    } else if (value instanceof IntegerConstant && expectedValue instanceof DecimalConstant) {
      // The operands are swapped to reuse the decimal compare, so the result is negated; comparing
      // 2 with 2.5 gives -1.
      return -1 * ((DecimalConstant) expectedValue).getValue().compareTo(new BigDecimal(((IntegerConstant) value).getValue()));
    } else if (value instanceof IntegerConstant && expectedValue instanceof IntegerConstant) {
      return ((IntegerConstant) value).getValue().compareTo(((IntegerConstant) expectedValue).getValue());
    }
    return -2;
  }

  public static boolean isLess(NumericConstant value, NumericConstant expectedValue) {
    // Relies on compareTo returning exactly -1, 0 or 1, which BigInteger and BigDecimal do.
    return compare(value, expectedValue) == -1;
  }

  public static boolean isEqual(NumericConstant value, NumericConstant expectedValue) {
    return compare(value, expectedValue) == 0;
  }

  public static boolean isGreater(NumericConstant value, NumericConstant expectedValue) {
    return compare(value, expectedValue) == 1;
  }
}
