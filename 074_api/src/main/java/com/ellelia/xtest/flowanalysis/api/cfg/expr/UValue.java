package com.ellelia.xtest.flowanalysis.api.cfg.expr;

import com.ellelia.xtest.flowanalysis.api.cfg.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.api.cfg.IDefinition;
import com.ellelia.xtest.flowanalysis.api.cfg.IMethodCall;
import com.ellelia.xtest.flowanalysis.api.cfg.internal.ILValueVisitor;










import com.ellelia.xtest.flowanalysis.api.UTypes;
import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.UModelGeneralType;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Iterator;

/**
 * Miscellaneous helpers for {@link IExpression}.
 */
public class UValue {

   private UValue() {}

   /**
    * Keeps only L values, in input order; the list is sized for the worst case where all qualify.
    */
   public static ArrayList<ILValue> getLValues( ISimpleExpression[] aExpressions ) {
      final int length = aExpressions.length;
      ArrayList<ILValue> definingValues = new ArrayList<ILValue>( length );
      for( int i = 0; i < length; ++i ) {
         if( aExpressions[i] instanceof ILValue ) {
            definingValues.add( (ILValue)aExpressions[i] );
         }
      }

      return definingValues;
   }

   public static ArrayList<ILValue> getVariableDefiningValues( IMethodCall methodCall ) {
      // Only the defining values that are L values are kept, in their original order.
      return getLValues( methodCall.getDefiningValues() );
   }

   /**
    * Bit i is set when parameter i is an L value, so callers can test by parameter position.
    */
   public static BitSet getLValueParametersMask( IMethodCall methodCall ) {
      // An empty BitSet means no parameter is an L value; length() gives the highest such position
      // plus one.
      final BitSet result = new BitSet();
      ISimpleExpression[] aParameters = methodCall.getParameters();
      for( int i = 0, length = aParameters.length; i < length; ++i ) {
         if( aParameters[i] instanceof ILValue ) {
            result.set( i );
         }
      }
      return result;
   }

   /**
    * Merges each value's relation to bounds into one operator, or null when no single relation
    * holds. Example: results <, <= and = give <=; results < and > give null.
    */
   public static Operator compareNto1( Iterator<Value> it, Value bounds, IValuesComparator helper ) {
      // An empty iterator returns null, the same as when no single relation holds.
      InequalityOperator result = null;
      boolean equalityFound = false;
      while( it.hasNext() ) {
         Operator intermediateResult = helper.compare( it.next(), bounds );
         // both values are incomparable
         if( intermediateResult == null ) {
            // Incomparable values are skipped, so if every value is skipped the result is null.
            continue;
         }
         // The EQUAL mask also matches EQUAL_VB, so either form only sets the flag.
         if( UOperator.isAnyOf( intermediateResult, UOperator.EQUAL ) ) {
            equalityFound = true;
            // Equality is only noted here; it later loosens a strict result or yields EQUAL on its
            // own.
            continue;
         }

         // casting is needed. We know that at this point there is no more possible
         // Operator (MutualExclusionOperator) here and Value is comparable with given operator.
         InequalityOperator intermediateInequalityOp = (InequalityOperator)intermediateResult;

         if( result == null ) {
            result = intermediateInequalityOp;
         }
         else if( result.getStrict() == intermediateInequalityOp.getStrict() ) {
            // Results of the same direction keep the non-strict one: < then <= gives <=, and <=
            // then < keeps <=.
            if( !intermediateInequalityOp.isStrict() ) {
               // <x && some: <=y => <=x
               // >x && some: >=y => >=x
               result = intermediateInequalityOp; // worst case
            }
         }
         else {
            // <x && >x || <=x && >=x
            return null;
         }
      }

      // For example, results < and = give <=, and results = and = give EQUAL.
      if( equalityFound ) {
         if( result == null ) {
            // = && all are =
            return BinaryOperator.EQUAL;
         }
         else {
            // <=, >=
            result = result.getNotStrict();
         }
      }
      return result;
   }

   /**
    * Returns the proxy value which has integer type.
    * 
    * @param dialect language dialect
    * @return new integer value
    */
   public static UnknownTypedValue getUnknownIntegerValue( ILanguageDialect dialect ) {
      // Each call builds a new instance, and equalValue compares with equals, so two results are
      // not equal values.
      return new UnknownTypedValue( UTypes.getIntegerType( dialect ) );
   }

   /**
    * Tells whether the given value is equal to given integer.
    * 
    * @param value value to assess
    * @param intValue integer to compare with
    * @return true if the given value equals to given integer, false otherwise
    */
   public static boolean isEqualToIntegerConstantValue( Value value, int intValue ) {
      if( value instanceof IntegerConstant ) {
         IntegerConstant intConstant = (IntegerConstant)value;
         // Compares only the int part of the constant, so a larger stored number can match after
         // truncation.
         return intConstant.getValue().intValue() == intValue;
      }
      return false;
   }

   /**
    * Return true if the value is a constant or 0-null, false otherwise.
    * 
    * @param value V to be checked
    * @return true only if value is known 'fully' or is 0
    */
   public static boolean isKnownValue( Value value ) {
      // NullReference counts as known even though it is not a Constant.
      return value instanceof Constant || value instanceof NullReference;
   }

   /**
    * Walks up the chain of field parents and returns true once any parent has an atomic type.
    */
   public static boolean isFieldOfAtomicStructTraverse( ILValue lValue ) {
      // Only the parents are checked, never lValue's own type; the walk stops at the first value
      // that is not a FieldAccess.
      if( lValue instanceof FieldAccess ) {
         ILValue parent = ((FieldAccess)lValue).getParent();
         if( UModelGeneralType.isAtomic( parent.getType() ) ) {
            return true;
         }
         else {
            return isFieldOfAtomicStructTraverse( parent );
         }
      }
      return false;
   }

   /**
    * Integer constants with the same number count as equal even when their types differ; both
    * values must be non-null.
    */
   public static boolean areEqualRegardlessType( Value value1, Value value2 ) {
      // equals is tried first, so any equal pair matches; the integer branch only adds same-number
      // constants of different types.
      if( value1.equals( value2 ) ) {
         return true;
      }
      if( value1 instanceof IntegerConstant && value2 instanceof IntegerConstant ) {
         IntegerConstant intConst1 = (IntegerConstant)value1;
         IntegerConstant intConst2 = (IntegerConstant)value2;
         return intConst1.getValue().equals( intConst2.getValue() );
      }
      return false;
   }


   /**
    * Visits every lvalue of the element in a fixed order: first all lvalues reachable from the
    * accessed values (in their order), then those reachable from the defined variables. The order
    * is the base of the positions used by {@link #getFirstLValueIndexInAccessedValues} and
    * {@link #getLValueByIndexInAccessedValues}.
    */
   public static void visitAllLValues( IControlFlowElement cfe, ILValueVisitor visitor ) {
      ISimpleExpression[] aAccessedValues = cfe.getAccessedValues();
      // Null arrays and null entries are skipped and take no position in the visiting order.
      if( aAccessedValues != null ) {
         for( ISimpleExpression accessedValue : aAccessedValues ) {
            if( accessedValue != null ) {
               accessedValue.visitAllLValues( visitor );
            }
         }
      }
      // Defined variables are visited after all accessed values, so accessed values get the same
      // positions whether or not the element defines anything.
      if( cfe instanceof IDefinition ) {
         ILValue[] aDefinedVariables = ((IDefinition)cfe).getDefinedVariables();
         if( aDefinedVariables != null ) {
            for( ILValue definedVariable : aDefinedVariables ) {
               if( definedVariable != null ) {
                  definedVariable.visitAllLValues( visitor );
               }
            }
         }
      }
   }

   /**
    * Returns the position (in the order of {@link #visitAllLValues}) of the first lvalue of the
    * element equal to the given one, or -1 when the element has no such lvalue.
    */
   public static int getFirstLValueIndexInAccessedValues( IControlFlowElement cfe, ILValue lValue ) {
      // One-element arrays are used because the anonymous visitor can only capture effectively
      // final locals, yet has to update them.
      final int[] result = { -1 };
      final int[] counter = { 0 };
      visitAllLValues( cfe, new ILValueVisitor() {
         @Override
         public void visit( ILValue visited ) {
            // The first match wins; later matches are ignored, but counter still advances on every
            // visit. A null lValue matches a null visited value through the identity check.
            if( result[0] == -1 && (visited == lValue || (visited != null && visited.equals( lValue ))) ) {
               result[0] = counter[0];
            }
            counter[0]++;
         }
      } );
      return result[0];
   }

   /**
    * Returns the lvalue at the given position (in the order of {@link #visitAllLValues}), or null
    * when the position is negative or past the last lvalue.
    */
   public static ILValue getLValueByIndexInAccessedValues( IControlFlowElement cfe, int index ) {
      final ILValue[] result = { null };
      final int[] counter = { 0 };
      // A negative index can never equal counter, so the walk is skipped.
      if( index < 0 ) {
         return null;
      }
      visitAllLValues( cfe, new ILValueVisitor() {
         @Override
         public void visit( ILValue visited ) {
            // The walk does not stop after a match; it visits every lvalue, and only position
            // index is kept.
            if( counter[0] == index ) {
               result[0] = visited;
            }
            counter[0]++;
         }
      } );
      return result[0];
   }
}
