/*
 * Represents a BigDecimal numeric constant and keeps a static cache of interned instances. The get
 * factories build an instance and pass it to get(DecimalConstant), which returns the first equal
 * instance stored; readResolve does the same after Java deserialization. Arithmetic converts the
 * other operand with getDecimal, keeps this constant's type and builds its result through create,
 * which bypasses the cache. Subclasses override create so results keep their class. clearCache and
 * the cache lookup both lock on the class.
 */
package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.flowanalysis.api.cfg.expr.visitor.IExpressionVisitor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.api.dumping.ICfgReadProcessor;
import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/**
 * Base class for all floating point constant values
 */
public class DecimalConstant extends NumericConstant {

  private static final long serialVersionUID = 1L;

  /**
   * The value is read before the base fields, as the base constructor's argument; each field is
   * read by its key, so this need not follow processExpression, which writes the base fields first.
   */
  public DecimalConstant( ICfgReadProcessor reader ) {
    super( reader, reader.readBigDecimal( _VALUE ) );
  }

  public DecimalConstant( IModelGeneralType type, BigDecimal value, boolean bIsNamed ) {
    super( type, value, bIsNamed );
  }

  /**
   * Named decimal
   */
  public DecimalConstant( IModelGeneralType type, BigDecimal value, boolean bIsNamed, String sName,
                          String expression ) {
    super( type, value, bIsNamed, sName, expression );
  }

  public DecimalConstant( IModelGeneralType type, BigDecimal value, String named ) {
    super( type, value, named );
  }

  public static DecimalConstant get( IModelGeneralType type, BigDecimal value, boolean bIsNamed ) {
    return get( new DecimalConstant( type, value, bIsNamed ) );
  }

  public static DecimalConstant get( IModelGeneralType type,
                                     BigDecimal value,
                                     boolean bIsNamed,
                                     String sName,
                                     String expression ) {
    return get( new DecimalConstant( type, value, bIsNamed, sName, expression ) );
  }

  public static DecimalConstant get( IModelGeneralType type, BigDecimal value, String name ) {
    return get( new DecimalConstant( type, value, name ) );

  }

  public static DecimalConstant get( IModelGeneralType type, BigDecimal value ) {
    return get( type, value, false );
  }

  /**
   * The dialect's double primitive becomes the type, exactly as findPrimitive returns it.
   */
  public static DecimalConstant get( BigDecimal value, ILanguageDialect dialect ) {
    return get( getDoubleType( dialect ), value, false );
  }

  private static IModelGeneralType getDoubleType( ILanguageDialect dialect ) {
    return dialect.findPrimitive( "double" );
  }

  @Override
  public boolean equalValue( Value value ) {
    if( !(value instanceof DecimalConstant) ) {
      return false;
    }
    DecimalConstant otherConstant = (DecimalConstant)value;
    // compareTo ignores scale, so 1.0 and 1.00 count as equal values here, while
    // BigDecimal.equals, and so the cache, keeps them apart; any non-decimal value, an
    // IntegerConstant included, gives false.
    return (0 == getValue().compareTo( otherConstant.getValue() ));
  }

  public BigDecimal getValue() {
    return (BigDecimal)super.getValueObject();
  }

  @Override
  public PrimitiveConstant negate() {
    // getNumber comes from NumericConstant and is cast to BigDecimal; the negated result is not
    // interned.
    return create( getType(), ((BigDecimal)getNumber()).negate() );
  }

  @Override
  public NumericConstant add( NumericConstant other ) {
    // The result keeps this constant's type whatever the other operand's type is; an integer 2
    // added to this 1.5 gives 3.5 of this type.
    return create( getType(), getValue().add( getDecimal( other ) ) );
  }

  @Override
  public NumericConstant subtract( NumericConstant other ) {
    return create( getType(), getValue().subtract( getDecimal( other ) ) );
  }

  @Override
  public NumericConstant multiply( NumericConstant other ) {
    return create( getType(), getValue().multiply( getDecimal( other ) ) );
  }

  @Override
  public NumericConstant divide( NumericConstant other ) {
    // Counts integer digits with log10: for 10.5 it is (int)1.02 + 1 = 2; for values below one it
    // is at most 1, so the BigDecimal scale usually wins.
    int thisRealScale = (int)Math.log10( Math.abs( getValue().doubleValue() ) ) + 1;
    int thisPrivateScale = getValue().scale();
    // Each operand's scale is the larger of its integer-digit count and its BigDecimal scale.
    int thisScale = thisRealScale > thisPrivateScale ? thisRealScale : thisPrivateScale;
    BigDecimal divisor = getDecimal( other );
    int divisorRealScale = (int)Math.log10( Math.abs( divisor.doubleValue() ) ) + 1;
    int divisorPrivateScale = divisor.scale();
    int divisorScale = divisorRealScale > divisorPrivateScale ? divisorRealScale : divisorPrivateScale;
    // The result scale is the sum of both, rounded half up; 10.5 divided by integer 3 gives scales
    // 2 and 1, so the result is 3.500.
    return create( getType(), getValue().divide( getDecimal( other ),
                                                 thisScale + divisorScale,
                                                 BigDecimal.ROUND_HALF_UP ) );
  }

  @Override
  public NumericConstant remainder( NumericConstant other ) {
    // Computed on double values and wrapped with BigDecimal.valueOf, so the result has at most
    // double precision; 7.5 remainder 2 gives 1.5.
    return create( getType(), BigDecimal.valueOf( getValue().doubleValue() % getDecimal( other ).doubleValue() ) );
  }

  @Override
  public int signum() {
    return getValue().signum();
  }

  @Override
  public NumericConstant shiftLeft( IntegerConstant other ) {
    // Shifts are not defined for decimal values here, and all three throw.
    throw new UnsupportedOperationException();
  }

  @Override
  public NumericConstant shiftRight( IntegerConstant other ) {
    throw new UnsupportedOperationException();
  }

  @Override
  public NumericConstant shiftRightUnsigned( IntegerConstant other ) {
    throw new UnsupportedOperationException();
  }

  @Override
  public PrimitiveConstant cast( IModelGeneralType type ) {
    if( UModelGeneralType.isBoolean( type ) ) {
      // isTrue is inherited, and BooleanConstant.get supplies the boolean result.
      return BooleanConstant.get( type, isTrue() );
    }
    if( UModelGeneralType.isFloatingPointType( type ) ) {
      BigDecimal bigDecimal = getValue();
      // Only the double conversion decides whether the value is out of range; a value within range
      // keeps its exact BigDecimal, not the rounded double.
      Double doubleValue = bigDecimal.doubleValue();
      // unable to store values that are above max double or below min double
      if( doubleValue.equals( Double.POSITIVE_INFINITY ) ) {
        return get( type, new BigDecimal( Double.MAX_VALUE ) );
      } else if( doubleValue.equals( Double.NEGATIVE_INFINITY ) ) {
        return get( type, new BigDecimal( -Double.MAX_VALUE ) );
      } else {
        return get( type, getValue() );
      }
    }
    TypeRange range = new TypeRange( type );
    // toBigInteger drops the fraction toward zero, and the result is then clamped to the target
    // TypeRange; for example 300.7 with a range maximum of 127 becomes 300 and then 127, and -3.9
    // becomes -3.
    BigInteger integer = getValue().toBigInteger();
    BigInteger maxValue = range.getMax();
    // BigInteger.compareTo returns exactly -1, 0 or 1, so these equality tests work as full
    // comparisons.
    if( integer.compareTo( maxValue ) == 1 ) {
      integer = maxValue;
    } else {
      BigInteger minValue = range.getMin();
      if( integer.compareTo( minValue ) == -1 ) {
        integer = minValue;
      }
    }
    return IntegerConstant.get( type, integer );
  }

  /**
   * Drops every interned instance; later get calls start from an empty cache.
   */
  public static synchronized void clearCache() {
    _DECIMAL_CONSTANTS.clear();
  }

  protected final NumericConstant create( IModelGeneralType type, BigDecimal value ) {
    return create( type, value, false );
  }

  /**
   * Subclasses override this so arithmetic results and createNamed keep the subclass type.
   */
  protected NumericConstant create( IModelGeneralType type, BigDecimal value, boolean isNamed ) {
    return new DecimalConstant( type, value, isNamed );
  }

  @Override
  protected Constant createNamed() {
    return create( getType(), getValue(), true );
  }

  static BigDecimal getDecimal( NumericConstant constant ) {
    if( constant instanceof IntegerConstant ) {
      // A numeric kind other than IntegerConstant or DecimalConstant fails here with a
      // ClassCastException.
      return new BigDecimal( ((IntegerConstant)constant).getValue() );
    }
    return ((DecimalConstant)constant).getValue();
  }

  @Override
  public int compareTo( NumericConstant other ) {
    return getValue().compareTo( getDecimal( other ) );
  }

  protected Object readResolve() {
    // Replaces a deserialized instance with the cached equal one, or registers it if there is
    // none.
    return get( this );
  }

  @Override
  public void processExpression( ICfgProcessor writer ) {
    super.processExpression( writer );
    writer.processBigDecimal( getValue(), _VALUE );
  }

  public static synchronized DecimalConstant get( DecimalConstant constant ) {
    // The lookup uses Constant's equals and hashCode, so class, type, value with its scale, named
    // flag, name and expression must all match; the first instance stored is returned from then
    // on.
    DecimalConstant cachedObject = _DECIMAL_CONSTANTS.get( constant );
    if( cachedObject != null ) {
      return cachedObject;
    }
    _DECIMAL_CONSTANTS.put( constant, constant );
    return constant;
  }

  @Override
  public void accept( IExpressionVisitor visitor ) {
    visitor.visit( this );
  }

  private static final Map<DecimalConstant,DecimalConstant> _DECIMAL_CONSTANTS = new HashMap<DecimalConstant,DecimalConstant>();
  private static final String _VALUE = "value";
}
