package com.ellelia.xtest.flowanalysis.cfg.expression.constant;

import com.ellelia.xtest.flowanalysis.cfg.expression.visitor.IExpressionVisitor;

import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents C/C++, Java and C# string values.
 * 
 *
 */
public class StringConstant extends Constant {

  private final int _length;

  private final static String _VALUE = "value";
  private final static String _LENGTH = "length";

  /**
   * The value is read first and the length second, the order processExpression writes them. The
   * length is already in type-size units as stored, so it is not divided again.
   */
  public StringConstant(final ICfgReadProcessor reader) {
    super(reader, reader.readString(_VALUE));
    _length = reader.readInt(_LENGTH);
  }

  private StringConstant(final IModelGeneralType type, final String sValue, final int length) {
    super(type, sValue, (String)null);
    // The stored length is counted in type-size units. Example: 8 with a type size of 2 gives 4. A
    // type size of 0 would throw on division.
    _length = length / type.getSize();
  }

  /**
   * Creates a string constant of the given type and value.
   * 
   * @param type The String type.
   * @param sValue The String representation.
   * @return The StringConstant object.
   */
  public static StringConstant get(final IModelGeneralType type, final String sValue) {
    // This overload skips the cache and always builds a new unnamed constant from the string's
    // character count.
    return new StringConstant(type, sValue, sValue.length() * type.getSize());
  }

  /**
   * Gets the cached string constant for the given type, value and length.
   * 
   * @param type A type of string.
   * @param sValue A value of string.
   * @param length A length of string.
   * @return A string constant.
   */
  public static synchronized StringConstant get(final IModelGeneralType type, final String sValue, final int length) {
    // A candidate is built first and used as the lookup key. If an equal constant is already
    // cached, the cached one wins and the candidate is dropped.
    final StringConstant constant = new StringConstant(type, sValue, length);

    final StringConstant cachedObject = _STRING_CONSTANTS.get(constant);
    if (cachedObject != null) {
      return cachedObject;
    }

    // The same object is both key and value, so later lookups with an equal candidate return this
    // instance.
    _STRING_CONSTANTS.put(constant, constant);

    return constant;
  }

  public String getStringValue() {
    return (String) getValueObject();
  }

  public int getLength() {
    return _length;
  }

  /**
   * Creates substring of this string constant.
   * 
   * @param beginIndex A begin index.
   * @param endIndex An end index.
   * @return The substring or this if substring is equal to this.
   */
  public StringConstant substring(final int beginIndex, final int endIndex) {
    final String sString = getStringValue();

    // This is a character count, unlike _length, which is in type-size units.
    final int length = sString.length();
    int end = endIndex;
    // An end past the string is clamped to its length. If the range then covers the whole string,
    // this same instance is returned.
    if (endIndex >= length) {
      end = length;

      if (beginIndex == 0) {
        return this;
      }
    }

    // A begin index outside the string still throws from String.substring.
    return StringConstant.get(getType(), sString.substring(beginIndex, end));
  }

  /**
   * Append given string at the end of this string.
   * 
   * @param appendix A string to append to this string.
   * @return The string representing concatenation of this string with the appendix.
   */
  public StringConstant append(final String appendix) {
    // This uses the uncached two-argument get, so the result is always a fresh constant. A null
    // appendix is concatenated as the text "null".
    return get(getType(), (String) getValueObject() + appendix);
  }

  @Override
  public String toString() {
    // Terminator characters are spelled out so embedded terminators stay visible in the text.
    return '(' + getType().getName() + ')' + getStringValue().replaceAll(TERMINATOR, "<end of string>");
  }

  /**
   * This is public and mutable. toString uses it as a regex pattern, so changing it changes what
   * gets replaced.
   */
  public static String TERMINATOR = "\0";

  /**
   * This cache holds every constant created through the four-argument get until clearCache is
   * called. Access is guarded by the class lock.
   */
  private static final Map<StringConstant, StringConstant> _STRING_CONSTANTS =
                                                                             new HashMap<StringConstant, StringConstant>();

  /**
   * Clears the cache of String constants.
   */
  public synchronized static void clearCache() {
    // Constants already handed out stay usable, but later calls build new instances that are not
    // the same objects as the earlier ones.
    _STRING_CONSTANTS.clear();
  }

  @Override
  public void processExpression(final ICfgProcessor writer) {
    super.processExpression(writer);

    // The keys and their order must match the reader constructor.
    writer.processString(getStringValue(), _VALUE);
    writer.processInt(_length, _LENGTH);
  }

  @Override
  public void accept(final IExpressionVisitor visitor) {
    visitor.visit(this);
  }

  private final static long serialVersionUID = 1L;
}
