package com.ellelia.xtest.flowanalysis.cfg.expression.constant;

import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgProcessor;
import com.ellelia.xtest.flowanalysis.cfg.processor.ICfgReadProcessor;
import com.ellelia.xtest.language.api.IModelGeneralType;

/**
 * Represents numeric constant values (integers or reals, of any kind/type). The actual value can be retrieved using
 * {@link #getNumber} method.
 */
public abstract class NumericConstant extends PrimitiveConstant implements Comparable<NumericConstant>
{

   /**
    * Serialization version
    */
   private static final long serialVersionUID = 1L;

   // PUBLIC

   /**
    * see base type
    */
   protected NumericConstant( ICfgReadProcessor reader, Object value )
   {
      super( reader, value );
   }

   /**
    * Constructor
    */
   protected NumericConstant( IModelGeneralType type, Number value, String sName, String expression )
   {
      super( type, value, sName, expression );
   }

   /**
    * Constructor
    */
   protected NumericConstant( IModelGeneralType type, Number value, String name )
   {
      super( type, value, name );
   }

   /**
    * Binary operations accept any NumericConstant as the operand, so each subclass must handle
    * operands of the other numeric kind.
    */
   public abstract NumericConstant add( NumericConstant other );

   public abstract NumericConstant subtract( NumericConstant other );

   public abstract NumericConstant multiply( NumericConstant other );

   public abstract NumericConstant divide( NumericConstant other );

   public abstract NumericConstant remainder( NumericConstant other );

   /**
    * Similar to {@link java.math.BigInteger#signum()}, returns -1, 0 or 1 for a negative, zero or positive number.
    */
   public abstract int signum();

   /**
    * This is final, so whether any numeric constant may be null depends only on signum.
    */
   @Override
   public final boolean mayRepresentNull()
   {
      // For numeric constants a zero value is what counts as a possible null.
      return signum() == 0;
   }

   @Override
   public boolean isTrue()
   {
      // Any non-zero value is true, as in C-style conditions.
      return signum() != 0;
   }

   /**
    * Returns the actual value as {@link Number}.
    */
   public final Number getNumber()
   {
      // Same object as getValueObject; IntegerConstant stores a BigInteger here.
      return (Number)getValueObject();
   }

   /**
    * Shift counts are always integer constants, even when the shifted value is not.
    */
   public abstract NumericConstant shiftLeft( IntegerConstant other );

   /**
    * As with shiftLeft, the count is an IntegerConstant whatever the kind of this value.
    */
   public abstract NumericConstant shiftRight( IntegerConstant other );

   public abstract NumericConstant shiftRightUnsigned( IntegerConstant other );

   /**
    * This adds nothing to the inherited serialization; subclasses that override it call it first.
    */
   @Override
   public void processExpression( ICfgProcessor writer )
   {
      super.processExpression( writer );
   }
}
