/*
 * Finds deallocations whose argument does not point to heap memory, walking each path backward
 * from the deallocation site. At that site the suspicious point matcher asks the deallocation
 * matcher for the freed values: non-zero constants and regions that are or point to globals or
 * locals are reported at once, and other regions are tracked. While the walk goes back,
 * NonHeapVariableDeallocationDetector watches assignments, region copies, formula facts and
 * uninitialized assignments of the tracked value, and reports where it came from.
 * InvalidMemoryDeallocationRuleState carries the shared flags and marks array element accesses.
 * Subclasses supply every cause message.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Environment;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpression;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.BinaryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.Formula;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.UnaryExpressionFact;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.IValueProvider;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.NumericConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.StringConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.UOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.BinaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.backward.BackwardSuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.leaks.MemoryDeallocationMatcher;
import com.ellelia.xtest.flowanalysis.rules.leaks.ResourceParameters;
import com.ellelia.xtest.flowanalysis.rules.matchers.IExpressionValueVisitor;
import com.ellelia.xtest.flowanalysis.rules.matchers.IRegionMatcher;
import com.ellelia.xtest.flowanalysis.rules.presentation.TrackedAndImportantValuesProvider;
import com.ellelia.xtest.flowanalysis.rules.presentation.TwoPassesPresentationProvider;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.MultiAspectModelDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.ResourceMethodDescriptor;

/**
 * Base backward rule enforcer that tracks deallocated values and reports those that do not
 * point to memory allocated on heap.
 */
public abstract class InvalidMemoryDeallocationRuleEnforcer extends ValueRestrictionRuleEnforcer {

   /**
    * Marker key put into a tracked set through addEmptyValue; a set holding it flags its regions
    * as pointers defined as array plus offset, which the global-variable and constant-assignment
    * checks then skip.
    */
   private static final String _isArrayElementAccess = "isArrayElementAccess";
   /**
    * Finds deallocation calls and their freed values; it is built over IRegionMatcher.TRUE_MATCHER
    * and is used only by the suspicious point matcher.
    */
   private final MemoryDeallocationMatcher _deallocationMatcher;

   /**
    * @param parameters Rule parameters
    * @param ruleParameters Resource parameters used to match deallocations
    */
   public InvalidMemoryDeallocationRuleEnforcer( ParameterizableMap parameters, ResourceParameters ruleParameters ) {
      super( parameters );
      _deallocationMatcher = new MemoryDeallocationMatcher( ruleParameters,
                                                            IRegionMatcher.TRUE_MATCHER );
   }

   // Cause messages for the different kinds of invalid deallocation.
   protected abstract String getOriginMessageForConstant();

   protected abstract String getOriginMessageForPointerToStringConstant();

   protected abstract String getOriginMessageForPointerToConstant();

   protected abstract String getOriginMessageForPointerToLocalVar();

   protected abstract String getOriginMessageForPointerToGlobalVar();

   protected abstract String getOriginMessageShiftedPointer();

   /**
    * Returning null turns off the uninitialized-pointer report in regionAssignment, which only
    * reports when a subclass supplies a non-null message.
    */
   protected String getOriginMessageForUninitializedPointer() {
      return null;
   }

   @Override
   protected RuleState createRuleState( FlowPath startingPath, ITrackedSetFactory trackedSetFactory ) {
      return new InvalidMemoryDeallocationRuleState( startingPath, trackedSetFactory );
   }

   @Override
   protected IPresentationProvider createPresentationProvider( IViolation violation ) {
      return new TwoPassesPresentationProvider( new TrackedAndImportantValuesProvider<>( violation, this ) );
   }

   @Override
   public boolean canBeSuspiciousPointImpl( IPathElement element ) {
      // Any element may be a suspicious point; the real filtering happens when the deallocation
      // matcher looks up a descriptor in preInitialization.
      return true;
   }

   // Suspicious point matcher searches for deallocations and tracks the deallocated values.
   @Override
   protected SuspiciousPointMatcher createSuspiciousPointMatcher( RuleState state ) {
      return new BackwardSuspiciousPointMatcher( state ) {

         @Override
         public void preInitialization( IPathElement element ) {
            final InvalidMemoryDeallocationRuleState ruleState = (InvalidMemoryDeallocationRuleState)getState();
            RuleListener listener = this;
            // The deallocation's model descriptor decides whether freeing non-heap memory is
            // allowed; with no descriptor or no close-resource aspect the flag keeps its earlier
            // value, false by default.
            MultiAspectModelDescriptor mad = _deallocationMatcher.getDeallocationDescriptor( element,
                                                                                             ruleState.getSimulationState() );
            if( mad != null ) {
               ResourceMethodDescriptor rmd = (ResourceMethodDescriptor)mad.getDescriptor( ModelAspectId.CLOSE_RESOURCE_MODEL );
               if( rmd != null ) {
                  ruleState._notInHeapAllocationAllowed = rmd.notInHeapAllocationAllowed();
               }
            }
            // Each freed value is checked right away: constants can only be reported here, while
            // regions are either reported or tracked for the backward walk.
            _deallocationMatcher.visitDeallocatedValues( new IExpressionValueVisitor() {

               final NotInHeapValueDetector _detector = new NotInHeapValueDetector( ruleState );

               @Override
               public void visit( Constant constant ) {
                  // Primitive constants are not pointers, so freeing them is not judged by this
                  // rule.
                  if( constant.getType().isPrimitive() ) {
                     return;
                  }
                  // leadsToViolation(Constant) already sets the constant message for a non-zero
                  // value; a zero constant, such as freeing a null pointer, passes.
                  if( _detector.leadsToViolation( constant ) ) {
                     getState().setCauseMessage( getOriginMessageForConstant() );
                     _detector.violate( ruleState, listener );
                  }
               }

               @Override
               public void visit( Region region ) {
                  // Primitive scalar regions hold no address and are ignored, as primitive
                  // constants are.
                  if( region instanceof ScalarRegion
                      && ((ScalarRegion)region).getType().isPrimitive() ) {
                     return;
                  }
                  // A region that can be judged now is reported; otherwise it is tracked so that
                  // later steps of the walk can find the assignment that gave it its value.
                  if( _detector.leadsToViolation( region, null ) ) {
                     _detector.violate( ruleState, listener );
                  }
                  else {
                     addTracked( region );
                  }
               }
            }, element, ruleState );
            super.preInitialization( element );
         }
      };
   }

   // Violation detector checks assignments, region copies and arithmetic on the tracked value.
   @Override
   protected ViolationDetector createViolationDetector( RuleState state ) {
      return new NonHeapVariableDeallocationDetector( state );
   }

   // Detects values that do not point to memory allocated on heap.
   private class NotInHeapValueDetector extends RestrictedValueDetector {

      /**
       * Shared rule state, where the detector reads the permission flag and writes the cause
       * message.
       */
      protected final InvalidMemoryDeallocationRuleState _state;

      NotInHeapValueDetector( RuleState state ) {
         _state = (InvalidMemoryDeallocationRuleState)state;
      }

      @Override
      public boolean leadsToViolation( Region region, Value value ) {
         PathSimulationState simulationState = _state.getSimulationState();
         Environment environment = simulationState.getEnvironment();
         // A global scalar that is not an array element access and is of array, simple or
         // primitive type means the global itself is freed; when allowed, the method returns false
         // without looking at its reference target or the base check.
         if( environment.globals().hasSimpleLValues( region )
             && region instanceof ScalarRegion && !_state.isArrayElementAccess( region ) ) {
            IModelGeneralType type = ((ScalarRegion)region).getType();
            if( type.isArray() || type.isSimple() || type.isPrimitive() ) {
               if( !_state._notInHeapAllocationAllowed ) {
                  _state.setCauseMessage( getOriginMessageForPointerToGlobalVar() );
                  return true;
               }
               return false;
            }
         }
         // Otherwise the region is followed to what it references; isNotInHeap runs only when a
         // target exists and non-heap freeing is not allowed, because its call sets the cause
         // message.
         Region target = USimulationStateReading.getReferenceTarget( simulationState, region );
         return (null != target && !_state._notInHeapAllocationAllowed && isNotInHeap( target )) ||
                super.leadsToViolation( region, value );
      }

      @Override
      final protected boolean leadsToViolation( Constant value ) {
         // Zero stands for a null pointer and is accepted; any other constant is reported as
         // freeing a constant.
         if( !UConstant.isZero( value ) ) {
            _state.setCauseMessage( getOriginMessageForConstant() );
            return true;
         }
         return false;
      }

      @Override
      protected ITyped getCausedValue( IPathElement element ) {
         // The value blamed for a violation is the expression passed to the deallocation.
         return MemoryDeallocationMatcher.getDeallocatedExpression( element );
      }

      private boolean isNotInHeap( Region region ) {
         Environment environment = _state.getSimulationState().getEnvironment();
         // Globals are checked before the current call stack frame's variables, so a region found
         // in both gets the global message.
         if( environment.globals().hasSimpleLValues( region ) ) {
            _state.setCauseMessage( getOriginMessageForPointerToGlobalVar() );
            return true;
         }
         else if( environment.peekCallStackVariables().hasSimpleLValues( region ) ) {
            _state.setCauseMessage( getOriginMessageForPointerToLocalVar() );
            return true;
         }
         return false;
      }
   }

   /**
    * True only for a PLUS whose operands include an array-typed value, as in p = arr + 2; other
    * operators or operands without an array type give false.
    */
   private boolean isThisArrayElementDefinition( IExpression expression ) {
      if( expression instanceof BinaryOperatorExpression ) {
         BinaryOperatorExpression binaryExpresion = (BinaryOperatorExpression)expression;
         if( BinaryOperator.PLUS.equals( binaryExpresion.getBinaryOperator() ) ) {
            for( ISimpleExpression subExpression : binaryExpresion.getValues() ) {
               if( subExpression instanceof ITyped
                   && ((ITyped)subExpression).getType().isArray() ) {
                  return true;
               }
            }
         }
      }
      return false;
   }

   private final class NonHeapVariableDeallocationDetector extends ValueKnownDetector {

      /**
       * Set by preFormulaFactFound and cleared in formulaFactFound, so region value notices raised
       * while a formula is processed are held back and replayed once for its left-hand side; the
       * two calls must come in that order.
       */
      private boolean _bSkipRegionValueKnown = false;

      NonHeapVariableDeallocationDetector( RuleState ruleState ) {
         super( ruleState );
      }

      @Override
      public void preInitialization( IPathElement element ) {
         final InvalidMemoryDeallocationRuleState ruleState = (InvalidMemoryDeallocationRuleState)getState();
         // Only simple assignments can reveal where the tracked pointer got its value.
         if( !(element instanceof ISimpleAssignment) ) {
            return;
         }
         ISimpleAssignment definition = (ISimpleAssignment)element;
         // For p = arr + k with the array as first operand, p's region goes into the first empty
         // tracked set with the marker key, and no constant check follows; with k + arr the first
         // operand is not an array and the code falls through.
         if( isThisArrayElementDefinition( definition.getDefiningExpression() ) ) {

            ILValue v = definition.getDefinedVariable();
            ISimpleExpression exp = definition.getDefiningValues()[ 0 ];

            if( exp instanceof ILValue ) {
               ILValue ilvExp = (ILValue)exp;
               if( ilvExp.getType().isArray() ) {
                  Region region = USimulationStateReading.getRegion( ruleState.getSimulationState(), v );
                  if( region != null ) {
                     TrackedSet trackedSet = ruleState.getFirstEmptyTrackedSet();
                     trackedSet.add( region );
                     trackedSet.addEmptyValue( _isArrayElementAccess );
                  }
                  return;
               }
            }
         }
         // Assignments to regions marked as array element accesses are not checked.
         ILValue definedVariable = definition.getDefinedVariables()[ 0 ];
         Region definedVariableRegion = USimulationStateReading.getRegion( ruleState.getSimulationState(), definedVariable );
         if( ruleState.isArrayElementAccess( definedVariableRegion ) ) {
            return;
         }
         ISimpleAssignment assignment = (ISimpleAssignment)element;
         // isRhsConstant also sets the cause message for each right-hand side it accepts, so the
         // message is ready when violate runs below.
         if( !isRhsConstant( assignment.getDefiningExpression() ) ) {
            return;
         }
         PathSimulationState simulationState = ruleState.getSimulationState();
         Region definedRegion = USimulationStateReading.getRegion( simulationState,
                                                                   assignment.getDefinedVariable() );
         Value trackedValue = getTrackedValue();
         // The assignment is blamed only when the defined region's current simulated value equals
         // the tracked value, meaning this line gave the freed pointer its value.
         if( definedRegion != null &&
             trackedValue != null &&
             trackedValue.equals( simulationState.getValue( definedRegion ) ) ) {
            new NotInHeapValueDetector( ruleState ).violate( ruleState, this );
         }
      }

      @Override
      public void regionCopy( Region source, Region target ) {
         // The base copy runs first; then each tracked set holding the source region checks it,
         // and each failing set calls violate.
         super.regionCopy( source, target );
         BackwardRuleState state = (BackwardRuleState)getState();
         for( TrackedSet trackedSet : state.getTrackedSetsArrayList() ) {
            if( trackedSet.contains( source ) ) {
               RestrictedValueDetector detector = new NotInHeapValueDetector( state );
               if( detector.leadsToViolation( source, null ) ) {
                  detector.violate( state, this );
               }
            }
         }
      }

      @Override
      public void regionValueKnown( Region region, Value value ) {
         // Held back between preFormulaFactFound and formulaFactFound; see _bSkipRegionValueKnown.
         if( !_bSkipRegionValueKnown ) {
            super.regionValueKnown( region, value );
         }
      }

      @Override
      public void preFormulaFactFound( Region targetRegion, Formula formula ) {
         _bSkipRegionValueKnown = true;
      }

      @Override
      public void formulaFactFound( Region lhsRegion, Formula formula ) {
         super.formulaFactFound( lhsRegion, formula );
         Value lhs = formula.getLeftHandSide();
         // Only formulas defining the tracked value matter, for example q = p + 4 when q is freed.
         if( lhs.equals( getTrackedValue() ) ) {
            checkArithmeticOperation( formula );
         }
         _bSkipRegionValueKnown = false;
         // Replays the notice held back during formula processing, now with the flag cleared.
         regionValueKnown( lhsRegion, lhs );
      }

      private void checkArithmeticOperation( Formula formula ) {
         InvalidMemoryDeallocationRuleState state = (InvalidMemoryDeallocationRuleState)getState();
         AbstractSimulationState simulationState = state.getSimulationState();
         UnknownValue unknownValueOperand;
         // For a binary fact the first unknown value is taken as the pointer operand, and a
         // formula whose numeric constant is not true returns without recording anything.
         if( formula instanceof BinaryExpressionFact ) {
            unknownValueOperand = BinaryExpression.getFirstUnknownValue( ((BinaryExpressionFact)formula).getExpression() );
            NumericConstant numericConstant = BinaryExpression.getFirstNumericConstant( ((BinaryExpressionFact)formula).getExpression() );
            if( numericConstant != null && !numericConstant.isTrue() ) {
               return;
            }
         }
         else if( formula instanceof UnaryExpressionFact ) {
            // A logical NOT is not pointer arithmetic; other unary facts use their operand as the
            // pointer.
            if( UOperator.isAnyOf( formula.getOperator(), UOperator.NOT ) ) {
               return;
            }
            unknownValueOperand = ((UnaryExpressionFact)formula).getOperand();
         }
         else {
            // Formulas of any other kind are ignored.
            return;
         }
         // Only one shift is followed: a second arithmetic step on the tracked value stops
         // building the path.
         if( state.isArithmeticOperationDetected() ) {
            // a further arithmetic operation on the tracked value ends path building
            getViolationCheckResult().setPathBuildingInstruction( PathBuildingInstruction.FINISH );
            return;
         }

         // The tracked region now holds the operand, the pointer before the shift, and every
         // tracked set is refilled with the regions referring to it, so for q = p + 4 the walk
         // follows p; the flag set below makes later checks report a shifted pointer.
         simulationState.setValue( state.getTrackedRegion(), unknownValueOperand );
         for( TrackedSet ts : state.getTrackedSetsArrayList() ) {
            ts.clear( false );
            ts.addAll( simulationState.getReferringRegions( unknownValueOperand ) );
         }
         state.setArithmeticOperationDetected();
      }

      /**
       * Returns true for right-hand sides that give a pointer to non-heap memory, each time
       * setting its cause message; any other expression returns false and leaves the message
       * unchanged.
       */
      private boolean isRhsConstant( IExpression rhsExpression ) {
         if( rhsExpression instanceof IValueProvider ) {
            // v = a;
            getState().setCauseMessage( getOriginMessageForPointerToLocalVar() );
            return true;
         }
         else if( rhsExpression instanceof ArrayInitExpression ) {
            // x = {...} without deallocation
            ArrayInitExpression expr = (ArrayInitExpression)rhsExpression;
            // An array initializer that needs deallocation counts as heap memory and is accepted.
            if( !expr.isDeallocationRequired() ) {
               getState().setCauseMessage( getOriginMessageForPointerToLocalVar() );
               return true;
            }
         }
         else if( rhsExpression instanceof UnaryOperatorExpression
                  && ((UnaryOperatorExpression)rhsExpression).getOperator().equals( UnaryOperator.ADDRESS ) ) {
            // v = &a
            ISimpleExpression operand = ((UnaryOperatorExpression)rhsExpression).getValues()[ 0 ];
            // String constants are checked before other constants so that they get their own
            // message.
            if( operand instanceof StringConstant ) {
               // v = " ... "
               getState().setCauseMessage( getOriginMessageForPointerToStringConstant() );
               return true;
            }
            else if( operand instanceof Constant ) {
               // v = &(constant)
               getState().setCauseMessage( getOriginMessageForPointerToConstant() );
               return true;
            }
         }
         return false;
      }

      @Override
      protected RestrictedValueDetector getRestrictedValueDetector() {
         // Once a shift was followed, any region check reports the shifted pointer before the
         // checks inherited from NotInHeapValueDetector run.
         return new NotInHeapValueDetector( getState() ) {

            @Override
            public boolean leadsToViolation( Region region, Value value ) {
               if( _state.isArithmeticOperationDetected() ) {
                  _state.setCauseMessage( getOriginMessageShiftedPointer() );
                  return true;
               }
               return super.leadsToViolation( region, value );
            }
         };
      }

      @Override
      public void regionAssignment( Region region, Value value, RegionAssignmentInfo info ) {
         // A null value assigned to a region of the default tracked set means the freed pointer
         // was never initialized; it is reported only when a subclass gives a message.
         if( null == value ) {
            BackwardRuleState state = (BackwardRuleState)getState();
            if( state.getDefaultTrackedSet().contains( region ) ) {
               String message = getOriginMessageForUninitializedPointer();
               if( message != null ) {
                  state.setCauseMessage( message );
                  new NotInHeapValueDetector( state ).violate( state, this );
               }
            }
         }
      }
   }

   private final class InvalidMemoryDeallocationRuleState extends BackwardRuleState {

      /**
       * Copied from the deallocation descriptor in preInitialization; while true, pointers to
       * globals and locals are not reported.
       */
      private boolean _notInHeapAllocationAllowed = false;
      /**
       * Set once by checkArithmeticOperation and never reset, so a second shift ends the path and
       * later checks report a shifted pointer.
       */
      private boolean _bArithmeticOperationDetected = false;

      public InvalidMemoryDeallocationRuleState( FlowPath path,
                                                 ITrackedSetFactory trackedSetFactory ) {
         super( path, trackedSetFactory );
      }

      public void setArithmeticOperationDetected() {
         _bArithmeticOperationDetected = true;
      }

      /**
       * True when some tracked set both contains the region and holds the array element access
       * marker.
       */
      private boolean isArrayElementAccess( Region region ) {
         for( TrackedSet ts : getTrackedSetsArrayList() ) {
            if( ts.contains( region ) && ts.containsKey( _isArrayElementAccess ) ) {
               return true;
            }
         }
         return false;
      }

      public boolean isArithmeticOperationDetected() {
         return _bArithmeticOperationDetected;
      }
   }
}
