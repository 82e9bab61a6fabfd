/*
 * Backward-simulation rule that reports negative values reaching method parameters which the
 * models mark as non-negative. The constructor builds two matchers from the model streams, one for
 * non-negative parameters and one for methods that may return a negative value. The suspicious
 * point matcher runs at a modeled callee's entry: it reports negative constant arguments at once
 * and tracks the regions of non-constant ones. The violation detector then walks backward, turning
 * unknown results of modeled negative-returning calls into -1 and checking tracked regions after
 * each element. The fields _calledMethod and _sViolMessage carry the callee and the prepared
 * message from the matcher and preSimulation into postSimulation.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.FakeRegionsFactory;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Modifications;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.SimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ValueChange;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.Formula;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.PrimitiveCastExpressionFact;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.InequalityOperator;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.NumericConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.UConstant;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.rules.backward.BackwardSuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.backward.BackwardViolationDetector;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.ULanguage;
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
import java.text.MessageFormat;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Base class for rules that handle negative parameters, other negative values etc.
 * It contains logic for finding suspicious points and detecting violations.
 */
public abstract class NegativeParamRuleEnforcer extends BackwardSimulationBasedRuleEnforcer {
   // Matchers
   private final AbstractMethodMatcher<ModelMethodDescriptor> _negativeReturnerMatcher;
   /**
    * Both matchers come from the same model build; this one is consulted by canBeSuspiciousPoint
    * and preInitialization, while the negative-return matcher is consulted only by the detector's
    * preSimulation.
    */
   private final AbstractMethodMatcher<ModelMethodDescriptor> _nonNegativeParamMatcher;
   /**
    * Cleared at the start of every preInitialization and set only when a non-constant lvalue
    * argument gets tracked, so it names the callee used in the messages built in postSimulation.
    */
   private IModelMethod _calledMethod = null;
   /**
    * Cleared at the start of every preSimulation; when set, postSimulation uses it in place of the
    * pattern-1 message for a negative constant.
    */
   private String _sViolMessage = null;

   /**
    * @param params rule parameters
    * @param modelStreams array of models containing information about non-negative parameters.
    */
   protected NegativeParamRuleEnforcer(ParameterizableMap params, InputStream[] modelStreams) {
      super(params);

      // Each interpreter links a model aspect id to a model keyword; passing both to one
      // buildModel call yields both modelers from a single pass over the streams.
      IModelInterpreter nonNegativeInterpreter = new SimpleModelAspectInterpreter(ModelAspectId.NONNEGATIVE_PARAMS,
                                                                                  "non-negative");
      IModelInterpreter negativeReturnInterpreter = new SimpleModelAspectInterpreter(ModelAspectId.NEGATIVE_RETURN,
                                                                                     "neg-return");
      IModelersBuilder<ModelMethodDescriptor> modelersBuilder = UModels.buildModel(modelStreams,
                                                                                   new IModelInterpreter[] { nonNegativeInterpreter,
                                                                                                             negativeReturnInterpreter });
      _nonNegativeParamMatcher = modelersBuilder.getModeler(ModelAspectId.NONNEGATIVE_PARAMS);
      _negativeReturnerMatcher = modelersBuilder.getModeler(ModelAspectId.NEGATIVE_RETURN);
   }

   /** {@inheritDoc} */
   @Override
   protected SuspiciousPointMatcher createSuspiciousPointMatcher( RuleState state ) {
      return new NegativeParamPassMatcher( state );
   }

   /** {@inheritDoc} */
   @Override
   protected ViolationDetector createViolationDetector( RuleState state ) {
      return new NegativeValueDetector( state );
   }

   @Override
   public boolean usesSlices() {
      return true;
   }

   @Override
   public boolean canBeSuspiciousPoint( IPathElement pathElement ) {
      // Only a method entry whose target method matches the non-negative model and has a
      // descriptor can start the analysis; any other element returns false.
      if( pathElement instanceof MethodEntering ) {
         MethodEntering enter = (MethodEntering)pathElement;
         IMethodCall call = enter.getMethodCall();
         IModelMethod calledMethod = call.getBinaryDescriptor().getTargetMethod();
         if( _nonNegativeParamMatcher.match( calledMethod ) ) {
            return _nonNegativeParamMatcher.getAssociatedObject( calledMethod ) != null;
         }
      }
      return false;
   }

   /**
    * Matcher for NegativeParam rule.
    * It contains logic for matching suspicious points and preparing every needed collections.
    */
   @SuppressWarnings("restriction")
   private class NegativeParamPassMatcher extends BackwardSuspiciousPointMatcher {

      /**
       * 
       * @param ruleState rule state
       */
      public NegativeParamPassMatcher( RuleState ruleState ) {
         super( ruleState );
      }

      /**
       * Function called before getting inside IPathElement. Checks if handled IPathElement fulfills every requirement in order to be marked as suspicious point.
       * The proper requirements are:
       * - element is entering within callee
       * - callee can be identified
       * - callee is specified within model file as method, which should get non-negative parameter
       * - specified parameter of called method is affected by analysis
       * - parameter is numeric value
       * - parameter is less than zero
       * 
       * @param iPathElement inspected IPathElement.
       */
      @Override
      public void preInitialization( IPathElement iPathElement ) {
         // Reset first so a callee recorded for an earlier element cannot leak into messages
         // produced for this one.
         _calledMethod = null;
         if( iPathElement instanceof MethodEntering ) {
            MethodEntering enter = (MethodEntering)iPathElement;
            IMethodCall call = enter.getMethodCall();
            IModelMethod calledMethod = call.getBinaryDescriptor().getTargetMethod();
            if( _nonNegativeParamMatcher.match( calledMethod ) ) {
               ISimpleExpression[] params = call.getBinaryDescriptor().getParameters();
               // A null parameter array means there is nothing to check, and the element passes
               // straight to the base matcher.
               if( params != null ) {
                  ModelMethodDescriptor methodDescriptor = _nonNegativeParamMatcher.getAssociatedObject( calledMethod );
                  for( int i = 0; i < params.length; ++i ) {
                     // Parameter descriptors are indexed by argument position, so only the
                     // positions the model marks as affected are inspected.
                     if( methodDescriptor.getParameterDescriptor( i ).isAffected() ) {
                        ISimpleExpression parameter = params[i];
                        // Yields a value both for a numeric literal and for an lvalue whose
                        // simulated value is already a numeric constant; otherwise null.
                        BigInteger constint = getConstantValue( parameter, getSimulationContext() );
                        if( constint != null ) {
                           // Constant
                           if( constint.compareTo( BigInteger.ZERO ) == -1 ) {
                              violate( NegativeParamRuleEnforcer.this, MessageFormat.format( getDescriptor().getErrorMessagePatterns()[1], constint.toString(), calledMethod.getName() ));
                           }
                        } else if( parameter instanceof ILValue ) {
                           // No constant
                           RuleState ruleState = getState();
                           SimulationState simulationState = ruleState.getSimulationState();
                           // The parameter's region is paired with a fake uninitialized region of
                           // primitive boolean type given the same value, so the value stays
                           // reachable through the fake region when preFormulaFactFound later
                           // swaps the real regions across a cast.
                           Region r = USimulationState.getRegionNoListening( getSimulationContext(), (ILValue)parameter );
                           Region aliasFake = FakeRegionsFactory.createUninitialized( ruleState.getLanguageDialect().getPrimitiveBoolean() );
                           Value value = USimulationState.getRegionValue(ruleState.getSimulationContext(), r );
                           simulationState.setValue( aliasFake, value );
                           // Both regions go into the default tracked set so postSimulation
                           // examines them on every element of the backward walk.
                           ruleState.getDefaultTrackedSet().add( r );
                           ruleState.getDefaultTrackedSet().add( aliasFake );
                           // With several affected non-constant arguments, each sets the same
                           // callee, so the message names it either way.
                           _calledMethod = calledMethod;
                        }
                     }
                  }
               }
            }
         }
         // The base matcher runs after this rule has added its regions to the tracked set.
         super.preInitialization(iPathElement);
      }

   }

   /**
    *
    * Backward analysis that detects violations in code.
    */
   @SuppressWarnings("restriction")
   private class NegativeValueDetector extends BackwardViolationDetector {

      /**
       * @param ruleState rule state
       */
      protected NegativeValueDetector( RuleState ruleState ) {
         super (ruleState );
      }

      /** {@inheritDoc} */
      @Override
      public boolean shouldApplyNewCastFacts() {
         // Returning true makes cast facts reach preFormulaFactFound, which moves tracking from a
         // cast result to its operand.
         return true;
      }
      
      /** {@inheritDoc}
       * In case of casts it removes old regions from tracked set and adds new ones.
       */
      @Override
      public void preFormulaFactFound(Region r, Formula f) {
         // Only primitive cast facts on a region that is already tracked are handled; all other
         // facts pass through unchanged.
         if(f instanceof PrimitiveCastExpressionFact) {
            BackwardRuleState backState = (BackwardRuleState) getState();
            PathSimulationState simsState = backState.getSimulationState();
            TrackedSet trackedSet = backState.getDefaultTrackedSet();
            if(trackedSet.contains(r)) {
               PrimitiveCastExpressionFact cast = (PrimitiveCastExpressionFact) f;
               Value castedValue = cast.getOperand();
               Value definedValue = USimulationState.getRegionValue( backState.getSimulationContext(), r );
               // Example: for x = (int) y with x tracked, the real regions holding x's value are
               // untracked, the fake region is rebound to y's value, and every region holding y's
               // value becomes tracked.
               Collection<Region> affectedRegions = simsState.getReferringRegions(definedValue);
               Collection<Region> newlyAffectedRegions = simsState.getReferringRegions(castedValue);
               Set<Region> regionsToRemove = new HashSet <Region>();
               Region fakeRegion = null;
               // If several fake regions refer to the defined value, only the last one seen is
               // rebound.
               for (Region region : affectedRegions) {
                  if(FakeRegionsFactory.isFake(region)) {
                     fakeRegion = region;
                  }
                  else {
                     regionsToRemove.add(region);    
                  }
               }
               if(fakeRegion != null) {
                  simsState.setValue(fakeRegion, castedValue);
               }
               trackedSet.removeAll(regionsToRemove);
               trackedSet.addAll(newlyAffectedRegions);
            }
         }
      }
      
      /**
       * Function called before getting inside IPathElement. Checks if handled IPathElement fulfills every requirement in order to be marked as suspicious point.
       * Function checks if violation occurred during passing through assignment of suspicious value.
       * The proper requirements are:
       * -element is exit from methodcall element
       * -methods calls can be identified
       * -method called within element is the one which returns possible negative value
       * -identified method cannot return negative value
       * -identified method specified negative parameters
       * 
       * @param iPathElement inspected IPathElement.
       * @return always true
       */
      @Override
      public boolean preSimulation( IPathElement iPathElement ) {
         // Cleared per element so a message prepared at one method exit is not reused at a later
         // one.
         _sViolMessage = null;
         if(iPathElement instanceof MethodExit ) {
            MethodExit exit = (MethodExit)iPathElement;
            IMethodCall call = exit.getMethodCall();
            IModelMethod sourceMethod = call.getBinaryDescriptor().getTargetMethod();
            ILValue definedVariable = call.getBinaryDescriptor().getDefinedVariable();
            // A call whose result is not stored in a variable gives no region to constrain, so it
            // is skipped.
            if(definedVariable == null) {
               return true;
            }
            if( _negativeReturnerMatcher.match( sourceMethod ) ) {
               BackwardRuleState state = (BackwardRuleState) getState();
               PathSimulationState simsState = state.getSimulationState();
               ModelMethodDescriptor methodDescriptor = _negativeReturnerMatcher.getAssociatedObject( sourceMethod );
               // Calls with no descriptor, or whose return value the model does not mark as
               // affected, are treated as unable to return a negative value.
               if( methodDescriptor == null || !methodDescriptor.getReturnedValueDescriptor().isAffected() )
                  return true;
               ISimulationContext simulationContext = getSimulationContext();
               Region r = USimulationState.getRegionNoListening( simulationContext, definedVariable );
               Value value = simsState.getValue(r);
               // Only a still-unknown result can be replaced by -1; a result that is already known
               // is only logged.
               if( value instanceof UnknownValue ) {
                  IModelGeneralType returnedType = ULanguage.getInt( call.getCfg().getMethod().getLanguageDialect() );
                  NumericConstant minusOne = UConstant.getMinusOne( returnedType );
                  //test inequalities
                  InequalityOperator comparision = state.getSimulationState().getInequalitiesGraph().compare( value, minusOne );
                  // if comparison gives us some strict information not to pass through, (i.e < or > for signed integer type) that means there is no possibility of getting negative value instead of zero
                  if(comparision != InequalityOperator.LESS_THAN && comparision != InequalityOperator.GREATER_THAN ) {
                     // When the inequality graph can tell the value apart from -1 strictly, it
                     // cannot be -1; otherwise the unknown value is replaced by the constant -1,
                     // so tracked regions holding it read as negative in postSimulation.
                     Modifications.apply( getSimulationContext(), new ValueChange((UnknownValue)value, UConstant.getMinusOne(returnedType)));
                     // _calledMethod is set by the suspicious point matcher only when it found a
                     // non-constant tracked parameter; without one there is no message to prepare.
                     if( _calledMethod != null ) {
                        // Pattern 2 names the method whose result may be negative and the callee
                        // that receives it.
                        _sViolMessage = MessageFormat.format( getDescriptor().getErrorMessagePatterns()[2], sourceMethod.getName(), _calledMethod.getName());
                     }
                  }
                  
               }
               else {
                  Logger.INSTANCE.warn("Current value is: " + value);
               }
            }
         }
         return true;
      }

      /**
       * Checks if there are any negative values within tracked set.
       */
      @Override
      public void postSimulation( IPathElement iPathElement ) {
         // Runs after each element: reports tracked regions now known to be negative and drops
         // those proven non-negative, collecting removals and applying them after the loop.
         RuleState ruleState = getState();
         PathSimulationState simsState = ruleState.getSimulationState();
         TrackedSet trackedSet = ruleState.getDefaultTrackedSet();
         Set<Region> toRemove = new HashSet <Region>();
         for( Region r : trackedSet.getSnapshotSet() ) {
            Value value = simsState.getValue(r);
            // A region without a value is neither reported nor dropped, so it stays tracked for
            // later elements.
            if( value == null )
               continue;
            BigInteger constint = getConstantValue( value, getSimulationContext() );
               if( constint != null ) {
                  // A negative constant is reported, preferring the message prepared at a
                  // negative-returning call over pattern 1; a zero or positive constant proves the
                  // region safe and it is dropped.
                  if( constint.compareTo( BigInteger.ZERO ) == -1 ) {
                     String sMessage;
                     if (_sViolMessage != null) {
                        sMessage = _sViolMessage;
                     }
                     else {
                        sMessage = MessageFormat.format(
                           getDescriptor().getErrorMessagePatterns()[1],
                           constint.toString(), _calledMethod.getName() );
                     }
                     violate( NegativeParamRuleEnforcer.this, sMessage);
                  }
                  else {
                     toRemove.add( r );
                  }
               }
               else { //not a constant
                  // For non-constant values the int type comes from the dialect of the method
                  // holding the path's first element, and the value is compared with that type's
                  // zero.
                  IControlFlowElement cfe = ruleState.getPath().getFirstPathElement().getCfgElement();
                  IModelGeneralType typed = ULanguage.getInt(cfe.getCfg().getMethod().getLanguageDialect());
                  NumericConstant zero = UConstant.getZero( typed );
                  InequalityOperator comparision = ruleState.getSimulationState().getInequalitiesGraph().compare( value, zero );
                  // A value below zero is reported with pattern 0, which names only the callee.
                  if(comparision == InequalityOperator.LESS_THAN) {
                     violate( NegativeParamRuleEnforcer.this, MessageFormat.format( getDescriptor().getErrorMessagePatterns()[0], _calledMethod.getName() ) );
                  }
                  else {
                     // A value proven greater than or greater-or-equal to zero is dropped; any
                     // other comparison result keeps it tracked.
                     if(comparision == InequalityOperator.GREATER_THAN || comparision == InequalityOperator.GREATER_THAN_OR_EQUAL) {
                        toRemove.add( r );
                     }
                  }
               }
         }
         // The ruled-out regions are removed only after the whole snapshot has been checked.
         trackedSet.removeAll( toRemove );
      }
   }
   
   /**
    * Returns the number of a numeric literal, or of an lvalue whose simulated value is a numeric
    * constant, read as a BigInteger; any other expression gives null, which callers treat as
    * non-constant.
    */
   private static BigInteger getConstantValue(ISimpleExpression parameter, ISimulationContext simulationContext) {
      if( parameter instanceof NumericConstant ) {
         return (BigInteger) ((NumericConstant) parameter).getNumber();
      }
      else if( parameter instanceof ILValue ) {
         Value value = USimulationState.getValue( simulationContext, parameter );
         if( value instanceof NumericConstant ) {
            return (BigInteger) ((NumericConstant) value).getNumber();
         }
      }
      return null;
   }
}
