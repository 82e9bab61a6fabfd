package com.ellelia.xtest.flowanalysis.cfg.expression.constant;

import com.ellelia.xtest.language.api.TypeRange;

import com.ellelia.xtest.flowanalysis.cfg.expression.operator.cast.ExtendingCastOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.visitor.IExpressionVisitor;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.models.IModelId;
import com.ellelia.xtest.language.api.models.ModelIdFactory;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Objects;

/**
 * Integer constant with an arbitrary-precision value, interned through a cache keyed on value,
 * name, expression and both MISRA types. Construct through get so equal constants share one
 * instance.
 */
public class IntegerConstant extends NumericConstant
{

   /**
    * Serialization version
    */
   private static final long serialVersionUID = 1L;

   /**
    * These stay wrapped ids even when no MISRA type is given; the null-argument constructors wrap
    * null.
    */
   private final IModelId<IModelGeneralType> _misracEssentialType;
   private final IModelId<IModelGeneralType> _misracppUnderlyingType;

   /**
    * Use <code>get</code> to get an instance
    */
   public IntegerConstant( ICfgReadProcessor reader )
   {
      // Read order must match processExpression: base fields first, then the value, then the two
      // MISRA type ids.
      super( reader, reader.readBigInteger( _VALUE ) );
      _misracEssentialType = reader.readModel( _MISRA_C_ESSENTIAL_TYPE );
      _misracppUnderlyingType = reader.readModel( _MISRA_CPP_UNDERLYING_TYPE );
   }

   /**
    * Use <code>get</code> to get an instance
    */
   protected IntegerConstant( IModelGeneralType type, BigInteger value, String sName, String expression )
   {
      // Only negative values for unsigned types are wrapped here; all other results are stored as
      // given.
      super( type, castUnsignedValueOverflow( value, type ), sName, expression );
      _misracEssentialType = ModelIdFactory.getModelIdentifier( (IModelGeneralType)null );
      _misracppUnderlyingType = ModelIdFactory.getModelIdentifier( (IModelGeneralType)null );
   }

   protected IntegerConstant( IModelGeneralType type, IModelGeneralType mcetype, IModelGeneralType mcpputype, BigInteger value,
      String sName, String expression )
   {
      // A negative value for an unsigned type is wrapped into range here, while other out-of-range
      // values are kept as given.
      super( type, castUnsignedValueOverflow( value, type ), sName, expression );
      _misracEssentialType = ModelIdFactory.getModelIdentifier( mcetype );
      _misracppUnderlyingType = ModelIdFactory.getModelIdentifier( mcpputype );
   }

   protected IntegerConstant( IModelGeneralType type, BigInteger value, String name )
   {
      super( type, castUnsignedValueOverflow( value, type ), name );
      _misracEssentialType = ModelIdFactory.getModelIdentifier( (IModelGeneralType)null );
      _misracppUnderlyingType = ModelIdFactory.getModelIdentifier( (IModelGeneralType)null );
   }

   public BigInteger getValue()
   {
      // The cast holds because every constructor passes a BigInteger value to the superclass.
      return (BigInteger)super.getValueObject();
   }

   public final IModelGeneralType getMISRACEssentialType()
   {
      return _misracEssentialType.getModel();
   }

   public final IModelGeneralType getMISRACppUnderlyingType()
   {
      return _misracppUnderlyingType.getModel();
   }

   @Override
   public PrimitiveConstant negate()
   {
      // Negation is not wrapped unless the type is unsigned, so negating the minimum signed value
      // stays out of range.
      return new IntegerConstant( getType(), getValue().negate(), null );
   }

   public IntegerConstant not()
   {
      // BigInteger.not gives -(v+1), so the result is wrapped back into the type's range; for an
      // 8-bit unsigned 5 this gives -6, then 250.
      return new IntegerConstant( getType(), castValue( getValue().not(), getType() ), null );
   }

   @Override
   public NumericConstant add( NumericConstant other )
   {
      // Mixing with a decimal promotes this value to the decimal's type and lets the decimal
      // arithmetic decide the result.
      if( other instanceof DecimalConstant ) {
         // The decimal operand's type is used for the promotion, not this constant's type.
         return toDecimal( other.getType() ).add( other );
      }
      // Any non-decimal operand is assumed to be an IntegerConstant; the result keeps this
      // constant's type, not the wider of the two.
      return new IntegerConstant( getType(), getValue().add( ((IntegerConstant)other).getValue() ), null );
   }

   @Override
   public NumericConstant subtract( NumericConstant other )
   {
      if( other instanceof DecimalConstant ) {
         return toDecimal( other.getType() ).subtract( other );
      }
      // As with add, results are not wrapped unless negative on an unsigned type. For 8-bit
      // signed, 100 - (-100) stays 200, while for 8-bit unsigned 3 - 5 becomes 254.
      return new IntegerConstant( getType(), getValue().subtract( ((IntegerConstant)other).getValue() ), null );
   }

   @Override
   public NumericConstant multiply( NumericConstant other )
   {
      if( other instanceof DecimalConstant ) {
         return toDecimal( other.getType() ).multiply( other );
      }
      return new IntegerConstant( getType(), getValue().multiply( ((IntegerConstant)other).getValue() ), null );
   }

   @Override
   public NumericConstant divide( NumericConstant other )
   {
      if( other instanceof DecimalConstant ) {
         return toDecimal( other.getType() ).divide( other );
      }
      // BigInteger.divide truncates toward zero and throws ArithmeticException on a zero divisor.
      return new IntegerConstant( getType(), getValue().divide( ((IntegerConstant)other).getValue() ), null );
   }

   @Override
   public NumericConstant remainder( NumericConstant other )
   {
      if( other instanceof DecimalConstant ) {
         return toDecimal( other.getType() ).remainder( other );
      }
      // BigInteger.remainder takes the sign of the dividend, so -7 remainder 2 is -1.
      return new IntegerConstant( getType(), getValue().remainder( ((IntegerConstant)other).getValue() ), null );
   }

   private boolean isJavaOrDotnet()
   {
      // Only these two dialect ids get masking. Every other dialect takes the clamping path.
      return "java".equals( getType().getLanguageDialect().getId() ) ||
         "dotnet".equals( getType().getLanguageDialect().getId() );
   }

   /**
    * Java and .NET mask the shift count to the operand width, as their languages do; 33 on a
    * size-4 type shifts by 1. Other dialects clamp it to plus or minus MAX_SHIFT so a huge count
    * cannot build an enormous BigInteger.
    */
   private int getShiftValue( IntegerConstant val )
   {
      if( isJavaOrDotnet() ) {
         // Java or .NET types of any other size fall through to clamping. For size 8, a count of
         // 65 masks to 1.
         if( getType().getSize() == 4 ) { // C# && Java : 32 bit limit
            return val.getValue().intValue() & 0x1f;
         } else if( getType().getSize() == 8 ) { // 64 bit limit
            return val.getValue().intValue() & 0x3f;
         }
      }
      // intValue keeps only the low 32 bits, so a count of 2^32 + 5 becomes 5 before clamping.
      int shifted = val.getValue().intValue();
      shifted = Math.min( shifted, MAX_SHIFT );
      shifted = Math.max( shifted, -MAX_SHIFT );
      return shifted;
   }

   @Override
   public NumericConstant shiftLeft( IntegerConstant other )
   {
      // A negative count is allowed. BigInteger.shiftLeft shifts right in that case, and clamping
      // keeps it at or above -MAX_SHIFT.
      return new IntegerConstant( getType(), getValue().shiftLeft( getShiftValue( other ) ), null );
   }

   @Override
   public NumericConstant shiftRight( IntegerConstant other )
   {
      // This is an arithmetic shift: the sign is kept, so -8 shifted right by 1 gives -4.
      return new IntegerConstant( getType(), getValue().shiftRight( getShiftValue( other ) ), null );
   }

   /**
    * Logical right shift of a negative value: subtracting 2^(size+1) gives a negative with the
    * same low size+1 bits, and the mask keeps only the bits left after shifting, so the vacated
    * high bits come out as zero.
    */
   public BigInteger shiftRight( BigInteger l, int size, int shiftBy )
   {
      // For non-negative values, logical and arithmetic right shifts agree.
      if( l.signum() >= 0 ) {
         return l.shiftRight( shiftBy );
      }

      // Worked case: size 8, l = -8, shiftBy 1. The opener is 512, opened is -520, shifted it is
      // -260, the mask is 127, and the result is 124, which is 248 >> 1.
      BigInteger opener = BigInteger.ONE.shiftLeft( size + 1 );
      BigInteger opened = l.subtract( opener );

      BigInteger mask = opener.subtract( BigInteger.ONE ).shiftRight( shiftBy + 1 );
      return opened.shiftRight( shiftBy ).and( mask );

   }

   @Override
   public NumericConstant shiftRightUnsigned( IntegerConstant other )
   {
      int shiftBy = getShiftValue( other );
      // Bit width is the type size times the dialect's bits per byte.
      int size = getType().getSize() * getType().getLanguageDialect().getSizeOfByte();
      return new IntegerConstant( getType(), shiftRight( getValue(), size, shiftBy ), null );
   }

   public IntegerConstant and( IntegerConstant other )
   {
      // Unlike or and xor this is not wrapped, because and of two in-range values stays in range.
      return new IntegerConstant( getType(), getValue().and( other.getValue() ), null );
   }

   public IntegerConstant or( IntegerConstant other )
   {
      // The result is wrapped into this constant's type range, as for xor.
      return new IntegerConstant( getType(), castValue( getValue().or( other.getValue() ), getType() ), null );
   }

   public IntegerConstant xor( IntegerConstant other )
   {
      return new IntegerConstant( getType(), castValue( getValue().xor( other.getValue() ), getType() ), null );
   }

   @Override
   public int signum()
   {
      return getValue().signum();
   }

   @Override
   public PrimitiveConstant cast( IModelGeneralType type )
   {
      if( UModelGeneralType.isBoolean( type ) ) {
         return BooleanConstant.get( type, isTrue() );
      } else if( UModelGeneralType.isFloatingPointType( type ) ) {
         return DecimalConstant.get( type, new BigDecimal( getValue() ), null );
      } else if( type.getSize() <= 0 ) {
         return this;
      }
      // get interns the result, so an equal cached constant may be returned instead of a new one.
      return get( type, castValue( getValue(), type ) );
   }

   public PrimitiveConstant cast( IModelGeneralType type, ExtendingCastOperatorExpression.Extension extension )
   {
      if( UModelGeneralType.isBoolean( type ) ) {
         return BooleanConstant.get( type, isTrue() );
      } else if( UModelGeneralType.isFloatingPointType( type ) ) {
         return DecimalConstant.get( type, new BigDecimal( getValue() ), null );
      } else if( type.getSize() <= 0 ) {
         return this;
      } else if( getType().getSize() < type.getSize() && extension == ExtendingCastOperatorExpression.Extension.Zero ) {
         // Worked case: -1 of size 1 gives {0xFF}. Right-aligned into 2 bytes that is {0x00,
         // 0xFF}, which reads as 255.
         byte[] array = toByteArray();
         byte[] newValue = new byte[type.getSize()];
         System.arraycopy( array, 0, newValue, newValue.length - array.length, array.length );
         // new BigInteger reads the array as two's complement, so a set top bit in the new array
         // still yields a negative.
         return get( type, new BigInteger( newValue ) );
      }
      return get( type, castValue( getValue(), type ) );
   }

   /**
    * Returns the value as big-endian two's complement bytes, sign-extended to the type size; if
    * BigInteger already needs at least that many bytes, its own array is returned.
    */
   private byte[] toByteArray()
   {
      // Worked case: -1 with size 2 gives BigInteger bytes {0xFF}, which is padded to {0xFF,
      // 0xFF}.
      byte[] result = new byte[getType().getSize()];
      byte[] bigIntByteArray = getValue().toByteArray();
      if( result.length <= bigIntByteArray.length ) { // more bits than we have
         return bigIntByteArray;
      }

      // copy the value as sign-extended into result, with the MSB bit on the left

      System.arraycopy( bigIntByteArray, 0, result, result.length - bigIntByteArray.length, bigIntByteArray.length );
      if( ((bigIntByteArray[0] >> 7) & 1) == 1 ) { // negative: fill the leading bytes with the sign
         int len = result.length - bigIntByteArray.length;
         for( int i = 0; i < len; i++ ) {
            result[i] = (byte)-1; // 0xFF
         }

      }

      return result;
   }

   public static IntegerConstant get( IModelGeneralType type, BigInteger value )
   {
      // A fresh instance is built and then swapped for a cached equal one if there is one.
      return get( new IntegerConstant( type, value, null ) );
   }

   public static IntegerConstant get( IModelGeneralType type, BigInteger value, String sName, String expression )
   {
      return get( new IntegerConstant( type, value, sName, expression ) );
   }

   public static IntegerConstant get( IModelGeneralType type, IModelGeneralType mcetype,
      IModelGeneralType mcpputype, BigInteger value, String sName, String expression )
   {
      return get( new IntegerConstant( type, mcetype, mcpputype, value, sName, expression ) );
   }

   public static IntegerConstant get( IModelGeneralType type, BigInteger value, String name )
   {
      return get( new IntegerConstant( type, value, name ) );
   }

   public static void clearCache()
   {
      // References already handed out remain valid, but later get calls create new instances.
      // Identity comparison with older constants then no longer holds.
      synchronized( _INTEGER_CONSTANTS ) {
         _INTEGER_CONSTANTS.clear();
      }
   }

   /**
    * Wraps the value into the type's range, as two's complement overflow would; for 8-bit signed,
    * 200 becomes 200 - 256 = -56 and -130 becomes 126.
    */
   private static BigInteger castValue( BigInteger value, IModelGeneralType type )
   {
      // Sizeless types have no range, so the value is kept unchanged.
      if( type.getSize() <= 0 ) {
         return value;
      }
      TypeRange range = new TypeRange( type );
      BigInteger valueRangeSize = range.getRangeSize();
      BigInteger maxValue = range.getMax();
      BigInteger minValue = range.getMin();

      // remainder keeps the sign of the dividend, so one addition or subtraction of the range size
      // is enough to land in range.
      value = value.remainder( valueRangeSize );

      // Worked case, 8-bit signed: 200 remainder 256 is 200, which exceeds 127, so 256 is
      // subtracted to give -56.
      if( value.compareTo( maxValue ) == 1 ) {
         value = value.subtract( valueRangeSize );
      } else if( value.compareTo( minValue ) == -1 ) {
         value = value.add( valueRangeSize );
      }
      return value;
   }

   private static BigInteger castUnsignedValueOverflow( BigInteger value, IModelGeneralType type )
   {
      // Worked case, 8-bit unsigned: -1 becomes 255, while 300 stays 300 because it is not
      // negative.
      return UModelGeneralType.isUnsigned( type ) && value.signum() == -1 ? castValue( value, type ) : value;
   }

   private DecimalConstant toDecimal( IModelGeneralType type )
   {
      // Used only to carry this value into mixed integer and decimal arithmetic.
      return new DecimalConstant( type, DecimalConstant.getDecimal( this ), null );
   }

   @Override
   public int compareTo( NumericConstant other )
   {
      if( other instanceof DecimalConstant ) {
         return toDecimal( other.getType() ).compareTo( other );
      }
      // A non-decimal operand must be an IntegerConstant, otherwise the cast throws
      // ClassCastException.
      IntegerConstant otherConstant = (IntegerConstant)other;
      return getValue().compareTo( otherConstant.getValue() );
   }

   /**
    * Deserialized constants are swapped for the cached instance so identity stays unique.
    */
   protected Object readResolve()
   {
      // Called by Java serialization after reading; the object it returns replaces the
      // deserialized one.
      return get( this );
   }

   @Override
   public void processExpression( ICfgProcessor writer )
   {
      super.processExpression( writer );
      // Write order must match the reading constructor: base fields, then value, then the two
      // MISRA ids.
      writer.processBigInteger( getValue(), _VALUE );

      writer.processModelId( _misracEssentialType, _MISRA_C_ESSENTIAL_TYPE );
      writer.processModelId( _misracppUnderlyingType, _MISRA_CPP_UNDERLYING_TYPE );
   }

   @Override
   public void accept( IExpressionVisitor visitor )
   {
      visitor.visit( this );
   }

   /**
    * Cache key that also compares name, expression and MISRA types, which the constant's own
    * equals may ignore, so constants differing only in those are not merged.
    */
   private static class IntegerConstantCacheKey
   {

      private final IntegerConstant _constant;

      public IntegerConstantCacheKey( IntegerConstant constant )
      {
         _constant = constant;
      }

      @Override
      public boolean equals( Object other )
      {
         if( other == this ) {
            return true;
         }
         // Class equality rather than instanceof keeps equals symmetric for any subclass.
         if( other == null || other.getClass() != this.getClass() ) {
            return false;
         }
         IntegerConstantCacheKey otherKey = (IntegerConstantCacheKey)other;
         return _constant.equals( otherKey._constant )
            && UObject.equals( _constant.getName(), otherKey._constant.getName() )
            && UObject.equals( _constant.getExpression(), otherKey._constant.getExpression() )
            && UObject.equals( _constant.getMISRACEssentialType(), otherKey._constant.getMISRACEssentialType() )
            && UObject.equals( _constant.getMISRACppUnderlyingType(), otherKey._constant.getMISRACppUnderlyingType() );

      }

      @Override
      public int hashCode()
      {
         // Hashes the same fields that equals compares, so equal keys land in the same bucket.
         return Objects.hash( _constant, _constant.getName(), _constant.getExpression(),
            _constant.getMISRACEssentialType(), _constant.getMISRACppUnderlyingType() );
      }

   }
   
   /**
    * Lookup and insertion both run while holding the lock on the plain HashMap. The first
    * instance stored for a key wins and is returned to every later caller.
    */
   public static IntegerConstant get( IntegerConstant constant )
   {
      IntegerConstantCacheKey key = new IntegerConstantCacheKey( constant );
      synchronized( _INTEGER_CONSTANTS ) {
         IntegerConstant result = _INTEGER_CONSTANTS.get( key );
         if( result == null ) {
            // The first constant stored for a key wins, and later equal constants are discarded in
            // its favour.
            _INTEGER_CONSTANTS.put( key, constant );
            result = constant;
         }
         return result;
      }
   }

   /**
    * Holds every interned constant until clearCache is called.
    */
   private static final HashMap<IntegerConstantCacheKey,IntegerConstant> _INTEGER_CONSTANTS = new HashMap<>();
   /**
    * These names are shared by reading and writing; renaming one breaks reading graphs stored
    * earlier.
    */
   private static final String _VALUE = "value";
   private static final String _MISRA_C_ESSENTIAL_TYPE = "mcetype";
   private static final String _MISRA_CPP_UNDERLYING_TYPE = "mcpputype";
   /**
    * Bounds non-Java shift counts to the range -100..100.
    */
   private static final int MAX_SHIFT = 100;
}
