/*
 * Connects a rule's per-path RuleState to the symbolic simulator. The simulator calls back into it
 * when a region is removed, when a simulation error occurs and when a reference is initialised,
 * and asks it guide questions such as whether a method body should be entered. Tracked regions
 * live in the state's tracked sets: addTracked fills only the default set, and a removed region is
 * dropped from every set that holds it. A violation is stored in the ViolationCheckResult, which
 * RuleRunner resets before each simulated element. A canceling path-building instruction in that
 * result stops further simulation. Subclasses supply the transfer provider and the presentation.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.common.collections.CompositeIterable;
import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.AbstractSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.BinaryMethodsExecutionMode;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ISimulationGuide;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.ScalarRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.forward.AbstractSimulationListener;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ArrayElementBinding;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.ForwardSimulationDirection;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.SubRegionBinding;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.provider.IMethodInfoProvider;
import com.ellelia.xtest.flowanalysis.common.IStringConstants;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer.RuleState;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardTransferProvider;
import com.ellelia.xtest.flowanalysis.rules.presentation.PresentationInformation;

import java.util.Arrays;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;

public abstract class RuleListener extends AbstractSimulationListener implements ISimulationGuide, IDeepCloneable {

  /**
   * Per-path rule state that every query reads. deepClone replaces it in the clone with the value
   * UDeepCloning.getClone yields from the shared clones map.
   */
  private RuleState _state = null;
  /**
   * Holds the violation and path-building instruction for the current step. The field initialiser
   * means it is never null, and resetViolationCheckResult clears it in place instead of replacing
   * it.
   */
  private ViolationCheckResult _violationCheckResult = new ViolationCheckResult();

  protected RuleListener( RuleState state ) {
    _state = state;
  }

  public IMethodAnalysisGuide.VirtualCallTargetsAnalysisType getVirtualCallTargetsAnalysisType() {
    return _DEFAULT_TARGETS_ANALYSIS_TYPE;
  }

  @Override
  public IMethodInfoProvider getMethodInfoProvider() {
    return this.getState().getEnforcer().getMethodInfoProvider();
  }

  /**
   * Returns TRUE when any region in any tracked set can be reached from the current frame's
   * regions. Otherwise it returns null rather than Boolean.FALSE, so this method never gives a
   * definite no.
   */
  public Boolean shouldProcessMethodBody() {
    PathSimulationState simulationState = _state.getSimulationState();
    // The returned region is collected only when simulating backward, because the flag passed is
    // the negation of isForwardDirection().
    Collection<Region> methodRegions = collectCurrentMethodRegions( simulationState,
                                                                    !isForwardDirection() );
    ReachabilityChecker reachabilityChecker = createParametersReachabilityChecker( simulationState,
                                                                                   methodRegions );

    // All tracked sets are flattened into one CompositeIterable, so a hit in any set, not only the
    // default one, counts as reachable.
    if( reachabilityChecker.isReachable( new CompositeIterable( _state.getTrackedSetsArrayList().toArray( new TrackedSet[ _state.getTrackedSetsArrayList().size() ] ) ) ) ) {
      return Boolean.TRUE;
    }

    return null;
  }

  /**
   * Subclasses can override this to supply a different checker over the same state and collected
   * method regions.
   */
  protected ReachabilityChecker createParametersReachabilityChecker( AbstractSimulationState simulationState,
                                                                     Collection<Region> methodRegions ) {
    return new ReachabilityChecker( simulationState, methodRegions );
  }

  public final RuleState getState() {
    return _state;
  }

  public final FlowPath getPath() {
    return _state.getPath();
  }

  public final ISimulationContext getSimulationContext() {
    return _state.getSimulationContext();
  }

  public abstract ITransferProvider getTransferProvider();

  public boolean shouldProcessFurther() {
    return true;
  }

  public abstract PresentationInformation getPresentation();

  /**
   * The clone is put into the identity map before _state is cloned. A reference back to this
   * listener met while cloning the state can then resolve to the new clone.
   */
  @Override
  public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
    RuleListener clone = (RuleListener)super.clone();
    clones.put( this, clone );
    clone._state = UDeepCloning.getClone( clones, _state );

    // The check result is copied with its own clone() rather than through the identity map.
    clone._violationCheckResult = _violationCheckResult.clone();
    return clone;
  }

  /**
   * Only the default tracked set receives the region. The return value is that set's add result.
   */
  public boolean addTracked( Region region ) {
    return _state.getDefaultTrackedSet().add( region );
  }

  protected final Region getRegion( ILValue lvalue ) {
    return USimulationStateReading.getRegion( this.getState().getSimulationState(), lvalue );
  }

  @Override
  public void regionRemoval( Region region ) {
    RuleState state = this.getState();
    if( region == null || state.isRegionWaitForPointerDeref( region )
        || state.isRegionWaitForDoublePointerDeref( region ) ) {
      return;
    }

    //Checks if any set contains removed region - the set's listener is notified only if removed region really was in tracked set
    for( TrackedSet trackedSet : state.getTrackedSetsArrayList() ) {
      // Each set is checked independently. A region held in two sets is removed from both, and
      // both listeners are notified.
      if( trackedSet.remove( region ) ) {
        trackedSet.getListener().regionRemoved( region );
      }
    }
  }

  @Override
  public boolean shouldPerformSimulation( IPathElement cfgElement ) {
    return !isCancelingInstruction();
  }

  public final boolean isCancelingInstruction() {
    return this.getViolationCheckResult().getPathBuildingInstruction().isCancelingInstruction();
  }

  public final ViolationCheckResult getViolationCheckResult() {
    return _violationCheckResult;
  }

  public void resetViolationCheckResult() {
    _violationCheckResult.reset();
  }

  public boolean hasViolation() {
    return _violationCheckResult.getViolation() != null;
  }

  /**
   * Uses the descriptor's first error message pattern. An empty pattern array throws
   * ArrayIndexOutOfBoundsException here.
   */
  public final void violate( Region causeRegion, IRuleEnforcer enforcer ) {
    this.violate( causeRegion, enforcer, enforcer.getDescriptor().getErrorMessagePatterns()[ 0 ] );
  }

  /**
   * The cause region is not part of the Violation. It is stored on the default tracked set, where
   * canBeRemoved reads it to keep that region alive.
   */
  public final void violate( Region causeRegion, IRuleEnforcer enforcer, String sErrorMessagePattern ) {
    TrackedSet trackedSet = this.getState().getDefaultTrackedSet();
    violate( enforcer, sErrorMessagePattern );
    trackedSet.setCauseRegion( causeRegion );
  }

  public final void violate( IRuleEnforcer enforcer, String sErrorMessagePattern ) {
    // The current path is wrapped in a FinishedFlowPath, so the violation refers to the path as it
    // stands at this element.
    this.violate( new FinishedFlowPath( this.getState().getPath() ), enforcer, sErrorMessagePattern );
  }

  public final void violate( FinishedFlowPath path, IRuleEnforcer enforcer, String sErrorMessagePattern ) {
    // The violation starts at the path's violation beginning pointer, not at the current element.
    Violation violation = new Violation( path, path.getFlowPath().getViolationBeginningPointer(), enforcer, sErrorMessagePattern, 'P' );
    _violationCheckResult.setViolation( violation );
  }

  public final void violate( Violation violation ) {
    _violationCheckResult.setViolation( violation );
  }

  /**
   * Only the default tracked set is consulted. On a hit, the region becomes the cause region and
   * true is returned.
   */
  public final boolean checkViolation( Region region, IRuleEnforcer enforcer ) {
    final RuleState ruleState = this.getState();
    final TrackedSet trackedSet = ruleState.getDefaultTrackedSet();
    if( trackedSet.contains( region ) ) {
      this.violate( region, enforcer );
      return true;
    }

    return false;
  }

  /**
   * Check if the rule is being performed forward.
   *
   * @return If <code>true</code>, the rule is being performed forward; if <code>false</code> then it is backward.
   */
  protected boolean isForwardDirection() {
    // This is an identity comparison with the forward provider singleton. EmptyRuleListener
    // overrides it because its empty provider would always yield false here.
    return this.getTransferProvider() == ForwardTransferProvider.INSTANCE;
  }

  /**
   * Allows the implementation of the creation two path of paths (one with the address and one without) by creating the error on the path with the given transition.<br>
   * Example:
   * <pre>
   * if( isForwardDirection() ) {
   *   if( _forwardTracked.containsKey( region ) ) {
   *     violateAndContinue( new MyTransition() );
   *     return;
   *   }
   * }
   *
   * class MyTransition extends RuleListener.ViolationTransition {
   *
   *    protected MyTransition() {
   *      super( RuleListener.this.getState(), _ruleEnforcer );
   *    }
   * }
   * </pre>
   *
   * @param transition - transaction created in case of a violation.
   */
  public final void violateAndContinue( ViolationTransition transition ) {
    RuleState state = getState();

    FlowPath path = getPath();
    // A path of one element gets the violating transition applied directly. Longer paths branch
    // into DummyStateTransition.INSTANCE and the given transition, so only one branch carries the
    // violation.
    if( path.getSize() == 1 ) {
      transition.apply( state );
    }
    else {
      state.getStateTransitions().branch( state, new IStateTransition[] { DummyStateTransition.INSTANCE, transition } );
    }
  }

  public static RuleListener createEmpty( RuleState ruleState, boolean bForwardDirection ) {
    return new EmptyRuleListener( ruleState, bForwardDirection );
  }

  /**
   * A state transition that records a violation on the listener of the state it is applied to. It
   * also copies that violation into the state captured at construction.
   */
  public static class ViolationTransition implements IStateTransition {

    private static final long serialVersionUID = 1L;

    /**
     * Transient, so it is null after deserialisation. That is why apply checks it before use.
     */
    private final transient RuleState _ruleState;
    private final IRuleEnforcer       _enforcer;

    protected ViolationTransition( RuleState ruleState, IRuleEnforcer enforcer ) {
      _ruleState = ruleState;
      _enforcer = enforcer;
    }

    @Override
    public void apply( RuleState ruleState ) {
      //Violate with correct cause region
      ruleState.getRuleListener().violate( getCauseRegion( ruleState ), _enforcer, getErrorMessage() );

      //Update violation check result of transited state too
      if( _ruleState != null ) {
        // Mirrors the violation just set on the applied state's listener, so the pre-transition
        // state reports the same violation object.
        _ruleState.getRuleListener().getViolationCheckResult().setViolation( (Violation)ruleState.getRuleListener().getViolationCheckResult().getViolation() );
      }
    }

    protected String getRuleId() {
      return _enforcer.getDescriptor().getRuleDescription().getRuleId();
    }

    protected String getErrorMessage() {
      return _enforcer.getDescriptor().getErrorMessagePatterns()[ 0 ];
    }

    /**
     * @return cause region for the violation. Override this method when returned cause region isn't the first one
     *         tracked within tracked set of rule listener.
     */
    protected Region getCauseRegion( RuleState ruleState ) {
      // Takes the first element the container's iterator yields. An empty default set makes next()
      // throw NoSuchElementException.
      return ruleState.getDefaultTrackedSet().getContainer().iterator().next();
    }

    /**
     * @return rule state before the violation occurs. Traces of the violation will be stored in transited state.
     */
    protected final RuleState getState() {
      return _ruleState;
    }

    @Override
    public final void simulationStateUnshared( RuleState ruleState ) {
      // ignored
    }
  }

  /**
   * Listener with no rule logic. Its direction and binary-method execution mode are fixed at
   * construction, its transfer provider ignores copies, and its presentation is labelled "N" over
   * all tracked sets.
   */
  public static class EmptyRuleListener extends RuleListener {

    private final boolean                    _forwardDirection;
    private final BinaryMethodsExecutionMode _binaryMethodExecMode;

    /**
     * Uses the default binary-methods execution mode.
     */
    public EmptyRuleListener( RuleState ruleState, boolean forwardDirection ) {
      this( ruleState, forwardDirection, BinaryMethodsExecutionMode.EXECUTION_MODE_DEFAULT );
    }

    public EmptyRuleListener( RuleState ruleState, boolean forwardDirection, BinaryMethodsExecutionMode methodExecutionMode ) {
      super( ruleState );
      _forwardDirection = forwardDirection;
      _binaryMethodExecMode = methodExecutionMode;
    }

    @Override
    public PresentationInformation getPresentation() {
      return new PresentationInformation( "N", this.getState().getTrackedSetsArrayList() );
    }

    @Override
    public ITransferProvider getTransferProvider() {
      return _EMPTY_TRANSFER_PROVIDER;
    }

    @Override
    public BinaryMethodsExecutionMode getBinaryMethodsExecutionMode() {
      return _binaryMethodExecMode;
    }

    @Override
    protected boolean isForwardDirection() {
      return _forwardDirection;
    }
  }

  @Override
  public BinaryMethodsExecutionMode getBinaryMethodsExecutionMode() {
    return BinaryMethodsExecutionMode.EXECUTION_MODE_DEFAULT;
  }

  @Override
  public boolean initializeNotUsedFields() {
    return false;
  }

  /**
   * Undefined behavior is allowed only for enforcers traversing all paths beginning with the method leader.
   */
  @Override
  public boolean undefinedBehaviorAllowed() {
    return this.getState().getEnforcer() instanceof TraverseAllPathsBeginWithMethodLeaderRuleEnforcer;
  }

  /**
   * Every region except the default set's cause region may be removed. When no cause region is
   * set, equals against null is false, so the region is removable.
   */
  @Override
  public boolean canBeRemoved( Region region ) {
    return !region.equals( this.getState().getDefaultTrackedSet().getCauseRegion() );
  }

  /**
   * Returns the default tracked set of the rule state.
   */
  public TrackedSet getPresentationTrackedSet() {
    return this.getState().getDefaultTrackedSet();
  }

  @Override
  public String toString() {
    return "Listener " + this.getClass() + IStringConstants.LINE_SEPARATOR + "State:" + IStringConstants.LINE_SEPARATOR + this.getState() + IStringConstants.LINE_SEPARATOR;
  }

  private Collection<Region> collectCurrentMethodRegions( PathSimulationState simulationState,
                                                          boolean bShouldAddReturnedRegion ) {
    Collection<Region> result = new LinkedHashSet<Region>();
    IMethodVariables methodVariables = simulationState.getEnvironment().peekCallStackVariables();

    result.addAll( Arrays.asList( methodVariables.getActualParameterRegions() ) );
    Region targetObjectRegion = methodVariables.getTargetObjectRegion();
    if( targetObjectRegion != null ) {
      addRegion( result, simulationState, targetObjectRegion );
    }

    if( bShouldAddReturnedRegion ) {
      Region returnedRegion = methodVariables.getReturnedRegion();
      if( returnedRegion != null ) {
        addRegion( result, simulationState, returnedRegion );
      }
    }

    GlobalVariable[] globals = this.getState().getEnforcer().getPathBuildingEnvironment()
      .getGlobalsMap()
      .getAccessedGlobals( methodVariables.getMethod() );
    for( GlobalVariable global : globals ) {
      result.add( USimulationStateReading.getRegion( simulationState, global ) );
    }

    return result;
  }

  /**
   * Example: a scalar region r that references an array element region e of array A adds r, then
   * e, then A. A region already present returns at once.
   */
  private void addRegion( Collection<Region> result, PathSimulationState simulationState, Region region ) {
    // stops on already collected regions, so cycles end here
    if( result.add( region ) ) {
      if( region instanceof ScalarRegion ) {
        Region target = USimulationStateReading.getReferenceTarget( simulationState, region );
        if( target != null ) {
          addRegion( result, simulationState, target );
        }
      }
      for( SubRegionBinding binding : simulationState.getSubRegionBindings( region ) ) {
        if( binding instanceof ArrayElementBinding ) {
          addRegion( result, simulationState, binding.getContainingRegion() );
        }
      }
    }
  }

  /**
   * All five error callbacks only mark the state as having found a simulation error. The error
   * kind and its arguments are not kept.
   */
  @Override
  public void errorArrayOutOfBounds() {
    this.getState().setSimulationErrorFound();
  }

  @Override
  public void errorDivisionByZero( ISimpleExpression divisor ) {
    this.getState().setSimulationErrorFound();
  }

  @Override
  public void errorInvalidCast() {
    this.getState().setSimulationErrorFound();
  }

  @Override
  public void errorNullPointerDereference( Region reference ) {
    this.getState().setSimulationErrorFound();
  }

  @Override
  public void errorNumberFormat() {
    this.getState().setSimulationErrorFound();
  }

  /**
   * New cast facts are applied only when the path's simulation context runs in the forward
   * direction.
   */
  @Override
  public boolean shouldApplyNewCastFacts() {
    return _state.getPath().getSimulationContext().getDirection().equals( ForwardSimulationDirection.INSTANCE );
  }

  @Override
  public void initializeReference( Region reference, Region referenceNullOrNew ) {
    getState().swapInitializedRegion( reference, referenceNullOrNew );
  }

  //////////////////////////////////////////////////////////////////////////////////////////////////////

  private final static IMethodAnalysisGuide.VirtualCallTargetsAnalysisType _DEFAULT_TARGETS_ANALYSIS_TYPE = IMethodAnalysisGuide.VirtualCallTargetsAnalysisType.EXCLUSIVE_UNKNOWN_TARGETS;

  /**
   * Ignores every region copy, so nothing tracked follows a copied value under this provider.
   */
  public static final ITransferProvider _EMPTY_TRANSFER_PROVIDER = new ITransferProvider() {

                                                                   @Override
                                                                   public void regionCopy( TrackedSet trackedSet, Region from, Region to ) {
                                                                   }
                                                                 };
}
