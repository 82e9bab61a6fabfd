/*
 * Taint tracking over every simulated path that starts at a method's first element. Regions
 * holding dangerous values are put into tracked sets, which also carry a variable name and a path
 * size. The taint spreads through plain copies, casts, array reads, array-offset arithmetic and
 * method exits. A validating method marks regions as validated. When a still-tainted, unvalidated
 * region reaches a dangerous method call, a violation is reported. The inner detector drives this
 * from its preSimulation and postSimulation hooks, and the tracked sets it reads and changes come
 * from getState().
 */
package com.ellelia.xtest.flowanalysis.rules.security;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ArrayRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.ISingleDefinition;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.cast.CastOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.scoped.Parameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.cast.UCastExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.flowanalysis.rules.util.AbstractAffectedElementListener;
import com.ellelia.xtest.flowanalysis.rules.util.UAffectedElement;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.matchers.ITypeMatcher;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.text.MessageFormat;
import java.util.Map;

public abstract class AbstractSecuritySensitiveDataRuleEnforcer
   extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer {

   /**
    * Matches methods whose affected elements become validated once the call exits.
    */
   private final AbstractMethodMatcher<IMethodDescriptor> _validatingMethodMatcher;
   /**
    * Matches methods whose affected elements are checked for taint when the call is entered; it
    * also drives the nesting counter.
    */
   private final AbstractMethodMatcher<IMethodDescriptor> _dangerousMethodMatcher;
   /**
    * Decides by simple type whether a method's target object or result receives taint from its
    * parameters.
    */
   private final ITypeMatcher<IModelType>                 _typeToPropagateMatcher;

   /**
    * Only stores the three matchers; the detector subclass decides what counts as a dangerous
    * value and as a safe region.
    */
   protected AbstractSecuritySensitiveDataRuleEnforcer( ParameterizableMap parameters,
                                                        IRuleDescriptor descriptor,
                                                        AbstractMethodMatcher<IMethodDescriptor> validatingMethodMatcher,
                                                        AbstractMethodMatcher<IMethodDescriptor> dangerousMethodMatcher,
                                                        ITypeMatcher<IModelType> typeToPropagateMatcher ) {
      super( parameters, descriptor );
      _dangerousMethodMatcher = dangerousMethodMatcher;
      _validatingMethodMatcher = validatingMethodMatcher;
      _typeToPropagateMatcher = typeToPropagateMatcher;
   }

   /**
    * Per-path detector: preSimulation looks for new taint before an element is simulated, and
    * postSimulation looks again afterwards, then checks calls and propagates taint.
    */
   public abstract class AbstractSecuritySensitiveDataVD extends TraverseAllPathsBeginWithMethodLeaderViolationDetector {

      // set to non-zero while inside call to dangerous method
      private int      _loggingMethodCallStack;
      // variable currently defined in analyzed statement
      private ILValue  _currentDefinedVariable;
      // trackedSet values:
      // number of path elements omitted in the reported violation
      private static final String PATH_SIZE           = "pathSize";
      // represents the variable that will be reported in error message
      private static final String VARIABLE_NAME       = "variableName";
      // trackedset validated by validating method
      private static final String VALIDATING_TRACKEDSET = "validatingTS";

      /**
       * All tracked-set storage is reached through getState() on the rule state passed here.
       */
      protected AbstractSecuritySensitiveDataVD( SimulationBasedRuleEnforcer.RuleState ruleState ){
         super( ruleState );
      }

      /**
       * A safe region is never reported, and being defined as safe validates it.
       */
      protected abstract boolean isSafeRegion( Region region );

      /**
       * Decides whether a value is dangerous on its own, apart from any propagated taint.
       */
      protected abstract boolean isDangerousValue( ILValue value );

      /**
       * Reports only outside any nested dangerous call, and only for regions that are neither safe
       * nor in a validated set. The counter is raised after the dangerous listener runs, so the
       * outermost call still reports.
       */
      private boolean shouldReport( Region region ) {
         return _loggingMethodCallStack == 0 && !isSafeRegion( region ) && !isValidated( region );
      }

      /**
       * Removes the region and its reference target from every tracked set, so a redefined
       * variable loses its old taint before it is tracked again.
       */
      private void removeRegionFromTrackedSets( Region region ) {
         Region refRegion = USimulationStateReading.getReferenceTarget( getPath().getSimulationState(), region );
         for( TrackedSet trackedSet : getState().getTrackedSetsArrayList() ) {
            trackedSet.remove( region );
            if( refRegion != null ) {
               trackedSet.remove( refRegion );
            }
         }
      }

      /**
       * When the simulation copies a tracked region, the target gets its own fresh tracked set
       * carrying all of the source's values. That includes a validation marker if the source had
       * one.
       */
      @Override
      public void regionCopy( Region source, Region target ) {
         TrackedSet sourceTrackedSet = getState().getFirstContainsTrackedSet( source );
         if( sourceTrackedSet != null ) {
            TrackedSet targetTrackedSet = getState().getFirstEmptyTrackedSet();
            targetTrackedSet.add( target );
            for( Map.Entry<Object,Object> entry : sourceTrackedSet.getValuesMap().entrySet() ) {
               targetTrackedSet.addValue( entry.getKey(), entry.getValue() );
            }
            // The copied set is renamed after the variable being defined, so the report names the
            // copy rather than the source.
            if( _currentDefinedVariable != null ) {
               String sName = UExpressionDumper.getPresentationForExpression( getPath(), _currentDefinedVariable );
               targetTrackedSet.addValue( VARIABLE_NAME, sName );
            }
         } else {
            // Untracked sources fall back to the base behaviour.
            super.regionCopy( source, target );
         }
      }

      // check if dangerous value was defined by this element
      protected void findSuspiciousValues( IPathElement element ) {
         // Runs both before and after an element is simulated, so taint is seen in the state
         // before and after the definition.
         _currentDefinedVariable = getDefinedVariable( element );
         Region definedVariableRegion = USimulationStateReading.getRegion( getPath().getSimulationState(),
            _currentDefinedVariable );
         // Elements that define nothing, or whose variable has no region, are ignored.
         if( definedVariableRegion == null ) {
            return;
         }
         // A safe definition clears the danger by validating the region instead of tracking it.
         if( isSafeRegion( definedVariableRegion ) ) {
            validateRegion( definedVariableRegion );
            return;
         }
         // Non-null only for a plain copy whose defining expression is itself an lvalue.
         ILValue expressionValue = getExpression( element );
         if( expressionValue != null ) {
            Region expressionRegion = USimulationStateReading.getRegion( getPath().getSimulationState(),
               expressionValue );
            // Validation passes along a copy: if b is validated, then a = b puts a's region into
            // b's validated set.
            TrackedSet validatedTrackedSet = getValidatedTrackedset( expressionRegion );
            if( validatedTrackedSet != null ) {
               validatedTrackedSet.add( definedVariableRegion );
            } else {
               TrackedSet trackedSet = findAffectedTrackedSet( expressionRegion );
               if( trackedSet != null ) {
                  // propagate tainted value
                  int pathSize = ((Integer)trackedSet.getValue( PATH_SIZE )).intValue();
                  // Clearing first guarantees that track finds no existing set and really creates
                  // a new one.
                  removeRegionFromTrackedSets( definedVariableRegion );
                  track( _currentDefinedVariable, definedVariableRegion, pathSize );
               } else if( isDangerousValue( expressionValue ) ) {
                  // value explicitly dangerous
                  removeRegionFromTrackedSets( definedVariableRegion );
                  track( _currentDefinedVariable, definedVariableRegion );
               }
            }
         } else if( isDangerousValue( _currentDefinedVariable ) ) {
            // variable with explicitly dangerous value and no explicit definition in the path
            // (e.g. by assignment of global variable)
            track( _currentDefinedVariable, definedVariableRegion );
         }
      }

      // returns the variable which will be examined if it is the dangerous value
      private ILValue getDefinedVariable( IPathElement element ) {
         // A method call element yields the variable that receives the call's result.
         if( element instanceof ISingleDefinition ) {
            ISingleDefinition definition = (ISingleDefinition)element;
            return definition.getDefinedVariable();
         } else if( element instanceof MethodCallPathElement ) {
            MethodCallPathElement methodCallPathElement = (MethodCallPathElement)element;
            return methodCallPathElement.getMethodCall().getSourceDescriptor().getDefinedVariable();
         }
         return null;
      }

      // returns the expression used to define variable
      private ILValue getExpression( IPathElement element ) {
         if( element instanceof ISingleDefinition ) {
            ISingleDefinition definition = (ISingleDefinition)element;
            IExpression expression = definition.getDefiningExpression();
            // Casts, operators and other non-lvalue expressions give null here; handleDefinition
            // covers them after simulation.
            return (expression instanceof ILValue) ? (ILValue)expression : null;
         }
         return null;
      }

      @Override
      public boolean preSimulation( IPathElement element ) {
         // Reset so that a value from the previous element is never used for naming or copying.
         _currentDefinedVariable = null;
         findSuspiciousValues( element );
         updateTrackedVariableName();
         return super.preSimulation( element );
      }

      // update name of tracking variable when it was copied from another variable (e.g. in assignment)
      private void updateTrackedVariableName() {
         // Runs after findSuspiciousValues, so a set just created or joined for this variable
         // takes its name.
         Region currentDefinedVariableRegion = USimulationStateReading.getRegion( getPath().getSimulationState(),
            _currentDefinedVariable );
         if( currentDefinedVariableRegion == null ) {
            return;
         }
         String sName = UExpressionDumper.getPresentationForExpression( getPath(), _currentDefinedVariable );
         for( TrackedSet trackedSet : getState().getTrackedSetsArrayList() ) {
            if( trackedSet.contains( currentDefinedVariableRegion ) ) {
               trackedSet.addValue( VARIABLE_NAME, sName );
            }
         }
      }

      @Override
      public void postSimulation( IPathElement element ) {
         // Base simulation runs first, so the checks below see the state after this element.
         super.postSimulation( element );
         findSuspiciousValues( element );
         // validating method called
         ValidatingMethodAffectedElementListener validatingElementListener = new ValidatingMethodAffectedElementListener();
         // dangerous method called
         DangerousMethodAffectedElementListener dangerousMethodElementListener = new DangerousMethodAffectedElementListener();
         // Dangerous calls are checked on entry, while the arguments still hold the values passed
         // in.
         if( element instanceof MethodEntering ) {
            MethodEntering methodEntering = (MethodEntering)element;
            IMethodCall methodCall = methodEntering.getMethodCall();
            UAffectedElement.invokeActionOnAffectedElement( _dangerousMethodMatcher,
               methodCall,
               getState(),
               dangerousMethodElementListener );
            // The counter is raised after the check, so only the calls nested inside a dangerous
            // call are silenced.
            if( matchLoggingMethod( methodCall ) ) {
               _loggingMethodCallStack++;
            }
         }
         // Validation is applied on exit, so the state the call left behind gets marked.
         if( element instanceof MethodExit ) {
            MethodExit methodExit = (MethodExit)element;
            IMethodCall methodCall = methodExit.getMethodCall();
            // return validation of dangerous value
            UAffectedElement.invokeActionOnAffectedElement( _validatingMethodMatcher,
               methodCall,
               getState(),
               validatingElementListener );
            // Balances the entry increment; an unbalanced entry or exit would leave reporting on
            // or off for the rest of the path.
            if( matchLoggingMethod( methodCall ) ) {
               _loggingMethodCallStack--;
            }
         }
         if( !validatingElementListener._matched && !dangerousMethodElementListener._matched ) {
            // do not propagate value if element was dangerous or validating
            propagateAffectedRegions( element );
         }
      }

      /**
       * Uses the dangerous matcher on the call's target method.
       */
      private boolean matchLoggingMethod( IMethodCall methodCall ) {
         return _dangerousMethodMatcher.match( methodCall.getSourceDescriptor().getTargetMethod() );
      }

      /**
       * Returns the first set that holds the region or its reference target, and null for a null
       * region.
       */
      private TrackedSet findAffectedTrackedSet( Region region ) {
         if( region == null ) {
            return null;
         }
         Region refRegion = USimulationStateReading.getReferenceTarget( getPath().getSimulationState(), region );
         for( TrackedSet trackedSet : getState().getTrackedSetsArrayList() ) {
            if( trackedSet.contains( region ) || trackedSet.contains( refRegion ) ) {
               return trackedSet;
            }
         }
         return null;
      }

      /**
       * By-ref types are unwrapped to their element type before the simple type is taken.
       */
      private IModelType getSimpleType( ITyped value ) {
         IModelGeneralType generalType = value.getType();
         if( generalType.isByRef() ) {
            generalType = generalType.getElementType();
         }
         return generalType.getSimpleType();
      }

      /**
       * False for null values, and for types with no simple type, so those never receive taint.
       */
      private boolean shouldBePropagated( ITyped value ) {
         if( value == null ) {
            return false;
         }
         IModelType modelType = getSimpleType( value );
         if( modelType == null ) {
            return false;
         }
         return _typeToPropagateMatcher.match( modelType );
      }

      // propagate tracked parameters to the target object and the returned value
      private void handleMethodExit( MethodExit methodExit ) {
         IMethodCall methodCall = methodExit.getMethodCall();
         IMethodCall.Descriptor descriptor = methodCall.getSourceDescriptor();
         ITyped targetObject = descriptor.getTargetObject();
         ILValue definedVariable = descriptor.getDefinedVariable();
         Region targetObjectRegion = USimulationStateReading.getRegion( getPath().getSimulationState(), targetObject );
         Region definedVariableRegion = USimulationStateReading.getRegion( getPath().getSimulationState(),
            definedVariable );
         boolean targetObjShouldBePropagated = shouldBePropagated( targetObject );
         boolean definedVariableShouldBePropagated = shouldBePropagated( definedVariable );
         // Propagation adds regions only, so with no parameters only the target-object step can
         // apply.
         for( ISimpleExpression parameter : descriptor.getParameters() ) {
            if( targetObjShouldBePropagated ) {
               propagate( parameter, targetObjectRegion );
            }
            if( definedVariableShouldBePropagated ) {
               propagate( parameter, definedVariableRegion );
            }
         }
         if( targetObjShouldBePropagated ) {
            propagate( targetObject, definedVariableRegion );
         }
      }

      // propagate value defined by this element
      // if the same value was defined in some earlier element and the region was not removed in the mean time
      private void handleDefinition( ISingleDefinition definition ) {
         // Runs after simulation, when the defined region is current.
         ILValue definedVariable = definition.getDefinedVariable();
         IExpression expression = definition.getDefiningExpression();
         Region definedVariableRegion = USimulationStateReading.getRegion( getPath().getSimulationState(),
            definedVariable );
         if( definedVariableRegion == null ) {
            return;
         }

         // A cast passes the casted value's taint straight to the result.
         if( expression instanceof CastOperatorExpression ) {
            ILValue castedValue = UCastExpression.getCastedValue( (CastOperatorExpression)expression );
            propagate( castedValue, definedVariableRegion );
         } else if( expression instanceof ArrayElementAccess ) {
            ILValue array = ((ArrayElementAccess)expression).getArray();
            propagate( array, definedVariableRegion );
         } else if( expression instanceof BinaryOperatorExpression ) {
            // handle bufPtr = &buf[4]
            BinaryOperatorExpression binaryOperatorExpression = (BinaryOperatorExpression)expression;
            // Only the form whose first operand is an array is handled; the second operand is read
            // as a concrete offset.
            ISimpleExpression firstExpression = binaryOperatorExpression.getValues()[0];
            if( firstExpression instanceof ILValue ) {
               ILValue firstValue = (ILValue)firstExpression;
               if( firstValue.getType().isArray() ) {
                  Region firstValueRegion = USimulationStateReading.getRegion( getPath().getSimulationState(),
                     firstValue );
                  Region referenceRegion = USimulationStateReading.getReferenceTarget( getPath().getSimulationState(),
                     firstValueRegion );
                  // The array is reached through its reference target; other region kinds are
                  // skipped.
                  if( referenceRegion instanceof ArrayRegion ) {
                     ArrayRegion arrayRegion = (ArrayRegion)referenceRegion;
                     Value secondValue = USimulationStateReading.getValue( (AbstractSimulationState)getPath().getSimulationState(),
                        binaryOperatorExpression.getValues()[1] );
                     // If the offset has no known value, nothing is propagated.
                     if( secondValue != null ) {
                        // With an offset of 4, element 4's region is looked up, and its tracked
                        // set gains the defined pointer's region.
                        Region subRegion = arrayRegion.getElementRegion( secondValue );
                        TrackedSet trackedSet = findAffectedTrackedSet( subRegion );
                        if( trackedSet != null ) {
                           propagate( trackedSet, subRegion, definedVariableRegion );
                        }
                     }
                  }
               }
            }
         }
      }

      /**
       * Method exits and single definitions are the only elements that propagate here; all others
       * are ignored.
       */
      private void propagateAffectedRegions( IPathElement element ) {
         if( element instanceof MethodExit ) {
            handleMethodExit( (MethodExit)element );
         } else if( element instanceof ISingleDefinition ) {
            handleDefinition( (ISingleDefinition)element );
         }
      }

      private void propagate( ISimpleExpression expression, Region target ) {
         // Constants and other non-lvalues carry no taint.
         if( !(expression instanceof ILValue) ) {
            return;
         }
         // For an element access the array's taint reaches the target first, and then the
         // element's own taint.
         if( expression instanceof ArrayElementAccess ) {
            propagate( ((ArrayElementAccess)expression).getArray(), target );
         }

         ILValue value = (ILValue)expression;
         Region valueRegion = USimulationStateReading.getRegion( getPath().getSimulationState(), value );
         if( valueRegion == null ) {
            return;
         }
         TrackedSet trackedSet = findAffectedTrackedSet( valueRegion );
         // An untracked but dangerous source starts being tracked on the spot, so its taint
         // reaches the target.
         if( trackedSet == null && isDangerousValue( value ) ) {
            trackedSet = track( value, valueRegion );
         }

         if( trackedSet != null ) {
            propagate( trackedSet, valueRegion, target );
         }
      }

      // propagate value to target region
      private void propagate( TrackedSet trackedSet, Region source, Region target ) {
         // A missing source or target is a no-op; only the target is added, not the source.
         if( source == null || target == null ) {
            return;
         }
         trackedSet.add( target );
         // The target's reference target is added too, so taint is found through a pointer as well
         // as directly.
         Region refRegion = USimulationStateReading.getReferenceTarget( getPath().getSimulationState(), target );
         if( refRegion != null ) {
            trackedSet.add( refRegion );
         }
      }

      /**
       * An lvalue with no region counts as untracked.
       */
      protected boolean isTracked( ILValue value ) {
         Region region = USimulationStateReading.getRegion( getPath().getSimulationState(), value );
         return region != null && isTracked( region );
      }

      protected boolean isTracked( Region region ) {
         return getState().getFirstContainsTrackedSet( region ) != null;
      }

      /**
       * Shorthand that looks up the value's region first; with no region nothing is tracked.
       */
      protected TrackedSet track( ILValue value ) {
         Region region = USimulationStateReading.getRegion( getPath().getSimulationState(), value );
         return track( value, region );
      }

      /**
       * True when the region, or its reference target, is in any set carrying the validation
       * marker.
       */
      private boolean isValidated( Region region ) {
         return getValidatedTrackedset( region ) != null;
      }

      private TrackedSet getValidatedTrackedset( Region region ) {
         for( TrackedSet ts : getState().getTrackedSetsArrayList() ) {
            // Only sets carrying the validation marker count; whether a set is validated depends
            // on that key alone.
            if( ts.containsKey( VALIDATING_TRACKEDSET ) ) {
               if( ts.contains( region ) ) {
                  return ts;
               } else {
                  Region refRegion = USimulationStateReading.getReferenceTarget( getPath().getSimulationState(), region );
                  if( refRegion != null && ts.contains( refRegion ) ) {
                     return ts;
                  }
               }
            }
         }
         return null;
      }

      protected TrackedSet track( ILValue value, Region region ) {
         // Globals and parameters hold their value from method entry, so -1 defers the path size
         // to report time. For other values, on a path of 7 elements, 6 is stored.
         int pathSize = -1;
         if( !(value instanceof GlobalVariable) && !(value instanceof Parameter) ) {
            pathSize = getPath().getSize() - 1;
         }
         return track( value, region, pathSize );
      }

      /**
       * Creates a set only for a non-null region that no set holds yet. Otherwise it returns null,
       * even when a set already exists.
       */
      protected TrackedSet track( ILValue value, Region region, int noOfOmittedElements ) {
         TrackedSet trackedSet = getState().getFirstContainsTrackedSet( region );
         if( region != null && trackedSet == null ) {
            String sName = UExpressionDumper.getPresentationForExpression( getPath(), value );
            // Name and path size go onto the set, and tryReportViolation reads them back later.
            trackedSet = getState().getFirstEmptyTrackedSet();
            trackedSet.addValue( VARIABLE_NAME, sName );
            trackedSet.addValue( PATH_SIZE, Integer.valueOf( noOfOmittedElements ) );
            trackedSet.add( region );
            return trackedSet;
         }
         return null;
      }

      /**
       * Sets made by validateRegion carry no name, so this can return null.
       */
      private String getName( TrackedSet trackedSet, Region region ) {
         String sName = (String)trackedSet.getValue( VARIABLE_NAME );
         return sName;
      }

      /**
       * Every set already holding the region is marked as validated; if none holds it, a new set
       * is made that holds only this region plus the marker.
       */
      private void validateRegion( Region region ) {
         boolean added = false;
         for( TrackedSet trackedSet : getState().getTrackedSetsArrayList() ) {
            if( trackedSet.contains( region ) ) {
               added = true;
               trackedSet.addEmptyValue( VALIDATING_TRACKEDSET );
            }
         }
         if( !added ) {
            TrackedSet trackedSet = getState().addNewTrackedSet();
            trackedSet.addEmptyValue( VALIDATING_TRACKEDSET );
            trackedSet.add( region );
         }
      }

      /**
       * Fired for each element affected by a matched validating call; the matched flag then stops
       * propagation for that element.
       */
      private class ValidatingMethodAffectedElementListener extends AbstractAffectedElementListener {

         private boolean _matched = false;

         @Override
         public void performAction( ILValue value, Region region ) {
            _matched = true;
            // The region and its reference target are both validated, matching how lookups check
            // both.
            if( region != null ) {
               validateRegion( region );
               Region refRegion = USimulationStateReading.getReferenceTarget( getPath().getSimulationState(), region );
               if( refRegion != null ) {
                  validateRegion( refRegion );
               }
            }
         }
      };

      /**
       * Fired for each element affected by a matched dangerous call; the matched flag then stops
       * propagation for that element.
       */
      private class DangerousMethodAffectedElementListener extends AbstractAffectedElementListener {

         private boolean _matched = false;

         @Override
         public void performAction( ILValue value, Region region ) {
            _matched = true;
            // The reference target is tried only when the region itself gave no report, so one
            // element gives at most one violation.
            boolean bReported = tryReportViolation( value, region );
            Region refRegion = USimulationStateReading.getReferenceTarget( getPath().getSimulationState(), region );
            if( !bReported && (refRegion != null) ) {
               tryReportViolation( value, refRegion );
            }
         }

         private boolean tryReportViolation( ILValue value, Region region ) {
            // Skips regions inside nested dangerous calls, safe regions and validated regions.
            if( !shouldReport( region ) ) {
               return false;
            }
            TrackedSet trackedSet = getState().getFirstContainsTrackedSet( region );
            if( trackedSet != null ) {
               String sName = getName( trackedSet, region );
               // Falls back to the affected value's own presentation for sets that carry no name.
               if( sName == null ) {
                  sName = UExpressionDumper.getPresentationForExpression( getPath(), value );
               }
               int noOfOmittedElements = ((Integer)trackedSet.getValue( PATH_SIZE )).intValue();
               // A -1 from a global or parameter becomes the current path size minus one. For
               // example, 9 elements gives 8.
               noOfOmittedElements = noOfOmittedElements == -1 ? getPath().getSize() - 1 : noOfOmittedElements;
               violate( sName, noOfOmittedElements );
               return true;
            } else if( isDangerousValue( value ) ) {
               String sName = UExpressionDumper.getPresentationForExpression( getPath(), value );
               violate( sName, getPath().getSize() - 1 );
               return true;
            }
            return false;
         }

         /**
          * Fills the descriptor's first error-message pattern with the variable name. The analysis
          * then carries on along the same path.
          */
         private void violate( String sValueName, int noOfOmittedElements ) {
            violateAndContinueFlow( MessageFormat.format( AbstractSecuritySensitiveDataRuleEnforcer.this.getDescriptor().getErrorMessagePatterns()[0],
               sValueName ), noOfOmittedElements );
         }
      };
   }

}
