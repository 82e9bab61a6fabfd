/*
 * Tracks tainted data across method calls during a forward or backward path simulation. Parameter
 * processing pairs two fragments: a validation fragment, which removes the regions touched by a
 * recognised validation call from the tracked set, and a propagation fragment. The propagation
 * fragment finds the regions of a call's parameters, target object and returned value, records
 * which of them are tracked in a method descriptor, and asks a direction-specific provider which
 * regions the taint reaches. The provider uses the rule's propagation model for the called method
 * when one exists, and otherwise a type-based default. The resulting source and target regions are
 * handed to the supplied AbstractPropagation.
 */
package com.ellelia.xtest.flowanalysis.rules.security;

import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;
import com.ellelia.xtest.common.matchers.StartsWithMatcher;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.utils.UTypes;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.matchers.AffectedValuesTraverser;
import com.ellelia.xtest.flowanalysis.rules.matchers.AffectedValuesWithSubregionsTraverser;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.util.UTracked;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.matchers.ITypeMatcher;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;
import com.ellelia.xtest.language.api.models.IMethodDescriptor.LValueDescriptor;
import com.ellelia.xtest.language.api.models.MethodDescriptor;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.PropagationDescriptor;
import com.ellelia.xtest.language.api.models.PropagationDescriptor.OneDirectionPropagationDescriptor;
import com.ellelia.xtest.language.api.models.UMethodDescriptor;
import com.ellelia.xtest.language.api.models.UModels;
import com.ellelia.xtest.language.api.models.security.TaintedDataMethodDescriptor;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Rule fragments for tainted-data rules that act on the parameters of method calls; no fragment is
 * created for returned values.
 */
public class TaintedDataPropagationFragments extends TaintedDataFragments {
  /**
   * Yields a validation descriptor for a call; a non-null result means the call validates the
   * regions that descriptor names.
   */
  private final IMethodCallMatcher _validationMethodsMatcher;
  /**
   * Yields a TaintedDataMethodDescriptor for calls that produce tainted data; the propagation
   * fragment uses its message to skip such calls.
   */
  private final IMethodCallMatcher _taintingMethodsMatcher;
  /**
   * Not final, because setPropagationGuide may replace it after construction; it decides which
   * call elements the propagation fragment skips.
   */
  private MethodPropagationGuide _propagationGuide;
  /**
   * Looks up propagation models of aspect PROPAGATION through a matcher built from the prefix
   * ruleId + "#PROPAGATION", so each rule uses its own models.
   */
  private final AbstractMethodMatcher<PropagationDescriptor> _propagationMatcher;

  protected TaintedDataPropagationFragments(
    ITypeMatcher taintedTypesMatcher,
    IMethodCallMatcher validationMethodsMatcher,
    IMethodCallMatcher taintingMethodsMatcher,
    String ruleId)
  {
    // Uses a DefaultMethodPropagationGuide when the caller does not supply a guide.
    this(taintedTypesMatcher,
      validationMethodsMatcher,
      taintingMethodsMatcher,
      new DefaultMethodPropagationGuide(),
      ruleId);
  }

  public TaintedDataPropagationFragments(
    ITypeMatcher taintedTypesMatcher,
    IMethodCallMatcher validationMethodsMatcher,
    IMethodCallMatcher taintingMethodsMatcher,
    MethodPropagationGuide propagationGuide,
    String ruleId)
  {
    _validationMethodsMatcher = validationMethodsMatcher;
    _taintingMethodsMatcher = taintingMethodsMatcher;
    _propagationGuide = propagationGuide;
    _propagationMatcher =
      UModels.getModeler(ModelAspectId.PROPAGATION, (ISimpleMatcher)new StartsWithMatcher(ruleId + "#PROPAGATION"));
  }

  @Override
  final protected ITaintedDataRuleFragment createReturnProcessingFragments() {
    // Final and null, so subclasses cannot attach processing to returned values.
    return null;
  }

  @Override
  protected ITaintedDataRuleFragment createParametersProcessingFragments() {
    // The validation fragment is placed before the propagation fragment.
    return new CompositeTaintedDataRuleFragment( new ValidationMethodFragment(), new PropagationFragment() );
  }

  public void setPropagationGuide( MethodPropagationGuide propagationGuide ) {
    _propagationGuide = propagationGuide;
  }

  /**
   * Returns the pair that the propagation fragment computes, for callers outside the simulation.
   * Note the flag is inverted: backwardSimulation == false selects the forward provider. In
   * forward mode the pair is (propagation result, tainted input); in backward mode the order is
   * swapped.
   */
  public Pair<IMethodDescriptor, IMethodDescriptor> getPropagationDescriptors(
    IMethodCall methodCall, 
    IMethodDescriptor taintedParameters, 
    boolean backwardSimulation)
  {
    IModelMethod method = methodCall.getTargetMethod();
    PropagationDescriptor d = _propagationMatcher.getAssociatedObject( method );
    PropagationDescriptorProvider provider = getPropagationDescriptorProvider( !backwardSimulation );
    return provider.getMethodDescriptors( methodCall, taintedParameters, d );
  }

  /**
   * simulationDirection == true selects the forward provider and false the backward one, matching
   * getPropagationDescriptorProvider.
   */
  public static IMethodDescriptor getNonModeledMethodDescriptor(
    IModelGeneralType declaringType,
    IModelGeneralType[] parametersTypes,
    IMethodDescriptor taintedParameters,
    boolean simulationDirection,
    boolean isConstructor )
  {
    return getPropagationDescriptorProvider( simulationDirection )
      .getNonModeledMethodDescriptor( declaringType, parametersTypes, taintedParameters, isConstructor );
  }

  MethodPropagationGuide getPropagationGuide() {
    return _propagationGuide;
  }

  protected class PropagationFragment implements ITaintedDataRuleFragment {
    public PropagationFragment() {}

    @Override
    public boolean process(
      MethodCallPathElement methodCallElement,
      RuleState ruleState,
      TrackedSet trackedSet,
      AbstractPropagation propagation )
    {
      PathSimulationState simulationState = ruleState.getSimulationState();
      IMethodCall methodCall = methodCallElement.getMethodCall();

      // A non-null descriptor means the call is itself a known tainting method.
      TaintedDataMethodDescriptor descriptor =
        (TaintedDataMethodDescriptor)_taintingMethodsMatcher.getAssociatedObject( methodCall, methodCallElement.getTargetMethod(), simulationState );
      String causeMessage = ruleState.getCauseMessage();
      boolean bLegacyMessage = FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled( ruleState.getEnforcer().getDescriptor().getRuleDescription().getRuleId() );
      // Example: if the cause message is "A" and the tainting method's message is also "A", or
      // there is no cause message, the call is skipped below; if its message is "B", it is
      // propagated like any other call.
      boolean taintingMethodOfSameType = 
        (descriptor != null)
        && (causeMessage == null || causeMessage.equals( descriptor.getMessage( bLegacyMessage ) ));

      if( _propagationGuide.shouldBeSkipped( methodCallElement, ruleState ) || taintingMethodOfSameType ) {
        return true;
      }

      // The top frame of the simulated call stack; it tells whether simulation currently stands
      // inside the called method.
      IMethodVariables variables = simulationState.getEnvironment().peekCallStackVariables();
      // The current frame is the called method when it is the call's target or the target chosen
      // for this path element.
      boolean insideMethod = variables.getMethod().equals( methodCall.getTargetMethod() )
        || variables.getMethod().equals( methodCallElement.getTargetMethod() );

      ISimulationContext context = ruleState.getSimulationContext();
      Region returnedValueRegion = null;
      Region targetObjectRegion = null;
      Region[] parametersRegions = null;
      // Parameter entries stay null for arguments that are not l-values, such as constants; the
      // helpers below treat a null region as not tracked.
      if( insideMethod ) {
        // the method call is processed inside of the called method,
        // so the regions are taken from its call stack variables
        returnedValueRegion = variables.getReturnedRegion();
        parametersRegions = variables.getActualParameterRegions();
        targetObjectRegion = variables.getTargetObjectRegion();
      }
      else {
        // the method call is outside of this method.
        ILValue returnedVariable = methodCall.getDefinedVariable();
        if( returnedVariable != null ) {
          returnedValueRegion = USimulationStateReading.getRegion( simulationState, returnedVariable );
        }

        ISimpleExpression[] methodParameters = methodCall.getParameters();
        parametersRegions = new Region[methodParameters.length];
        for (int i = 0; i < methodParameters.length; i++) {
          ISimpleExpression parameter = methodParameters[i];
          if( parameter instanceof ILValue ) {
            parametersRegions[i] = USimulationStateReading.getRegion( simulationState, (ILValue)parameter );
          }
        }
        ITyped targetObject = methodCall.getTargetObject();
        if( targetObject instanceof ILValue ) {
          targetObjectRegion = USimulationStateReading.getRegion( simulationState, (ILValue)targetObject );
        }
      }

      // The direction is derived only from the propagation's runtime type; every
      // non-BackwardPropagation is treated as forward.
      boolean backwardSimulation = propagation instanceof BackwardPropagation;

      PropagationDescriptor d = _propagationMatcher.getAssociatedObject( methodCall.getTargetMethod() );
      // This block does not return, so a call without a model also goes through the descriptor
      // path below. First, every untracked input region is visited with the final flag true.
      if (d == null) {
        // no descriptor for the method found, 
        // propagate forward from the regions which are not tracked yet
        ArrayList<Region> container = new ArrayList<Region>();
        for (int i = 0; i < parametersRegions.length; i++) {
          addRegionsToContainer( container, parametersRegions[i], simulationState, trackedSet );
        }
        addRegionsToContainer( container, targetObjectRegion, simulationState, trackedSet );  
        // The returned value is an input only in backward simulation; in forward simulation it is
        // an output of the call.
        if( backwardSimulation ) {
          addRegionsToContainer( container, returnedValueRegion, simulationState, trackedSet );
        }
        trackedSet.visitReachableTransitions( container, 
          new ForwardPropagatingVisitor( propagation, ruleState, trackedSet ), 
          ruleState.getSimulationState(), 
          true );
      }
      
      // IMethodDescriptor.LValueDescriptor descriptor is composed of two boolean values (affected and deref)
      // The first is TRUE if the region is in the tracked set,
      // the second is TRUE if the value which the region points to is in the tracked set
      LValueDescriptor returnedValueDescriptor = isVariableTracked( returnedValueRegion, simulationState, trackedSet, !backwardSimulation );
      LValueDescriptor targetObjectDescriptor = isVariableTracked( targetObjectRegion, simulationState, trackedSet, !backwardSimulation );
      LValueDescriptor[] parameterDescriptors = new LValueDescriptor[parametersRegions.length];
      for (int i = 0; i < parameterDescriptors.length; i++) {
        parameterDescriptors[i] = isVariableTracked( parametersRegions[i], simulationState, trackedSet, !backwardSimulation );
      }
      // The provider is chosen with !backwardSimulation because getPropagationDescriptorProvider
      // takes true for forward.
      PropagationDescriptorProvider provider = getPropagationDescriptorProvider( !backwardSimulation );
      Pair<IMethodDescriptor, IMethodDescriptor> resultPropagations = provider.getMethodDescriptors( 
        methodCall, 
        new MethodDescriptor( parameterDescriptors, returnedValueDescriptor, targetObjectDescriptor ), 
        d ); 

      // In forward mode the first element is the computed result, so targetRegions are newly
      // tainted and sourceRegions are the tracked inputs. In backward mode the order is swapped,
      // so sourceRegions hold the computed result.
      Collection<Region> targetRegions = getRegions( methodCall, context, simulationState, insideMethod, resultPropagations.getFirst() );
      Collection<Region> sourceRegions = getRegions( methodCall, context, simulationState, insideMethod, resultPropagations.getSecond() );

      // propagates from the source regions in backward simulation,
      // from the target regions otherwise
      Collection<Region> regionsToVisitReachableTransitions = backwardSimulation ? sourceRegions : targetRegions;
      // Either way, transitions are visited from the regions the provider just computed, not from
      // the regions that were already tracked.
      trackedSet.visitReachableTransitions( 
        regionsToVisitReachableTransitions, 
        new ForwardPropagatingVisitor( propagation, ruleState, trackedSet ), 
        ruleState.getSimulationState(), 
        false );

      // Tells the propagation whether the regions came from a propagation model or from the
      // type-based default.
      AbstractPropagation.PropagationGuide guide =
        d != null ? AbstractPropagation.MODELED_PROPAGATION : AbstractPropagation.NON_MODELED_PROPAGATION;
      propagation.propagate( sourceRegions, targetRegions, ruleState, trackedSet, guide );
      return true;
    }


    /**
     * Adds a region only if it is non-null and not yet tracked. For array, pointer or by-ref types
     * it also adds the region it refers to. If the region itself is tracked, its referent is not
     * added even when that referent is untracked.
     */
    private void addRegionsToContainer(
      ArrayList<Region> target,
      Region parameter,
      AbstractSimulationState simulationState,
      TrackedSet trackedSet ) {
      if (parameter != null && !trackedSet.contains( parameter )) {
        target.add( parameter );
        IModelGeneralType type = USimulationState.getType( parameter );
        if (type != null && UModelGeneralType.isArrayOrPointerOrByRef( type )) {
          Region deref = USimulationStateReading.getReferenceTarget( simulationState, parameter );
          if (deref != null) {
            target.add( deref );
          }
        }
      }
    }

    /**
     * Builds the (affected, deref) pair for one region: affected means the region is in the
     * tracked set; deref means its referent is, checked only for array, pointer or by-ref types.
     * Example: in forward mode a tracked pointer gives (true, false) without looking at its
     * referent; in backward mode a tracked pointer with a tracked referent gives (true, true).
     */
    private LValueDescriptor isVariableTracked(
      Region region,
      AbstractSimulationState simulationState,
      TrackedSet trackedSet,
      boolean forwardSimulation )
    {
      if (region == null) {
        return LValueDescriptor.NOT_AFFECTED;
      }

      Region dereferenced = USimulationStateReading.getReferenceTarget( simulationState, region );
      boolean contains = trackedSet.contains( region );
      boolean processDereference = !contains || !forwardSimulation;
      boolean derefContains = false;
      if (processDereference && dereferenced != null) {
        IModelGeneralType type = USimulationState.getType( region );
        if (type != null && UModelGeneralType.isArrayOrPointerOrByRef( type )) {
          derefContains = trackedSet.contains( dereferenced );
        }
      }
      return LValueDescriptor.getDescriptor( contains, derefContains );
    }

    /**
     * Maps a descriptor to concrete regions. Inside the called method it uses the inside-of-method
     * traversal; otherwise it uses the caller-side traversal, which includes subregions,
     * recursively.
     */
    private Collection<Region> getRegions(
      IMethodCall methodCall,
      ISimulationContext context,
      PathSimulationState simulationState,
      boolean insideMethod,
      IMethodDescriptor descriptor ) 
    {
      Collection<Region> targetRegions;
      if( insideMethod ) {
        targetRegions =
          AffectedValuesWithSubregionsTraverser.getAllRecursiveTraverser().getAffectedRegionsInsideOfMethod( methodCall, descriptor, context );
      }
      else {
        targetRegions =
          AffectedValuesWithSubregionsTraverser.getAllRecursiveTraverser().getAffectedRegions( methodCall, descriptor, context );
        // If the call's defined variable is among the resulting regions and the state currently
        // reads it as a null value, its value is set with setValue(region, null) before the
        // regions are returned.
        ILValue definedVariable = methodCall.getDefinedVariable();
        if (definedVariable != null) {
          Region definedRegion = USimulationStateReading.getRegion( simulationState, definedVariable );
          if( definedRegion != null &&
            targetRegions.contains( definedRegion ) &&
            USimulationStateReading.isNullValue( simulationState, definedRegion ) )
          {
            simulationState.setValue( definedRegion, null );
          }
        }
      }
      return targetRegions;
    }
  }

  /**
   * Adapter that turns each transition reported by TrackedSet into a forward propagation step. It
   * always passes NON_MODELED_PROPAGATION, whatever the simulation direction and whether a model
   * exists.
   */
  final static class ForwardPropagatingVisitor implements TrackedSet.ITransitionVisitor {
    private final AbstractPropagation _propagation;
    private final RuleState _ruleState;
    private final TrackedSet _trackedSet;

    ForwardPropagatingVisitor(
      AbstractPropagation propagation,
      RuleState ruleState,
      TrackedSet trackedSet )
    {
      _propagation = propagation;
      _ruleState = ruleState;
      _trackedSet = trackedSet;
    }

    @Override
    public void visit( Region sourceRegion, Region targetRegion ) {
      _propagation.propagateForward( sourceRegion, targetRegion, _ruleState, _trackedSet, AbstractPropagation.NON_MODELED_PROPAGATION);
    }
  }

  /**
   * Clears taint for calls that the validation matcher recognises.
   */
  protected class ValidationMethodFragment implements ITaintedDataRuleFragment {
    public ValidationMethodFragment() {}

    @Override
    public boolean process(
      MethodCallPathElement methodCallElement,
      RuleState ruleState,
      TrackedSet trackedSet,
      AbstractPropagation propagation )
    {
      IMethodCall methodCall = methodCallElement.getMethodCall();
      PathSimulationState simulationState = ruleState.getSimulationState();
      IMethodDescriptor descriptor =
        (IMethodDescriptor)_validationMethodsMatcher.getAssociatedObject( methodCall, methodCallElement.getTargetMethod(), simulationState );
      // Returns true when the call is not a validation method, and false once the validated
      // regions have been removed.
      if( descriptor == null ){
        return true;
      }
      // Always uses the inside-of-method traversal, regardless of where simulation currently
      // stands relative to the call.
      Collection<Region> affectedRegions =
        AffectedValuesTraverser.ALL_TRAVERSER.getAffectedRegionsInsideOfMethod( methodCall, descriptor, ruleState.getSimulationContext() );
      // Both the references to the affected regions and the regions they point to are removed from
      // the tracked set.
      UTracked.removeAllReferences( trackedSet, affectedRegions, simulationState );
      UTracked.removeAllReferenceTargets( trackedSet, affectedRegions, simulationState );
      return false;
    }
  }

  /**
   * Forward-direction provider, also the base for the backward one. It holds no fields, so one
   * shared instance per direction serves every caller.
   */
  private static class PropagationDescriptorProvider {
    public Pair<IMethodDescriptor, IMethodDescriptor>
    getMethodDescriptors(
      IMethodCall methodCall, 
      IMethodDescriptor taintedParameters, 
      PropagationDescriptor d)
    {
      IMethodDescriptor resultOfDataPropagation;
      if( d != null ) {
        resultOfDataPropagation = getPropagationResultForModeledMethod(
          methodCall,
          taintedParameters,
          getPropagationDescriptorToUse( d ) );
      }
      else {
        // Without a model, the call's shape is used instead. The declaring type is the target
        // object's type, or null when there is no target object. Untyped parameters leave null
        // type entries, which later count as not affected.
        IModelMethod method = methodCall.getTargetMethod();
        ITyped targetObject = methodCall.getTargetObject();
        IModelGeneralType declaringType = targetObject != null ? targetObject.getType() : null;

        // no propagation modeling for the method
        ISimpleExpression[] parameters = methodCall.getParameters();
        IModelGeneralType[] generalTypes = new IModelGeneralType[parameters.length];
        for (int i = 0; i < parameters.length; i++) {
          if( parameters[i] instanceof ITyped )
          {
            generalTypes[i] = ((ITyped)parameters[i]).getType();
          }
        }
        resultOfDataPropagation =
          getNonModeledMethodDescriptor(
            declaringType,
            generalTypes,
            taintedParameters,
            UFlags.isConstructor( method.getFlags() ) );
      }
      // Forward order is (result, tainted input); the backward subclass swaps it.
      return getResultPair( taintedParameters, resultOfDataPropagation );
    }

    protected OneDirectionPropagationDescriptor
    getPropagationDescriptorToUse( PropagationDescriptor d ) {
      return d.getForwardDescriptor();
    }

    protected Pair<IMethodDescriptor, IMethodDescriptor>
    getResultPair( IMethodDescriptor taintedParameters, IMethodDescriptor resultOfDataPropagation ) {
      return new Pair<IMethodDescriptor, IMethodDescriptor>( resultOfDataPropagation, taintedParameters );
    }

    /**
     * Checks the this value and each parameter, stopping at the first affected one. The returned
     * value is not considered here; the backward override adds it.
     */
    protected boolean
    isAnyParameterAffected( IMethodDescriptor descriptor, int parametersCount ) {
      boolean tainted = descriptor.getThisValueDescriptor().areAnyAffected();
      for (int i = 0; !tainted && i < parametersCount; i++) {
        tainted = descriptor.getParameterDescriptor( i ).areAnyAffected();
      }
      return tainted;
    }

    /**
     * @param declaringType type of the call's target object or <code>null</code> if there is none
     */
    protected IMethodDescriptor getPropagationResultForNonModeledMethod(
      IMethodDescriptor taintedParameters,
      IModelGeneralType declaringType, 
      IModelGeneralType[] parametersTypes,
      boolean isConstructor )
    {
      LValueDescriptor[] parametersDescriptors = new LValueDescriptor[parametersTypes.length];
      for (int i = 0; i < parametersTypes.length; i++) {
        if (parametersTypes[i] != null) {
          parametersDescriptors[i] = getPropagationDescriptor( parametersTypes[i] );
        }
        else {
          parametersDescriptors[i] = LValueDescriptor.NOT_AFFECTED;
        }
      }
      IMethodDescriptor.LValueDescriptor thisDescriptor =
        MethodDescriptor.getLValueDescriptor( isConstructor ||
          (declaringType != null && !UTypes.isImmutable( declaringType )));
      return new MethodDescriptor(
        parametersDescriptors,
        IMethodDescriptor.LValueDescriptor.AFFECTED,
        thisDescriptor );
    }

    private IMethodDescriptor getNonModeledMethodDescriptor(
      IModelGeneralType declaringType, 
      IModelGeneralType[] parametersTypes,
      IMethodDescriptor taintedParameters,
      boolean isConstructor )
    {
      // Nothing is propagated unless some input counted by isAnyParameterAffected is tainted, so
      // untainted calls yield EMPTY_DESCRIPTOR.
      if (isAnyParameterAffected( taintedParameters, parametersTypes.length )) {
        return getPropagationResultForNonModeledMethod( taintedParameters, declaringType, parametersTypes, isConstructor );
      }
      else {
        return UMethodDescriptor.EMPTY_DESCRIPTOR;
      }
    }

    private static IMethodDescriptor getPropagationResultForModeledMethod(
      IMethodCall methodCall, 
      IMethodDescriptor taintedParameters,
      OneDirectionPropagationDescriptor d)
    {
      // The parameter count comes from the call's parameter types and bounds every merge below.
      IModelGeneralType[] parametersTypes = UControlFlowElement.getMethodParametersTypes( methodCall );
      // The model's propagation for this and for the returned value is merged in even when neither
      // is tainted; the tainted check below discards it in that case.
      IMethodDescriptor resultOfDataPropagation =
        merge(
          d.getPropagationForThis( taintedParameters.getThisValueDescriptor() ),
          d.getPropagationForReturnValue( taintedParameters.getReturnedValueDescriptor() ),
          parametersTypes.length );
      // whether this or the returned value is tainted
      boolean tainted = taintedParameters.getThisValueDescriptor().areAnyAffected() || 
        taintedParameters.getReturnedValueDescriptor().areAnyAffected();
      int size = parametersTypes.length;
      // Every tainted parameter is merged into the result.
      for (int i = 0; i < size; i++) {
        IMethodDescriptor.LValueDescriptor parameterDescriptor = taintedParameters.getParameterDescriptor( i );
        if (parameterDescriptor.areAnyAffected()) {
          tainted = true;
          resultOfDataPropagation = merge 
            (resultOfDataPropagation,
            d.getPropagationForParameter( i, parameterDescriptor ),
            parametersTypes.length );
        }
      }
      // If no input at all was tainted, the merged model output is dropped.
      if( !tainted ) {
        return UMethodDescriptor.EMPTY_DESCRIPTOR;
      }
      return resultOfDataPropagation;
    }
  }

  /**
   * Backward provider. It reads the model's backward descriptor, swaps the pair so the computed
   * result is second, and treats a tainted returned value as an input.
   */
  private static class PropagationDescriptorProviderBackward extends PropagationDescriptorProvider {

    @Override
    protected OneDirectionPropagationDescriptor
    getPropagationDescriptorToUse( PropagationDescriptor d ) {
      return d.getBackwardDescriptor();
    }

    @Override
    protected Pair<IMethodDescriptor, IMethodDescriptor>
    getResultPair( IMethodDescriptor taintedParameters, IMethodDescriptor resultOfDataPropagation ) {
      return new Pair<IMethodDescriptor, IMethodDescriptor>( taintedParameters, resultOfDataPropagation );
    }

    @Override
    protected boolean
    isAnyParameterAffected( IMethodDescriptor descriptor, int parametersCount ) {
      return descriptor.getReturnedValueDescriptor().areAnyAffected()
        || super.isAnyParameterAffected( descriptor, parametersCount );
    }
    
    /**
     * Reverses the default: any tainted returned value or this value, or a qualifying tainted
     * parameter, makes every input a possible source. For each parameter, the loop assigns rather
     * than ORs, but it stops as soon as the value becomes true.
     */
    @Override
    protected IMethodDescriptor
    getPropagationResultForNonModeledMethod( IMethodDescriptor taintedParameters, IModelGeneralType declaringType, IModelGeneralType[] parametersTypes, boolean isConstructor )
    {
      boolean resultAffected = taintedParameters.getReturnedValueDescriptor().areAnyAffected()
                               || taintedParameters.getThisValueDescriptor().areAnyAffected();
      for (int i = 0; !resultAffected && i < parametersTypes.length; i++) {
        IModelGeneralType type = parametersTypes[i];
        if (type != null) {
          resultAffected = taintedParameters.getParameterDescriptor( i ).isDerefAffected();
          // A tainted parameter region counts only for mutable, modifiable types; a tainted
          // dereferenced value counts for any typed parameter.
          if( !UTypes.isImmutable( type ) && !UPathElement.isUnmodifiable( type ) ) {
            resultAffected = resultAffected || taintedParameters.getParameterDescriptor( i ).isAffected();
          }
        }
      }
      if( resultAffected ) {
        LValueDescriptor[] parametersDescriptors = new LValueDescriptor[parametersTypes.length];
        for (int i = 0; i < parametersTypes.length; i++) {
          IModelGeneralType type = parametersTypes[i];
          if (type != null) {
            // Array, pointer and by-ref parameters are marked affected in both the region and its
            // referent; other typed parameters only in the region.
            if( UModelGeneralType.isArrayOrPointerOrByRef( type )) {
              parametersDescriptors[i] = LValueDescriptor.BOTH_AFFECTED;
            }
            else {
              parametersDescriptors[i] = LValueDescriptor.AFFECTED;
            }
          }
          else {
            parametersDescriptors[i] = LValueDescriptor.NOT_AFFECTED;
          }
        }
        IMethodDescriptor.LValueDescriptor thisDescriptor = LValueDescriptor.NOT_AFFECTED;
        if( declaringType != null ) {
          // A reference declaring type marks this AFFECTED and any other type BOTH_AFFECTED.
          // Without a target object, this stays NOT_AFFECTED. The returned value is never a result
          // in this direction.
          thisDescriptor = declaringType.isReference() ? LValueDescriptor.AFFECTED : LValueDescriptor.BOTH_AFFECTED;
        }
        return new MethodDescriptor( parametersDescriptors, LValueDescriptor.NOT_AFFECTED, thisDescriptor );
      }
      else {
        return UMethodDescriptor.EMPTY_DESCRIPTOR;
      }
    }
  }

  /**
   * Maps a parameter type to its default forward propagation: a mutable, modifiable type →
   * AFFECTED; a mutable but unmodifiable type → DEREF_AFFECTED; an immutable type → NOT_AFFECTED.
   */
  private static IMethodDescriptor.LValueDescriptor getPropagationDescriptor(IModelGeneralType type) {
    if( !UTypes.isImmutable( type )) {
      if( UPathElement.isUnmodifiable( type )) {
        return LValueDescriptor.DEREF_AFFECTED;
      }
      return LValueDescriptor.AFFECTED;
    }
    return LValueDescriptor.NOT_AFFECTED;
  }


  /**
   * Combines two descriptors slot by slot with LValueDescriptor.merge. Only the first paramsCount
   * parameters are kept.
   */
  private static IMethodDescriptor merge( IMethodDescriptor d1, IMethodDescriptor d2, int paramsCount) {
    LValueDescriptor[] params = new LValueDescriptor[paramsCount];
    for (int i = 0; i < paramsCount; i++) {
      params[i] = LValueDescriptor.merge( d1.getParameterDescriptor( i ), d2.getParameterDescriptor( i ));
    }
    return new MethodDescriptor( 
      params,
      LValueDescriptor.merge( d1.getReturnedValueDescriptor(), d2.getReturnedValueDescriptor() ),
      LValueDescriptor.merge( d1.getThisValueDescriptor(), d2.getThisValueDescriptor() ));
  }

  private static PropagationDescriptorProvider getPropagationDescriptorProvider( boolean simulationDirection ) {
    // true selects the forward provider and false the backward one.
    return simulationDirection ? FORWARD_PROVIDER : BACKWARD_PROVIDER;
  }

  /**
   * Created once and shared by all instances and static callers.
   */
  private final static PropagationDescriptorProvider FORWARD_PROVIDER = new PropagationDescriptorProvider();
  private final static PropagationDescriptorProvider BACKWARD_PROVIDER = new PropagationDescriptorProviderBackward();
}
