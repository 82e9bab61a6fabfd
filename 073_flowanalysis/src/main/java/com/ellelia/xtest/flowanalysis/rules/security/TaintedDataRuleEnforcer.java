/*
 * Runs a forward taint-tracking rule over simulated paths. It builds propagation and fragment
 * objects from the matchers in one bundle. It treats path elements that touch tainted types or
 * tainting calls as candidate suspicious points. During simulation, a matcher seeds tracked
 * regions at method entries and scope starts through a shared listener. A violation detector then
 * carries taint across copies, assignments, formulas and loop assignments, and hands method
 * entries and selected return statements to the dangerous-method fragment. After each element, any
 * tracked region whose value is a null reference is dropped.
 */
package com.ellelia.xtest.flowanalysis.rules.security;

import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderFactory;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingEnvironment;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.BinaryMethodsExecutionMode;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.Formula;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.facts.UnknownDependencyInLoop;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ForwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.RegionAssignmentInfo;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IReturnStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeStart;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.constant.Constant;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.type.ArrayInitExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.NullReference;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.UnknownValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.IRuleDescriptor;
import com.ellelia.xtest.flowanalysis.rules.IRuleRunnerFactory;
import com.ellelia.xtest.flowanalysis.rules.Messages;
import com.ellelia.xtest.flowanalysis.rules.ReferredRegionsTrackedSet;
import com.ellelia.xtest.flowanalysis.rules.RuleCheckingContext;
import com.ellelia.xtest.flowanalysis.rules.RuleListener;
import com.ellelia.xtest.flowanalysis.rules.SuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.URuleId;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.matchers.CompositeAndRegionMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.ExcludedTypesRegionMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.IRegionMatcher;
import com.ellelia.xtest.flowanalysis.rules.presentation.TransitionsTrackingSimulationPresentationProvider;
import com.ellelia.xtest.flowanalysis.rules.presentation.TwoPassesPresentationProvider;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.matchers.ITypeMatcher;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Holds one propagation object and one propagation-fragments object, and both inner simulation
 * listeners reach them through the enclosing instance, so taint seeded by the matcher and taint
 * moved by the detector go through the same rules.
 */
public class TaintedDataRuleEnforcer extends ForwardRuleEnforcer {

  /**
   * Shared by the matcher, the detector and every tracked set built in getTrackedSet; its listener
   * records newly tainted regions on the rule state.
   */
  private final ForwardPropagation _propagation;
  /**
   * Shared by the dangerous fragments and both matching fragments, so a guide set through
   * setPropagationGuide reaches all of them.
   */
  private final TaintedDataPropagationFragments _propagationFragments;

  /**
   * Built with the flag true; a second instance nested inside the method matching fragments is
   * built with false.
   */
  private final DangerousMethodFragment            _dangerousFragment;
  /**
   * Seeds taint in preSimulation and at scope starts; see the override in the constructor.
   */
  private final TaintedDataMatchingFragments       _methodMatchingFragments;
  /**
   * Seeds taint in postSimulation through TaintingMethodByParameterFragment.
   */
  private final TaintedDataMatchingFragments       _typeMatchingFragments;
  private final IMethodCallMatcher                 _dangerousMethodsMatcher;
  private final ITypeMatcher                       _taintedTypesMatcher;
  private final IMethodCallMatcher                 _taintingMethodsMatcher;


  /**
   * Reads the tainted-types matcher first because the region matcher, the propagation and every
   * fragment below are built from it. The two matching-fragment objects differ only in the
   * parameters-processing fragment their override returns.
   */
  public TaintedDataRuleEnforcer( TaintedDataMatchersBundle matchersBundle, ParameterizableMap params, IRuleDescriptor descriptor ) {
    super( params, descriptor );
    _taintedTypesMatcher     = matchersBundle.getTaintedTypesMatcher();
    IRegionMatcher targetRegionMatcher =
      new CompositeAndRegionMatcher( new ExcludedTypesRegionMatcher( _taintedTypesMatcher, true ) );
    ITypeMatcher excludedTypesMatcher = matchersBundle.getExcludedTypesMatcher();
    _propagation             = new ForwardPropagation( TaintedDataListener.INSTANCE,
                                                          targetRegionMatcher,
                                                          _taintedTypesMatcher, excludedTypesMatcher );
    _taintingMethodsMatcher  = matchersBundle.getTaintingMethodsMatcher();
    _dangerousMethodsMatcher = matchersBundle.getDangerousMethodsMatcher();
    IMethodCallMatcher validationMethodsMatcher = matchersBundle.getValidationMethodsMatcher();
    _propagationFragments =
      new TaintedDataPropagationFragments( _taintedTypesMatcher,
                                           validationMethodsMatcher,
                                           _taintingMethodsMatcher,
                                           URuleId.getOriginalRuleId( getDescriptor().getRuleDescription() ) );
    _dangerousFragment = new DangerousMethodFragment( this,
                                                     _dangerousMethodsMatcher,
                                                     excludedTypesMatcher,
                                                     true,
                                                     _propagationFragments );
    final AbstractMethodMatcher taintedParametersMatcher = matchersBundle.getTaintedParametersMatcher();
    _methodMatchingFragments =
      new TaintedDataMatchingFragments( _taintedTypesMatcher,
                                        targetRegionMatcher,
                                        _taintingMethodsMatcher,
                                        _propagationFragments,
                                        taintedParametersMatcher)
      {
        // Parameter processing for the method-driven pass combines a tainting-method fragment with
        // a type-initialization fragment. That fragment wraps its own DangerousMethodFragment,
        // built with the flag false, over the same matchers and propagation fragments as the field
        // instance.
        @Override
        protected TaintedDataFragments.ITaintedDataRuleFragment createParametersProcessingFragments() {
          return new TaintedDataFragments.CompositeTaintedDataRuleFragment(
                     new TaintingMethodFragment(),
                     new TaintedTypeInitializationFragment( new DangerousMethodFragment(
                         TaintedDataRuleEnforcer.this,
                         _dangerousMethodsMatcher,
                         excludedTypesMatcher,
                         false,
                         _propagationFragments ) ) );
        }
      };
    _typeMatchingFragments = new TaintedDataMatchingFragments( _taintedTypesMatcher, targetRegionMatcher, _taintingMethodsMatcher,
      _propagationFragments,
      taintedParametersMatcher )
    {
      // The type-driven pass uses only a by-parameter tainting fragment and has no
      // dangerous-method check.
      @Override
      protected TaintedDataFragments.ITaintedDataRuleFragment createParametersProcessingFragments() {
        return new TaintingMethodByParameterFragment();
      }
    };
  }

  protected void setPropagationGuide( MethodPropagationGuide propagationGuide ) {
    _propagationFragments.setPropagationGuide( propagationGuide );
  }

  /**
   * The method info provider is available only after super.initialize, so both matching fragments
   * receive it here rather than in the constructor.
   */
  @Override
  public  void initialize( RuleCheckingContext context, PathBuildingEnvironment environment, IPathBuilderFactory forwardPathBuilderFactory, IPathBuilderFactory backwardPathBuilderFactory, IRuleRunnerFactory ruleRunnerFactory ) {
    super.initialize( context, environment, forwardPathBuilderFactory, backwardPathBuilderFactory, ruleRunnerFactory );
    _methodMatchingFragments.setMethodInfoProvider( getMethodInfoProvider() );
    _typeMatchingFragments.setMethodInfoProvider( getMethodInfoProvider() );
  }

  /**
   * Checks run in order of cost and stop at the first hit. Method leaders always qualify, then any
   * typed accessed value of a tainted type, then any defined variable of a tainted type. For a
   * call, a tainted return type qualifies, and otherwise the result of the tainting-methods
   * matcher decides. All other elements are rejected.
   */
  @Override
  public boolean canBeSuspiciousPointImpl( IPathElement element ) {
    IControlFlowElement cfe = element.getCfgElement();
    if(UControlFlowElement.isMethodLeader( cfe )){
      return true;
    }
    for( ISimpleExpression expression : cfe.getAccessedValues() ){
      if( expression instanceof ITyped ){
        if( typeIsTainted( ((ITyped)expression).getType() ) )
          return true;
      }
    }
    if( element instanceof IDefinition ) {
      for( ILValue lvalue : ((IDefinition)element).getDefinedVariables() ) {
        if( typeIsTainted( lvalue.getType() ) )
          return true;
      }
    }
    if( element instanceof MethodCallPathElement ) {
      IModelMethod method = ((MethodCallPathElement)element).getTargetMethod();
      // A call with no return general type, such as a void method, falls through to the
      // tainting-method check instead of being passed to typeIsTainted.
      if( method.getReturnGeneralType() != null && typeIsTainted( method.getReturnGeneralType() ) ) {
        return true;
      }
      return _taintingMethodsMatcher.match( ((MethodCallPathElement)element).getMethodCall(), method );
    }
    return false;
  }

  /**
   * Reduces the type through getElementType and then getTargetSimpleType before matching, so a
   * declared array type is judged by what those helpers yield. When no simple type results, the
   * type is treated as untainted.
   */
  private boolean typeIsTainted( IModelGeneralType type ) {
    type = UModelGeneralType.getElementType( type );
    IModelType simpleType = UModelGeneralType.getTargetSimpleType( type );
    return simpleType != null && _taintedTypesMatcher.match( simpleType );
  }

  @Override
  protected PathBuildingInstruction getPathCompleterPathLengthValidatorInstruction() {
    return PathBuildingInstruction.CANCEL_PATH_BUILDING_LENGTH;
  }

  @Override
  public boolean usesSlices() {
    return true;
  }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher( RuleState state ) {
    return new TaintedDataMatcher( state );
  }

  @Override
  protected ViolationDetector createViolationDetector( RuleState state ) {
    return new SecurityViolationDetector( state );
  }

  /**
   * Each call yields a new set seeded with initialSet, whose growth is driven by the shared
   * propagation. The rule point kind does not affect the result.
   */
  @Override
  protected TrackedSet getTrackedSet( int rulePointKind, Set<Region> initialSet, RuleState state ) {
    TrackedSet trackedSet = new ReferredRegionsTrackedSet( initialSet, _propagation, state );
    return trackedSet;
  }

  @Override
  protected boolean shouldInsertPointTrackedVariablesToErrorMessage() {
    return true;
  }

  protected ForwardPropagation getPropagation() {
    return _propagation;
  }

  @Override
  protected IPresentationProvider createOneElementViolationPresentationProvider( IViolation viol ) {
    return new TaintedDataOneElementViolationPresentationProvider(viol);
  }

  /**
   * Uses a forward transition-tracking provider for the first pass, and replaces the point message
   * only when the violation ends on a return statement.
   */
  protected class TaintedDataTwoPassesPresentationProvider extends TwoPassesPresentationProvider {

    public TaintedDataTwoPassesPresentationProvider( IViolation violation ) {
      super( new TransitionsTrackingSimulationPresentationProvider( violation, ForwardSimulationDirection.INSTANCE ) );
    }

    @Override
    public String getPointMessage( IViolation violation ){
      if( violation.getEnd().getPathElement() instanceof IReturnStatement ){
        return com.ellelia.xtest.language.api.models.security.Messages.TAINTED_DATA_RETURN_STATEMENT_CAUSE_POINT;
      }
      return super.getPointMessage( violation );
    }
  }

  @Override
  protected IPresentationProvider createPresentationProvider( IViolation violation ) {
    return new TaintedDataTwoPassesPresentationProvider(violation);
  }

  /**
   * Hook for subclasses. With this default, the array-initialization branch of
   * SecurityViolationDetector.postSimulation never runs.
   */
  protected boolean shouldReportOnArrayAllocation(){
    return false;
  }
  /**
   * Hook for subclasses. With this default, return statements never reach the dangerous-method
   * fragment in postSimulation.
   */
  public boolean isDangerousMethod( IModelMethod modelMethod )
  {
    return false;
  }

  /**
   * Stateless, so one shared instance serves every rule state. Each found region is added to the
   * rule listener's tracked regions, and the cause message is overwritten with the latest one.
   */
  private static final class TaintedDataListener implements ITaintedDataListener {

    @Override
    public boolean taintedRegionFound( Region tainted, String causeMessage, RuleState ruleState ){
      final RuleListener ruleListener = ruleState.getRuleListener();
      ruleListener.addTracked( tainted );
      ruleState.setCauseMessage( causeMessage );
      // Always reports the region as accepted.
      return true;
    }

    static final ITaintedDataListener INSTANCE = new TaintedDataListener();

  }

  /**
   * Seeding side of the analysis: it turns matched parameters, types and scope entries into
   * tracked regions, and routes every copy and assignment through the shared propagation.
   */
  protected class TaintedDataMatcher extends ForwardSuspiciousPointMatcher {

    protected TaintedDataMatcher( RuleState ruleState ) {
      super( ruleState );
    }

    @Override
    public void regionCopy( Region source, Region target ) {
      _propagation.propagate( source, target, getState() );
    }

    @Override
    public void regionAssignment( Region region, Value value, RegionAssignmentInfo info ) {
      _propagation.propagate( value, region, getState() );
    }

    /**
     * Method-driven parameter matching runs before the entering element is simulated. It always
     * returns true, so the element is never skipped here.
     */
    @Override
    public boolean preSimulation( IPathElement element ) {
      final RuleState ruleState = getState();
      if( element instanceof MethodEntering ) {
        _methodMatchingFragments.processParametersFragment( (MethodCallPathElement)element, ruleState, _propagation );
      }
      return true;
    }

    /**
     * Once a violation is recorded, simulation of further elements stops for this matcher.
     */
    @Override
    public boolean shouldPerformSimulation( IPathElement element ) {
      return !hasViolation();
    }

    /**
     * Type-driven parameter matching runs only after the entering element has been simulated,
     * unlike the method-driven pass in preSimulation. Scope-entering fragments follow, and the
     * inherited handling runs last.
     */
    @Override
    public void postSimulation( IPathElement element ) {
      final RuleState ruleState = getState();
      if( element instanceof MethodEntering ) {
        _typeMatchingFragments.processParametersFragment( (MethodCallPathElement)element, ruleState, _propagation );
      }
      if( element instanceof IScopeStart ) {
        _methodMatchingFragments.enforceScopeEnteringFragments( (IScopeStart)element, ruleState, _propagation );
      }
      super.postSimulation( element );
    }

    @Override
    public boolean shouldApplyNewCastFacts() {
      return false;
    }
  }

  /**
   * Detection side: it moves or clears taint in the default tracked set as values flow, and asks
   * the dangerous fragment to report when tracked data reaches a matched method or return.
   */
  protected class SecurityViolationDetector extends ForwardViolationDetector {

    public SecurityViolationDetector( RuleState state) {
      super( state );
    }

    /**
     * For calls matched as dangerous, FALSE prevents their parameters from being assigned unknown
     * values. All other calls get the base mode's decision.
     */
    @Override
    public BinaryMethodsExecutionMode getBinaryMethodsExecutionMode(){
      return new BinaryMethodsExecutionMode( null, false ) {
        @Override
        public Boolean assignUnknownValuesToParams( MethodCallPathElement methodCallPathElement ) {
          if( _dangerousMethodsMatcher.match( methodCallPathElement.getMethodCall(), methodCallPathElement.getTargetMethod(), SecurityViolationDetector.this.getState().getSimulationState() ) )
          {
            return Boolean.FALSE;
          }
          return super.assignUnknownValuesToParams( methodCallPathElement );
        }
      };
    }

    /**
     * Assignments with no value are ignored, so the region's tracked state is left unchanged.
     */
    @Override
    public void regionAssignment( Region region, Value value, RegionAssignmentInfo info ){
      if( value != null ) {
        regionValueKnown( region, value );
      }
    }


    /**
     * A copy from a tracked source propagates taint to the target. A copy from an untracked source
     * removes the target, so overwriting a tainted variable with clean data clears it.
     */
    @Override
    public void regionCopy( Region source, Region target ) {
      final TrackedSet trackedSet = getState().getDefaultTrackedSet();
      if( trackedSet.contains( source ) ) {
        _propagation.propagateForward( source, target, getState(), trackedSet, AbstractPropagation.NON_MODELED_PROPAGATION );
      }
      else{
        trackedSet.remove( target );
      }
    }

    /**
     * A non-null tracked target pushes its taint into region, while an untracked target changes
     * nothing. With a null target, only a scalar region being given a constant is removed.
     */
    private void propagateOrRemoveRegion( Region region, Region target, boolean bRemove ){
      if( target != null ) {
        TrackedSet trackedSet = getState().getDefaultTrackedSet();
        if( trackedSet.contains( target ) ) {
          _propagation.propagateForward( target, region, getState(), trackedSet, AbstractPropagation.NON_MODELED_PROPAGATION);
        }
      } else if( region instanceof ScalarRegion && bRemove ){
        regionRemoval( region );
      }
    }


    /**
     * bRemove is true only for constants. Every region referring to the value is tried first, and
     * the value's reference target last. Example: if a tracked scalar x is assigned a Constant and
     * neither lookup yields a tracked region, only the last call can remove x, and it does so when
     * the reference target is null.
     */
    @Override
    public void regionValueKnown( Region region, Value value ){
      boolean bRemove = value instanceof Constant;
      for( Region target : getState().getSimulationState().getReferringRegions( value ) ){
        propagateOrRemoveRegion( region, target, bRemove );
      }
      propagateOrRemoveRegion( region, getState().getSimulationState().getReferenceTarget( value ), bRemove );
    }

    /**
     * Taint flows from the regions in the formula into lhsRegion through the shared propagation.
     */
    @Override
    public void formulaFactFound( Region lhsRegion, Formula formula ){
      _propagation.propagate( formula, lhsRegion, getState() );
    }

    /**
     * Only simple assignments are handled. The left side is set to the dependency's unknown
     * operand and then treated as a known value, so taint moves from any tracked region tied to
     * that operand. Compound loop dependencies are ignored.
     */
    @Override
    public void assignmentInLoopFound( Region lhsRegion, UnknownDependencyInLoop dependency, boolean simpleAssignment ){
      if( simpleAssignment ) {
        UnknownValue rhsValue = dependency.getOperand();
        ISimulationContext context = getSimulationContext();
        context.getSimulationState().setValue( lhsRegion, rhsValue, context );
        regionValueKnown( lhsRegion, rhsValue );
      }
    }

    /**
     * Before entering a method, region lookups are made for the call's arguments and target.
     * Returns false when a cancelling instruction has been set, which skips the element.
     */
    @Override
    public boolean preSimulation( IPathElement element ) {
      if( element instanceof MethodEntering ) {
        forceCreatePresentationTransitions( ((MethodEntering)element).getMethodCall() );
      }
      return !isCancelingInstruction();
    }

    /**
     * Reports the allocation and lets simulation go on. The message is built lazily from either
     * the legacy or the current pattern, depending on the per-rule property, and receives the
     * dumped name of the lvalue and the state's cause message.
     */
    private void violateAndContinue( final ILValue lvalue ){
      violateAndContinue( new RuleListener.ViolationTransition( getState(), TaintedDataRuleEnforcer.this ){

        private static final long serialVersionUID = -2674926435726520310L;

        @Override
        protected String getErrorMessage(){
          String sMessagePattern;
          if( FAGlobalProperties.INSTANCE.isLegacyMessagesForRuleEnabled( getRuleId() ) ) {
            sMessagePattern = Messages.TAINTED_DATA_ARRAY_ALLOCATION_MESSAGE;
          } else{
            sMessagePattern = com.ellelia.xtest.language.api.models.security.Messages.TaintedDataAllocRule_MessagePattern;
          }
          String valueName = UExpressionDumper.getPresentationForExpression( SecurityViolationDetector.this.getPath(), lvalue );
          return UFormat.format( sMessagePattern, valueName, getState().getCauseMessage() );
        }
      } );
    }

    /**
     * Inherited handling runs first, then at most one of the three branches. A method entry goes
     * to the dangerous fragment. A return statement goes there only inside a method that
     * isDangerousMethod accepts. An array initializer reports each element lvalue whose region is
     * tracked.
     */
    @Override
    public void postSimulation( IPathElement element ) {
      super.postSimulation( element );
      final RuleState ruleState = getState();
      TrackedSet defaultSet = ruleState.getDefaultTrackedSet();
      if( element instanceof MethodEntering ) {
        _dangerousFragment.process( (MethodCallPathElement) element, ruleState, defaultSet, _propagation, getPreAffectedRegions( ruleState ) );
      }
      else if( element instanceof IReturnStatement && isDangerousMethod( element.getCfgElement().getCfg().getMethod() ) ) {
        _dangerousFragment.process( (IReturnStatement)element, ruleState, defaultSet, _propagation, getPreAffectedRegions( ruleState ) );
      }
      else if( shouldReportOnArrayAllocation() && element instanceof IDefinition ){
        IDefinition definintion = (IDefinition)element;
        IExpression definitionExpression = definintion.getDefiningExpression();
        if( definitionExpression instanceof ArrayInitExpression ) {
          for( IExpression value : definitionExpression.getValues() ) {
            // Constants and other non-lvalue initializer entries have no region to check.
            if( !( value instanceof ILValue ) ) {
              continue;
            }
            ILValue lvalue = (ILValue) value;
            Region lValueRegion = USimulationStateReading.getRegion( ruleState.getSimulationState(), lvalue );
            if( defaultSet.contains( lValueRegion ) ){
              violateAndContinue( lvalue );
            }
          }
        }
      }
      // A region holding a null reference carries no data, so it is dropped. The container is
      // copied first because the set is modified inside the loop.
      PathSimulationState state = getSimulationContext().getSimulationState();
      for( Region r : new HashSet<Region>( defaultSet.getContainer() ) ) {
        Value v = USimulationStateReading.getRegionValue( state, r );
        if( v instanceof NullReference ) {
          defaultSet.remove( r );
        }
      }
    }

    /**
     * Passed straight to the dangerous fragment. This default hands it null.
     */
    protected Collection<Region> getPreAffectedRegions( RuleState state ) {
      return null;
    }

    /**
     * Modelled calls go through the same parameter processing against the default tracked set.
     */
    @Override
    public void methodModelSimulation( MethodCallPathElement methodCallPathElement ) {
      TrackedSet trackedSet = getState().getDefaultTrackedSet();
      processParameterFragments( methodCallPathElement, trackedSet );
    }

    /**
     * Calls matched as dangerous are skipped, leaving them to the dangerous fragment. Calls whose
     * path element throws an exception do not propagate taint through their parameters.
     */
    protected void processParameterFragments( MethodCallPathElement methodCallPathElement, TrackedSet trackedSet ) {
      if( _dangerousMethodsMatcher.match( methodCallPathElement.getMethodCall(), methodCallPathElement.getTargetMethod(), getState().getSimulationState() ) ){
        return;
      }
      if( !UPathElement.isThrowingException( methodCallPathElement ) ){
        _propagationFragments.processParametersFragment( methodCallPathElement, getState(), trackedSet, _propagation );
      }
    }

    /**
     * Only arguments and a target object that are lvalues are looked up. getRegionNoListening is
     * used so that resolving a region does not itself trigger listener callbacks.
     */
    private void forceCreatePresentationTransitions( IMethodCall methodCall ) {
      ISimpleExpression params[] = methodCall.getParameters();
      RuleState state = getState();
      TrackedSet defaultTrackedSet = state.getDefaultTrackedSet();
      ISimulationContext context = state.getSimulationContext();
      // contains() results are ignored; the lookups are made only for their side effects
      for( ISimpleExpression param : params ) {
        if( param instanceof ILValue ) {
          defaultTrackedSet.contains( USimulationState.getRegionNoListening( context, (ILValue)param ) );
        }
      }
      ITyped targetObject = methodCall.getTargetObject();
      if( targetObject instanceof ILValue ) {
        defaultTrackedSet.contains( USimulationState.getRegionNoListening( context, (ILValue)targetObject ) );
      }
    }

    @Override
    public boolean shouldApplyNewCastFacts() {
      return false;
    }

    /**
     * A region stays while any connection exists to any tracked region, so taint reachable through
     * it is not lost. Only when no connection is found does the inherited rule decide. The cost
     * grows with the size of the tracked set.
     */
    @Override
    public boolean canBeRemoved( Region region ) {
      for( Region trackedRegion : getState().getDefaultTrackedSet() ) {
        if( USimulationStateReading.isAnyConectionBetweenRegions( region, trackedRegion, getState().getPath().getSimulationState() ) ) {
          return false;
        }
      }
      return super.canBeRemoved( region );
    }

  }

}
