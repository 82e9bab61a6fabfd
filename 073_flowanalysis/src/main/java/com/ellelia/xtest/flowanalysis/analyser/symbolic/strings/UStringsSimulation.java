/*
 * Symbolic support for zero-terminated strings. A constant's length is the index of its first
 * terminator, or its whole text length when it has none, and its element count is that length plus
 * one. An unknown string's length is the left side of a LENGTH fact in the path state; the fact is
 * created on first need and reused afterwards. Constant strings are edited, concatenated and
 * indexed directly. The beginning of an unknown string is rebuilt by following its ASSIGN_ELEMENT
 * and REPLACE facts back to the values it was built from, and isZeroTerminated combines both views
 * into a CheckResult.
 */
package com.ellelia.xtest.flowanalysis.analyser.symbolic.strings;

import com.ellelia.xtest.common.collections.RandomAccessList;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.IValueVisitor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.AbstractFactsTraverser;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.Formula;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.IFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.NAryExpression;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.NAryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.BinaryExpressionProcessor;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ArrayElementBinding;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.CharConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.NumericConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.StringOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.IModelGeneralType;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public final class UStringsSimulation {

   private UStringsSimulation() {}

   /**
    * A constant's text is returned as it is. Any other value must be an UnknownValue, and its
    * beginning is rebuilt from its facts, giving null when nothing is known.
    */
   public static String getStringBeginning( Value arrayValue, ISimulationContext context ) {
      if( arrayValue instanceof StringConstant ) {
         return (String)((StringConstant)arrayValue).getValueObject();
      }
      final StringBeginningComputer traverser = new StringBeginningComputer( context );
      return traverser.computeStringBeginning( (UnknownValue)arrayValue );
   }

   /**
    * Writes one element into a copy of the constant's text and returns a new constant of the same
    * type, or null when the index is out of reach. For text "ab" and element 'x', index 1 gives
    * "ax", index 2 appends to give "abx", and index 3 gives null.
    */
   public static StringConstant setElement(
      StringConstant string,
      final IntegerConstant index,
      final NumericConstant value ) {
      final StringBuilder result = new StringBuilder( (String)string.getValueObject() );
      if( setElement( result, index.getValue().intValue(), value ) ) {
         return StringConstant.get( string.getType(), result.toString() );
      }
      return null;
   }

   private static boolean setElement( StringBuilder string, int index, NumericConstant element ) {
      if( index >= 0 && index < string.length() ) {
         string.setCharAt( index, toChar( element ) );
         return true;
      }
      else if( index == string.length() ) {
         string.append( toChar( element ) );
         return true;
      }
      return false;
   }

   /**
    * Only the low 16 bits of the number's int value are kept, so numbers outside the char range
    * wrap around.
    */
   private static char toChar( NumericConstant value ) {
      return (char)value.getNumber().intValue();
   }

   public static Value getStringValue( ISimulationContext context, final ScalarRegion reference ) {
      return getStringValue( context.getSimulationState(),
         USimulationState.getArrayReferenceTarget( context, reference ) );
   }

   /**
    * The first read of a region without a value stores a fresh unknown value. Later reads of the
    * same region then return that same value, so facts recorded about it stay attached.
    */
   public static Value getStringValue( final AbstractSimulationState simulationState,
      final ArrayRegion stringRegion ) {
      Value value = simulationState.getValue( stringRegion );
      if( value == null ) {
         value = simulationState.createUnknownValue();
         simulationState.setValue( stringRegion, value );
      }
      return value;
   }

   public static Value getElementsCount( ArrayRegion stringRegion, ISimulationContext context ) {
      final Value stringValue = USimulationState.getRegionValue( context, stringRegion );
      return getElementsCount( stringValue, context );
   }

   /**
    * The terminator counts as one element. Text "ab" followed by the terminator gives 3; text
    * "abc" with no terminator gives 4, as if a terminator followed it.
    */
   public static IntegerConstant getElementsCount( final StringConstant stringConstant ) {
      final String text = (String)stringConstant.getValueObject();
      return UConstant.get( getTerminatorIndex( text ).add( BigInteger.ONE ),
         stringConstant.getType().getLanguageDialect() );
   }

   public static Value getStringLength( ISimulationContext context, final ScalarRegion reference ) {
      return getStringLength( context, getStringValue( context, reference ) );
   }

   public static Value getStringLength( ISimulationContext context, Value stringValue ) {
      if( stringValue instanceof UnknownValue ) {
         return getStringLength( context, (UnknownValue)stringValue );
      }
      if( stringValue instanceof StringConstant ) {
         return getStringLength( (StringConstant)stringValue );
      }
      return null;
   }

   /**
    * Reuses the left side of an existing LENGTH fact whose operand is this exact value. Otherwise
    * it creates a new unknown length, records the LENGTH fact and asserts the length is
    * non-negative, so later calls on the same value return the same length.
    */
   public static Value getStringLength( ISimulationContext context, final UnknownValue stringValue ) {
      PathSimulationState simulationState = context.getSimulationState();
      for( IFact fact : simulationState.getFacts( stringValue ) ) {
         if( fact instanceof NAryExpressionFact ) {
            final NAryExpressionFact naryFact = (NAryExpressionFact)fact;
            if( naryFact.getExpression().getOperator().equals( StringOperator.LENGTH ) ) {
               if( naryFact.getExpression().getOperands()[ 0 ].equals( stringValue ) ) {
                  return naryFact.getLeftHandSide();
               }
            }
         }
      }
      final UnknownValue lengthValue = simulationState.createUnknownValue();
      simulationState.createNAryExpressionFact( lengthValue,
         new NAryExpression( StringOperator.LENGTH, stringValue ) );
      simulationState.assertInequality( context, lengthValue,
         UConstant.getZero( context.getLanguageDialect() ), InequalityOperator.GREATER_THAN_OR_EQUAL );
      return lengthValue;
   }

   /**
    * The length is the terminator index: "ab" followed by the terminator gives 2, and "abc"
    * without a terminator gives 3.
    */
   public static IntegerConstant getStringLength( StringConstant stringConstant ) {
      final String text = (String)stringConstant.getValueObject();
      return UConstant.get( getTerminatorIndex( text ), stringConstant.getType().getLanguageDialect() );
   }

   /**
    * Gives the passed region an unknown value when it has none and it is bound as an array element
    * to a containing region that has a value.
    * 
    * @param region a region which may be bound to an array element
    */
   public static void synchronizeElementValue( final AbstractSimulationState simulationState,
      final Region region ) {
      for( final SubRegionBinding binding : simulationState.getSubRegionBindings( region ) ) {
         if( binding instanceof ArrayElementBinding ) {
            final Region containingRegion = binding.getContainingRegion();
            // Only array-element bindings whose containing region has a value count here, and a
            // value the region already has is never replaced.
            if( simulationState.getValue( containingRegion ) != null &&
                simulationState.getValue( region ) == null ) {
               simulationState.setValue( region, simulationState.createUnknownValue() );
            }
         }
      }
   }

   /**
    * Concatenates two strings.
    * The string destination is truncated at the position of the string terminator symbol. The terminator
    * symbol is put at the end of the result string.
    * 
    * @param destination The target string.
    * @param source The string to be added to the destination.
    * @return The result constant
    */
   public static StringConstant processConcatenation( StringConstant destination, StringConstant source,
      Value elementsCount ) {
      // The dialect's unknown-count marker means no limit, so the whole source is appended. A
      // constant count first cuts the source to that many characters, so "hello" with count 3
      // appends "hel". Any other count gives null.
      final Value zeroLengthNumeric =
         ZeroTerminatedStringLengthProcessor.getUnknownElementsCount(
            destination.getType().getLanguageDialect() );
      if( elementsCount.equals( zeroLengthNumeric ) ) {
         return processConcatenation( destination, source );
      }
      if( elementsCount instanceof IntegerConstant ) {
         final IntegerConstant countConstant = (IntegerConstant)elementsCount;
         source = source.substring( 0, countConstant.getValue().intValue() );
         return processConcatenation( destination, source );
      }
      return null;
   }

   /**
    * Concatenates two strings.
    * The string destination is truncated at the position of the string terminator symbol. The terminator
    * symbol is put at the end of the result string.
    * 
    * @param string1 The target string.
    * @param string2 The string to be added to the destination.
    * @return The result constant
    */
   public static StringConstant processConcatenation( StringConstant string1, StringConstant string2 ) {
      final String sString1 = (String)string1.getValueObject();
      final String sString2 = (String)string2.getValueObject();
      // Both texts are cut at their first terminator before they are joined, and text without a
      // terminator is used whole. For example, "ab", the terminator and "zz", joined with "cd",
      // gives "abcd" followed by one terminator.
      final String result =
         prepareDestinationForConcatenation( sString1 ).concat( prepareDestinationForConcatenationSafe(
            sString2 ) ).concat( StringConstant.TERMINATOR );
      return StringConstant.get( string1.getType(), result );
   }

   private static String prepareDestinationForConcatenation( String text ) {
      return text.substring( 0, getTerminatorIndex( text ).intValue() );
   }

   private static String prepareDestinationForConcatenationSafe( String text ) {
      int terminatorIndex = text.indexOf( StringConstant.TERMINATOR );
      if( terminatorIndex == -1 ) {
         return text;
      }
      else {
         return text.substring( 0, terminatorIndex );
      }
   }

   /**
    * Returns the index of the first terminator, or the text length when there is none. This is the
    * string length used by the length, element-count and concatenation helpers.
    */
   public static BigInteger getTerminatorIndex( String text ) {
      int terminatorIndex = text.indexOf( StringConstant.TERMINATOR );
      if( terminatorIndex == -1 ) {
         return BigInteger.valueOf( text.length() );
      }
      else {
         return BigInteger.valueOf( terminatorIndex );
      }
   }

   /**
    * Returns null when the index is outside the text. The result has the char primitive type,
    * looked up by name in the index's dialect.
    */
   public static CharConstant getCharAt( StringConstant string, IntegerConstant index ) {
      final int position = index.getValue().intValue();
      String text = string.getStringValue();
      if( position < text.length() && position >= 0 ) {
         final IModelGeneralType charType =
            index.getType().getLanguageDialect().findPrimitive( "char" );
         return new CharConstant( charType, BigInteger.valueOf( text.charAt( position ) ) );
      }
      return null;
   }

   /**
    * Rebuilds the known beginning of an unknown string. Constant texts met on the walk fill a
    * buffer, and constant element writes collected in _elements are laid over that buffer or
    * appended after it.
    */
   private static final class StringBeginningComputer extends StringExpressionFactsTraverser {

      StringBeginningComputer( ISimulationContext context ) {
         super( context );
      }

      /**
       * Holds the rebuilt text; an empty buffer at the end means nothing is known.
       */
      private final StringBuilder _stringBeginningBuffer = new StringBuilder();

      public String computeStringBeginning( UnknownValue stringValue ) {

         // Called for each value reached. A constant's text is appended, then each pending element
         // write that falls inside the buffer overwrites that character and is cleared so it is
         // applied only once. With writes 'a' at 0 and 'b' at 1 and a constant "xyz", the buffer
         // becomes "abz".
         final IValueVisitor visitor = new IValueVisitor() {
            public void visit( Value value ) {
               if( value instanceof StringConstant ) {
                  _stringBeginningBuffer.append( (String)((StringConstant)value).getValueObject() );
               }
               final int count = Math.min( _elements.size(), _stringBeginningBuffer.length() );
               for( int i = 0; i < count; i++ ) {
                  final NumericConstant element = _elements.get( i );
                  if( element != null ) {
                     _stringBeginningBuffer.setCharAt( i, UStringsSimulation.toChar( element ) );
                     _elements.set( i, null );
                  }
               }
            }
         };
         traverseAllFacts( stringValue, visitor );
         final int size = _elements.size();
         // Element writes past the end of the buffer are appended while they are contiguous, and
         // the first missing index stops it. Reading at the buffer length follows each append, so
         // with writes at 0 and 1 but none at 2 and an empty buffer, the result is "ab".
         for( int i = _stringBeginningBuffer.length(); i < size; ++i ) {
            final NumericConstant element = _elements.get( _stringBeginningBuffer.length() );
            if( element == null ) {
               break;
            }
            _stringBeginningBuffer.append( UStringsSimulation.toChar( element ) );
         }
         // Gives null rather than an empty string when nothing was found.
         return _stringBeginningBuffer.length() > 0 ? _stringBeginningBuffer.toString() : null;
      }

      @Override
      protected Collection<Value> traverseFact( Operator operator, Value[] operands ) {
         // REPLACE operands are the destination, the begin index and the source. A begin index of
         // zero means only the source is followed.
         if( operator == StringOperator.REPLACE ) {
            final Value beginIndex = operands[ 1 ];
            final Collection<Value> result = new ArrayList<Value>( 2 );
            final Value source = operands[ 2 ];
            if( UConstant.isZero( beginIndex ) ) {
               return Collections.singleton( source );
            }
            final Value dest = operands[ 0 ];
            if( dest instanceof StringConstant ) {
               // A constant destination contributes its text up to the terminator, or up to a
               // constant begin index inside that text, followed by the source. An unknown
               // destination is followed on its own.
               StringConstant destConstant = removeTerminator( (StringConstant)dest );
               if( beginIndex instanceof IntegerConstant ) {
                  final int begin = ((IntegerConstant)beginIndex).getValue().intValue();
                  final String destText = (String)destConstant.getValueObject();
                  // Only a begin index strictly inside the text cuts it: "abc" with begin 2 gives
                  // "ab", and a begin at or past the end keeps "abc".
                  if( begin > 0 && begin < destText.length() ) {
                     destConstant = StringConstant.get( destConstant.getType(), destText.substring( 0, begin ) );
                  }
               }
               result.add( destConstant );
               result.add( source );
            }
            else {
               result.add( dest );
            }
            return result;
         }
         // Every other operator, ASSIGN_ELEMENT included, goes to the shared handling.
         return super.traverseFact( operator, operands );
      }
   }

   /**
    * Returns the same constant when it has no terminator; otherwise returns a new constant holding
    * the text before the first terminator.
    */
   private static StringConstant removeTerminator( StringConstant str ) {
      final String sString1 = (String)str.getValueObject();
      int terminatorIndex = sString1.indexOf( StringConstant.TERMINATOR );
      if( terminatorIndex == -1 ) {
         return str;
      }
      return StringConstant.get( str.getType(), sString1.substring( 0, terminatorIndex ) );
   }

   /**
    * Walks string facts from a value to the values it was built from, and records constant element
    * writes by index in _elements for subclasses to use.
    */
   protected static abstract class StringExpressionFactsTraverser extends AbstractFactsTraverser {
      public StringExpressionFactsTraverser( ISimulationContext context ) {
         super( context );
      }

      /**
       * Element writes found so far, indexed by position. A null entry means no constant write is
       * known at that index.
       */
      protected final List<NumericConstant> _elements = new RandomAccessList();

      @SuppressWarnings("null")
      @Override
      protected Collection<Value> traverseFact( IFact fact, Value startValue ) {
         // Only n-ary facts with a string operator that define the current value are followed. Any
         // other fact returns no values, which ends the walk on that branch.
         if( !(fact instanceof NAryExpressionFact) ) {
            return Collections.emptyList();
         }
         final NAryExpressionFact stringFact = (NAryExpressionFact)fact;
         final NAryExpression expression = stringFact.getExpression();
         final Operator operator = expression.getOperator();
         if( operator instanceof StringOperator &&
             stringFact.getLeftHandSide().equalValue( startValue ) ) {
            return traverseFact( operator, expression.getOperands() );
         }
         return Collections.emptyList();
      }

      protected Collection<Value> traverseFact( Operator operator, Value[] operands ) {
         // ASSIGN_ELEMENT operands are the previous string, the index and the element. Only a
         // constant index with a constant element is recorded, and only the first write met at an
         // index is kept, because the walk starts from the newest value. The previous string is
         // returned so the walk continues; a non-constant write returns nothing and stops the
         // walk.
         if( operator == StringOperator.ASSIGN_ELEMENT ) {
            final Value index = operands[ 1 ];
            final Value element = operands[ 2 ];
            if( index instanceof IntegerConstant && element instanceof NumericConstant ) {
               final int indexValue = ((IntegerConstant)index).getValue().intValue();
               if( _elements.get( indexValue ) == null ) {
                  _elements.set( indexValue, (NumericConstant)element );
               }
               return Collections.singleton( operands[ 0 ] );
            }
         }
         return Collections.emptyList();
      }
   }

   /**
    * Reads the string value held by the array a reference points to, without creating a value;
    * null when the reference or the array has none.
    */
   public static Value getStringValueReading( final AbstractSimulationState simulationState,
      final ScalarRegion reference ) {
      Value referenceValue = simulationState.getValue( reference );
      Region target = referenceValue != null ? simulationState.getReferenceTarget( referenceValue ) : null;
      return target != null ? simulationState.getValue( target ) : null;
   }

   /**
    * Tells whether a string value is known to be zero terminated: a constant whose text holds the
    * terminator, or a value whose length is known; a constant without a terminator is not.
    */
   public static CheckResult isZeroTerminated( Value stringValue, ISimulationContext context ) {
      if( stringValue instanceof StringConstant ) {
         StringConstant constant = (StringConstant)stringValue;
         String sText = (String)constant.getValueObject();
         // The terminator index is below the text length only when a terminator is present in the
         // text.
         if( sText != null && getTerminatorIndex( sText ).compareTo( BigInteger.valueOf( sText.length() ) ) < 0 ) {
            return CheckResult.ZERO_TERMINATED;
         }
         // Carries the constant's dump so the reason can show the offending string.
         return new CheckResult( CheckResult.REASON_NOT_TERMINATED, UConstant.dumpConstant( constant, true ) );
      }
      if( stringValue instanceof UnknownValue ) {
         // Asking for the length of an unknown value records a LENGTH fact if none exists. A
         // freshly created length is unknown, so only a length already known to be a constant
         // counts as terminated.
         Value length = getStringLength( context, (UnknownValue)stringValue );
         if( length instanceof NumericConstant ) {
            return CheckResult.ZERO_TERMINATED;
         }
      }
      return CheckResult.DONT_KNOWN;
   }

   /**
    * Result of {@link #isZeroTerminated}: zero terminated, not known, or not terminated for a
    * reason (an index into the reasons of the rule) with the presentation of the string.
    */
   public static final class CheckResult {

      public static final int REASON_NOT_TERMINATED = 0;
      public static final int REASON_CONCATENATION = 1;
      public static final int REASON_UNINITIALIZED = 2;

      /**
       * Both shared results hold reason -1 and no text, so callers must tell them apart by
       * reference, not by their fields.
       */
      public static final CheckResult ZERO_TERMINATED = new CheckResult( -1, null );
      public static final CheckResult DONT_KNOWN = new CheckResult( -1, null );

      private final int _reason;
      private final String _sStringPresentation;

      public CheckResult( int reason, String sStringPresentation ) {
         _reason = reason;
         _sStringPresentation = sStringPresentation;
      }

      public int getReason() {
         return _reason;
      }

      public String getStringPresentation() {
         return _sStringPresentation;
      }
   }

   public static StringConstant getEmptyString( ILanguageDialect dialect ) {
      final IModelGeneralType stringType = dialect.getStringType();
      // Returns null when the dialect has no string type.
      return (stringType == null) ? null : StringConstant.get( stringType, "" );
   }

   /**
    * A constant gets its count directly. Any other value is treated as an UnknownValue: the first
    * LENGTH fact among its facts supplies the length, or a new LENGTH fact with a fresh unknown
    * length is recorded.
    */
   public static Value getElementsCount( Value stringValue, ISimulationContext context ) {
      if( stringValue instanceof StringConstant ) {
         return getElementsCount( (StringConstant)stringValue );
      }
      Collection<NAryExpressionFact> found = new ArrayList<NAryExpressionFact>();
      PathSimulationState simulationState = context.getSimulationState();
      Collection<IFact> facts = simulationState.getFacts( (UnknownValue)stringValue );
      for( IFact fact : facts ) {
         if( fact instanceof NAryExpressionFact ) {
            NAryExpressionFact formula = (NAryExpressionFact)fact;
            if( formula.getExpression().getOperator() == StringOperator.LENGTH ) {
               found.add( formula );
            }
         }
      }
      Value length;
      if( !found.isEmpty() ) {
         length = ((Formula)found.iterator().next()).getLeftHandSide();
      }
      else {
         length = simulationState.createUnknownValue();
         simulationState.createNAryExpressionFact( (UnknownValue)length,
            new NAryExpression( StringOperator.LENGTH, stringValue ) );
      }
      // As for a constant, the element count is the length plus the terminator; an existing
      // length + 1 fact is reused, so repeated queries on one value give the same count.
      final IntegerConstant one = UConstant.get( BigInteger.ONE, context.getLanguageDialect() );
      return BinaryExpressionProcessor.processArithmeticOperation( context, length, one, BinaryOperator.PLUS,
         one.getType() );
   }
}
