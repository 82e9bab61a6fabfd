/*
 * Reports writes to a stream that was opened in read-only mode. When a call modelled as an opener
 * returns, postSimulation adds the region receiving its result to the tracked set. This happens if
 * the mode argument is the integer zero or, for the char-mode model, the string "r" or "rb". When
 * a call modelled as a stream writer is entered, preSimulation raises a violation for each
 * affected argument whose region is tracked. The three matchers are built once from one model
 * stream and shared by every detector, and the open must be simulated before the write on the same
 * path.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PredefinedPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.IntegerConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.interpreters.IModelInterpreter;
import com.ellelia.xtest.language.api.models.interpreters.SimpleModelAspectInterpreter;

import java.io.InputStream;

/**
 * Read only stream should not be written.
 */
public class ReadOnlyStreamRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

   /**
    * Mode strings are compared after trimming; any other string, such as "r+" or "w", leaves the
    * stream untracked.
    */
   private static final String OPEN_MODE_R = "r";
   private static final String OPEN_MODE_RB = "rb";

   /** Open mode model - integer value for mode */
   private final IMethodCallMatcher<ModelMethodDescriptor> modeIntegerMatcher;
   /** Open mode model - char pointer for mode */
   private final IMethodCallMatcher<ModelMethodDescriptor> modeCharMatcher;
   /** Methods writes to stream model */
   private final IMethodCallMatcher<ModelMethodDescriptor> writeMatcher;

   /**
    * Default constructor
    * @param model the model input stream
    */
   public ReadOnlyStreamRuleEnforcer( InputStream model, ParameterizableMap parameters, IRuleDescriptor descriptor ) {
      super( parameters, descriptor );

      // Three aspects are interpreted from the same model stream, each under its own name: integer
      // open modes, char-pointer open modes and stream-writing methods.
      IModelersBuilder<ModelMethodDescriptor> builder = UModels.buildModel(
            new InputStream[]{ model },
            new IModelInterpreter[]{
                  new SimpleModelAspectInterpreter( ModelAspectId.MODE_INT_MODEL, "mode_int" ),
                  new SimpleModelAspectInterpreter( ModelAspectId.MODE_CHAR_MODEL, "mode_char" ),
                  new SimpleModelAspectInterpreter( ModelAspectId.WRITE_TO_STREAM_METHODS_MODEL, "stream" ) } );

      // Each matcher resolves a call to the descriptor of its aspect, or null when the called
      // method is not in that aspect.
      modeIntegerMatcher = new MethodCallMatcher<ModelMethodDescriptor>( builder.getModeler( ModelAspectId.MODE_INT_MODEL ) );
      modeCharMatcher = new MethodCallMatcher<ModelMethodDescriptor>( builder.getModeler( ModelAspectId.MODE_CHAR_MODEL ) );
      writeMatcher = new MethodCallMatcher<ModelMethodDescriptor>( builder.getModeler( ModelAspectId.WRITE_TO_STREAM_METHODS_MODEL ) );
   }

   @Override
   protected ViolationDetector createViolationDetector( SimulationBasedRuleEnforcer.RuleState state ) {
      // Each run gets its own detector bound to the given rule state, whose default tracked set
      // holds the read-only stream regions.
      return new ReadOnlyStreamViolationDetector( state );
   }

   @Override
   public IPresentationProvider getPresentationProvider( IViolation violation ) {
      // The violation is shown with its own important points and no extra data.
      return new PredefinedPresentationProvider( violation, violation.getImportantPoints(), null );
   }

   private class ReadOnlyStreamViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

      protected ReadOnlyStreamViolationDetector( RuleState ruleState ) {
         super( ruleState );
      }

      @Override
      public boolean preSimulation( IPathElement element ) {
         // Only method entries can be write calls; every other element gets the base handling
         // unchanged.
         if ( !( element instanceof MethodEntering ) ) {
            return super.preSimulation( element );
         }

         MethodEntering methodEntering = (MethodEntering)element;
         // The lookup uses the rule state's simulation state, while argument regions below are
         // read from the current path's state.
         IMethodDescriptor methodDescriptor = (IMethodDescriptor)writeMatcher.getAssociatedObject( methodEntering.getMethodCall(),
               methodEntering.getTargetMethod(), getState().getSimulationState() );
         ILValue definedVariable = methodEntering.getMethodCall().getDefinedVariable();

         // Write calls are checked whether or not their result is assigned.
         if ( methodDescriptor != null ) {
            final ISimpleExpression[] aParams = methodEntering.getMethodCall().getParameters();

            // Arguments are matched by position, and the descriptor is asked about each index up
            // to the argument count.
            for ( int i = 0; i < aParams.length; i++ ) {
               if ( methodDescriptor.getParameterDescriptor( i ).isAffected() ) {
                  TrackedSet trackedSet = getState().getDefaultTrackedSet();
                  if ( aParams[i] instanceof ILValue ) {
                     Region region = USimulationStateReading.getRegion( getPath().getSimulationState(), (ILValue)aParams[i] );
                     // A match means this argument's region was recorded as the result of a
                     // read-only open earlier on this path.
                     if ( trackedSet.contains( region ) ) {

                        // The first error pattern is filled with a readable rendering of the
                        // argument. One violation is raised per matching argument, and the path is
                        // not stopped.
                        violateAndContinueFlow( UFormat.format( ReadOnlyStreamRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[0],
                              new Object[]{ UExpressionDumper.getPresentationForExpression( getPath(), aParams[i] ) } ),
                              aParams[i] );
                     }
                  }
               }
            }
            // Both outcomes hand the element to the base detector, whose result decides whether
            // simulation continues.
            return super.preSimulation( element );
         }
         else {
            return super.preSimulation( element );
         }

      }

      @Override
      public void postSimulation( IPathElement element ) {
         // Base handling runs first. After that, only method exits are inspected, because the
         // opened handle is assigned once the call has returned.
         super.postSimulation( element );
         // open mode detection
         if ( !( element instanceof MethodExit ) ) {
            return;
         }

         PathSimulationState simulationState = getPath().getSimulationState();

         MethodExit methodExit = (MethodExit)element;
         // Both opener models are looked up. If a call matches the integer model, the char-model
         // branch is skipped even when that model would also match.
         IMethodDescriptor methodIntegerDescriptor = (IMethodDescriptor)modeIntegerMatcher.getAssociatedObject( methodExit.getMethodCall(),
               methodExit.getTargetMethod(), getState().getSimulationState() );
         IMethodDescriptor methodCharDescriptor = (IMethodDescriptor)modeCharMatcher.getAssociatedObject( methodExit.getMethodCall(),
               methodExit.getTargetMethod(), getState().getSimulationState() );
         IMethodCall methodCall = methodExit.getMethodCall();
         ILValue definedVariable = methodCall.getDefinedVariable();

         // Without a variable receiving the result there is nothing to track, so opener calls
         // whose return value is discarded are ignored.
         if ( methodIntegerDescriptor != null && definedVariable != null ) {

            final ISimpleExpression[] aParams = methodCall.getParameters();

            for ( int i = 0; i < aParams.length; i++ ) {
               // A mode held in a variable is resolved through its region's current value. Only a
               // known integer constant is used; an unknown value tracks nothing.
               if ( methodIntegerDescriptor.getParameterDescriptor( i ).isAffected() && aParams[i] instanceof ILValue ) {
                  Region region = USimulationStateReading.getRegion( simulationState, (ILValue)aParams[i] );
                  Value valueOfRegion = USimulationStateReading.getRegionValue( simulationState, region );
                  if ( valueOfRegion instanceof IntegerConstant ) {
                     int integerValue = ( (IntegerConstant)valueOfRegion ).getValue().intValue();
                     addValueToTracked( integerValue, methodCall );
                  }
               }
               else if ( methodIntegerDescriptor.getParameterDescriptor( i ).isAffected() && aParams[i] instanceof IntegerConstant ) {
                  // A literal mode argument is used directly, e.g. a literal 0 tracks the result
                  // while 2 does not.
                  int integerValue = ( (IntegerConstant)( aParams[i] ) ).getValue().intValue();
                  addValueToTracked( integerValue, methodCall );
               }
            }
         }
         else if ( methodCharDescriptor != null && definedVariable != null ) {

            final ISimpleExpression[] aParams = methodCall.getParameters();

            for ( int i = 0; i < aParams.length; i++ ) {
               if ( methodCharDescriptor.getParameterDescriptor( i ).isAffected() && aParams[i] instanceof ILValue ) {
                  Region region = USimulationStateReading.getRegion( simulationState, (ILValue)aParams[i] );
                  Value valueOfRegion = USimulationStateReading.getRegionValue( simulationState, region );
                  // A char-mode argument may still hold an integer, which is handled as in the
                  // integer model.
                  if ( valueOfRegion instanceof IntegerConstant ) {
                     int integerValue = ( (IntegerConstant)valueOfRegion ).getValue().intValue();
                     addValueToTracked( integerValue, methodCall );
                  }
                  else if ( region instanceof ScalarRegion ) {
                     // Otherwise a scalar region is treated as a reference and followed to its
                     // target, whose value must be a string constant, e.g. " rb " trims to "rb"
                     // and tracks the result.
                     region = USimulationStateReading.getReferenceTarget( simulationState, region );
                     Value value = USimulationStateReading.getRegionValue( simulationState, region );
                     if ( value instanceof StringConstant ) {
                        String stringValue = ( (StringConstant)value ).getStringValue().trim();
                        if ( isValueReadOnlyMode( stringValue ) ) {
                           // The tracked region is that of the variable receiving the opener's
                           // result, the same region a later write call passes as an argument.
                           Region regionDefineVar = USimulationStateReading.getRegion( simulationState, definedVariable );
                           addTracked( regionDefineVar );
                        }
                     }
                  }
               }
            }
         }
      }

      /**
       * Value of mode is read only ?
       * @param value value to check
       * @return result of check
       */
      private boolean isValueReadOnlyMode( String value ) {
         // Comparison is exact and case-sensitive, so "R" or "rt" is not treated as read-only.
         return OPEN_MODE_R.equals( value ) || OPEN_MODE_RB.equals( value );
      }

      /**
       * Only the value zero marks the result as read-only; any other value returns without effect.
       */
      private void addValueToTracked( int settedValue, IMethodCall methodCall ) {
         if ( 0 == settedValue ) {
            final ISimpleExpression definedVariable = methodCall.getDefinedVariable();
            if ( definedVariable instanceof ILValue ) {
               Region regionDefineVar = USimulationStateReading.getRegion( getPath().getSimulationState(), (ILValue)definedVariable );
               // A null region means the result variable has no region in the current path state,
               // so nothing is tracked.
               if ( regionDefineVar != null ) {
                  addTracked( regionDefineVar );
               }
            }
         }
      }
   }
}
