/*
 * Checks each traversed path for a char array whose contents include a zero character being passed
 * to a modelled method, and reports a violation when one is found. The constructor reads the
 * configuration streams into a matcher that maps called methods to descriptors marking the
 * affected parameters. The nested detector consults that matcher whenever simulation reaches a
 * method exit. For each affected char argument it resolves the referenced array region in the
 * path's simulation state and gathers index/value pairs from the initial contents and from written
 * sub-regions. It then looks for an in-bounds zero, or an unwritten slot whose default is zero.
 * One message is built per offending argument, and the messages are combined into a single report.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.provider.ArrayInitValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.provider.DefaultValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.common.text.UString;
import com.ellelia.xtest.flowanalysis.graph.InequalitiesGraph;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.SimpleModelAspectInterpreter;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MccStrRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

   /**
    * Built once in the constructor and only read by the detector; a null descriptor from it means
    * the called method is not modelled and is skipped.
    */
   private AbstractMethodMatcher<ModelMethodDescriptor> _notNullCharParamMatcher = null;

   public MccStrRuleEnforcer( ParameterizableMap parameters,
                              IRuleDescriptor descriptor,
                              InputStream[] cfgStreams ) {
      super( parameters, descriptor );

      // Only this interpreter is passed to the builder, so the configuration streams yield just
      // the NOT_NULL_CHARACTER aspect, which is then fetched as the matcher.
      IModelInterpreter paramInterpreter = new SimpleModelAspectInterpreter( ModelAspectId.NOT_NULL_CHARACTER,
                                                                             "not-contain-null-character" );
      IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel( cfgStreams, new IModelInterpreter[]{paramInterpreter} );
      _notNullCharParamMatcher = builder.getModeler( ModelAspectId.NOT_NULL_CHARACTER );
   }

   @Override
   protected ViolationDetector createViolationDetector( RuleState state ) {
      // Each rule state gets its own detector, so per-path data comes from that detector's state
      // and path.
      return new MccstrRuleViolationDetector( state );
   }

   private class MccstrRuleViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

      /**
       * Compared with the name of each argument's root element type, so only arguments whose root
       * element type is char are examined.
       */
      private static final String _TYPE = "char";

      protected MccstrRuleViolationDetector( RuleState ruleState ) {
         super( ruleState );
      }

      @Override
      public boolean preSimulation( IPathElement element ) {
         // Elements other than method exits get the superclass behaviour unchanged.
         if( !( element instanceof MethodExit ) ) {
            return super.preSimulation( element );
         }
         // The exit carries the call being left; that call's target method is the one looked up in
         // the model.
         MethodExit methodEntering = (MethodExit)element;
         IMethodCall methodCall = methodEntering.getMethodCall();

         IModelMethod calledMethod = methodCall.getTargetMethod();
         ModelMethodDescriptor descriptor = _notNullCharParamMatcher.getAssociatedObject( calledMethod );
         if( descriptor == null ) {
            return super.preSimulation( element );
         }

         List<String> violationMessages = new ArrayList<String>();

         ISimpleExpression[] parameters = methodEntering.getMethodCall().getParameters();
         // Arguments are matched to descriptor entries by position i, so the model's parameter
         // order must follow the call's argument order.
         for( int i = 0; i < parameters.length; i++ ) {
            if( !( descriptor.getParameterDescriptor( i ).isAffected() ) ) {
               continue;
            }
            // Only lvalue arguments are resolved through the simulation state; other argument
            // expressions are skipped.
            if( parameters[i] instanceof ILValue ) {
               ILValue lValParam = (ILValue)parameters[i];
               if( UModelGeneralType.getRootElementType( lValParam.getType() ).getName().equals( _TYPE ) ) {
                  if( containsNullCharacter( lValParam ) ) {
                     // constructMsg resolves the region again and returns "unknown" when it is not
                     // an array region; such messages are dropped below.
                     String sViolMsg = constructMsg( lValParam, i );
                     if( !sViolMsg.equals( "unknown" ) ) {
                        violationMessages.add( sViolMsg );
                     }
                  }
               }
            }

         }
         // Called even when nothing was found; an empty list produces no report.
         reportViolation( violationMessages );
         // Simulation always continues through the superclass, so a violation does not stop the
         // path.
         return super.preSimulation( element );
      }

      /**
       * Follows the argument from its own region to the region it references, which must be an
       * array. The method then builds a map from index to value and answers true on the first
       * in-bounds zero, or when a zero default is still visible in some slot.
       */
      private boolean containsNullCharacter( ILValue parameter ) {
         PathSimulationState state = getPath().getSimulationState();
         Region scalarRegion = USimulationStateReading.getRegion( state, parameter );
         Region refRegion = USimulationStateReading.getReferenceTarget( state, scalarRegion );
         if( !( refRegion instanceof ArrayRegion ) ) {
            return false;
         }
         ArrayRegion arryRegion = (ArrayRegion)refRegion;
         Value value = USimulationStateReading.getRegionValue( state, arryRegion );
         IValueProvider valueProvider = arryRegion.getValueProvider();
         Map<Value, Value> arraySubRegionsValue = new HashMap<Value, Value>();

         // A string constant value contributes its zero characters; otherwise the initializer's
         // explicitly set elements are used. For example, a value "a\0b" adds index 1 mapped to
         // zero.
         if( value instanceof StringConstant ) {
            collectIndexesWithNullTerminatedChar( (StringConstant)value, arraySubRegionsValue );
         }
         else if( valueProvider instanceof ArrayInitValueProvider ) {
            collectIndexesWithNullTerminatedChar( (ArrayInitValueProvider)valueProvider, arraySubRegionsValue );
         }

         // Written sub-regions are added after the initial contents. A key equal to an earlier one
         // replaces it, so current contents take precedence over initial values.
         for( Map.Entry<Value, Region> entry : arryRegion.getSubRegionsEntrySet() ) {
            Value index = entry.getKey();
            Value indexValue = USimulationStateReading.getRegionValue( getPath().getSimulationState(),
                                                                       entry.getValue() );
            arraySubRegionsValue.put( index, indexValue );
         }

         for( Map.Entry<Value, Value> entry : arraySubRegionsValue.entrySet() ) {
            Value index = entry.getKey();
            Value entryValue = entry.getValue();
            // A zero counts only when its index is proven below the array length, so zeros at
            // unknown or out-of-range indexes are ignored.
            if( isInBounds( index, arryRegion ) && UConstant.isZero( entryValue ) ) {
               return true;
            }
         }

         // With a zero default, any index not covered by the map still holds zero. For example,
         // length 4 with known indexes {0,1,2} gives 3 ≠ 4, so this returns true.
         if( isSetZeroByDefault( valueProvider ) && !allIndexesArOverwritten( arraySubRegionsValue.keySet(), arryRegion ) ) {
            return true;
         }

         return false;
      }

      /**
       * Answers true only when the simulation's inequality graph proves index < length. A null or
       * any other comparison result counts as not in bounds.
       */
      private boolean isInBounds( Value index, ArrayRegion arryRegion ) {
         Value arrayLength = arryRegion.getLength();
         if( arrayLength.equals( index ) ) {
            // This direct equality check catches the case before the inequality graph is queried.
            return false; //index equal to array length always out of bounds
         }
         InequalitiesGraph inGraph = getPath().getSimulationState().getInequalitiesGraph();
         InequalityOperator compeareResult = inGraph.compare( index, arryRegion.getLength() );
         if( compeareResult != null && compeareResult.equals( InequalityOperator.LESS_THAN ) ) {
            return true;
         }
         return false;
      }

      /**
       * Selects message pattern 2 by default and pattern 3 for array or pointer parameters. It
       * formats that pattern with the 1-based argument position and a name. For the first argument
       * the position shown is 1.
       */
      private String constructMsg( ILValue parameter, int paramIndex ) {
         PathSimulationState state = getPath().getSimulationState();
         Region scalarRegion = USimulationStateReading.getRegion( state, parameter );
         Region refRegion = USimulationStateReading.getReferenceTarget( state, scalarRegion );
         if( !( refRegion instanceof ArrayRegion ) ) {
            return "unknown";
         }

         ArrayRegion arryRegion = (ArrayRegion)refRegion;
         Value value = USimulationStateReading.getRegionValue( state, arryRegion );
         IModelGeneralType paramType = parameter.getType();
         String paramName = UExpressionDumper.getPresentationForExpression( getPath(), parameter );
         int idx = 2;
         // For a non-array parameter holding a string constant, the name shown is the literal text
         // with its terminator removed, rendered as source code.
         if( value instanceof StringConstant && !paramType.isArray() ) {
            paramName = ( (StringConstant)value ).getStringValue().replaceAll( StringConstant.TERMINATOR, "" );
            paramName = UString.toSourceCodeString( paramName, false );
         }
         else if( paramType.isArray() || paramType.isPointer() ) {
            idx = 3;
         }

         return UFormat.format( MccStrRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[idx], new Object[]{paramIndex + 1, paramName} );
      }

      /**
       * Pattern 0 takes a single message and pattern 1 joins two; both go through
       * violateAndContinueFlow, so traversal continues.
       */
      private void reportViolation( List<String> violMsgArgs ) {
         if( violMsgArgs.size() == 2 ) {
            violateAndContinueFlow( UFormat.format( MccStrRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[1],
                                                    new Object[]{violMsgArgs.get( 0 ), violMsgArgs.get( 1 )} ) );
         }
         else if( violMsgArgs.size() == 1 ) {
            violateAndContinueFlow( UFormat.format( MccStrRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[0],
                                                    new Object[]{violMsgArgs.get( 0 )} ) );
         }

      }

      /**
       * Scans the literal text and records each position holding '\0' as an integer-constant key
       * mapped to zero.
       */
      private void collectIndexesWithNullTerminatedChar( StringConstant str, Map<Value, Value> arraySubRegionsValue ) {
         IModelGeneralType intType = UConstant.getIntegerType( getState().getLanguageDialect() );
         String strExpr = str.getStringValue();
         for( int i = 0; i < strExpr.length(); i++ ) {
            if( strExpr.charAt( i ) == '\0' ) {
               IntegerConstant key = IntegerConstant.get( intType, BigInteger.valueOf( i ) );
               IntegerConstant value = UConstant.getZero( getState().getLanguageDialect() );
               arraySubRegionsValue.put( key, value );
            }
         }
      }

      /**
       * Records every explicitly initialized element, keyed by its position. The value is
       * evaluated in the current state and is not filtered here, because the zero test happens in
       * the caller.
       */
      private void collectIndexesWithNullTerminatedChar( ArrayInitValueProvider arrayValueProvider,
                                                         Map<Value, Value> arraySubRegionsValue ) {
         IModelGeneralType intType = UConstant.getIntegerType( getState().getLanguageDialect() );
         for( Map.Entry<Integer, ISimpleExpression> entry : arrayValueProvider.getSetValues().entrySet() ) {
            Value value = USimulationStateReading.getValue( getPath().getSimulationState(), entry.getValue() );
            IntegerConstant key = IntegerConstant.get( intType, BigInteger.valueOf( entry.getKey().intValue() ) );
            arraySubRegionsValue.put( key, value );
         }
      }

      /**
       * Only a default value provider can imply zero-filled slots; the default is queried for the
       * dialect's integer type.
       */
      private boolean isSetZeroByDefault( IValueProvider valueProvider ) {
         if( valueProvider instanceof DefaultValueProvider ) {
            IModelGeneralType intType = UConstant.getIntegerType( getState().getLanguageDialect() );
            ISimpleExpression defaultValue = ( (DefaultValueProvider)valueProvider ).getValue( intType );
            return UConstant.isZero( defaultValue );
         }
         return false;
      }

      /**
       * Returns true only when the length is an integer constant equal to the number of distinct
       * integer-constant indexes. With a symbolic length it returns false, so a zero default still
       * counts as a possible zero. Length 3 with indexes {0,1,2} gives true.
       */
      private boolean allIndexesArOverwritten( Set<Value> indexes, ArrayRegion arrayRegion ) {
         Value length = arrayRegion.getLength();
         if( !( length instanceof IntegerConstant ) ) {
            return false;
         }
         int arrayLength = ( (IntegerConstant)length ).getValue().intValue();
         Set<Integer> intIndexes = new HashSet<Integer>();
         for( Value value : indexes ) {
            // Symbolic indexes cannot be counted toward coverage and are skipped.
            if( !( value instanceof IntegerConstant ) ) {
               continue;
            }
            intIndexes.add( ( (IntegerConstant)value ).getValue().intValue() );
         }
         return ( arrayLength == intIndexes.size() );
      }
   }
}
