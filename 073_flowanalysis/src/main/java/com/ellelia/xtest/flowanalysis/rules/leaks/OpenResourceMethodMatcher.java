/*
 * Finds calls modelled as acquiring a resource and starts tracking the acquired region so a leak
 * rule can later check its release. For each suspicious method entry, getViolationCauseDetector
 * reads the open-resource aspect and the force-analysis property and picks a listener. A
 * ResourceAllocationCauseDetector inspects the call's exit in the caller; a MethodAnalyser first
 * walks the callee body and then hands over to that detector; an InMethodSuspiciousPointMatcher
 * branches the state whenever an acquiring call is entered inside a force-analysed method. At the
 * exit the detector builds one ResourceMatcherStateTransition per kept region, applying it
 * directly or branching, and each transition constrains return value and parameters, tracks the
 * region and calls onResourceOpened.
 */
package com.ellelia.xtest.flowanalysis.rules.leaks;

import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IReturnStatement;
import com.ellelia.xtest.flowanalysis.cfg.element.IScopeEnd;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.rules.DummyStateTransition;
import com.ellelia.xtest.flowanalysis.rules.IStateTransition;
import com.ellelia.xtest.flowanalysis.rules.RuleListener;
import com.ellelia.xtest.flowanalysis.rules.RuleListenerActivation;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.TrackedSet;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.forward.SuspiciousMethodMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.IMethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.matchers.NonNullRegionMatcher;
import com.ellelia.xtest.flowanalysis.rules.util.ULValueConstraint;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.UModelGeneralType;
import com.ellelia.xtest.language.api.models.ILValueConstraint;
import com.ellelia.xtest.language.api.models.IMethodDescriptor;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.MultiAspectModelDescriptor;
import com.ellelia.xtest.language.api.models.ResourceMethodDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply onResourceOpened and may override filterRegions to narrow which acquired
 * regions are tracked.
 */
public abstract class OpenResourceMethodMatcher extends SuspiciousMethodMatcher
{

  protected OpenResourceMethodMatcher( SimulationBasedRuleEnforcer.RuleState state,
                                       IMethodCallMatcher<MultiAspectModelDescriptor> openResourceMatcher )
  {
    super( state );
    _openResourceMatcher = openResourceMatcher;
  }

  @Override
  protected final RuleListener getViolationCauseDetector( MethodEntering suspiciousMethodEntering )
  {
    SimulationBasedRuleEnforcer.RuleState state = getState();

    // A null descriptor means the entered call is not modelled, so no listener is created.
    final MultiAspectModelDescriptor descriptor =
      _openResourceMatcher.getAssociatedObject( suspiciousMethodEntering.getMethodCall(),
                                                suspiciousMethodEntering.getTargetMethod(),
                                                state.getSimulationState() );
    if( descriptor == null ) {
      return null;
    }
    IMethodDescriptor aquireDescriptor =
      descriptor.getMethodDescriptor( ModelAspectId.OPEN_RESOURCE_MODEL );
    boolean forceAnalysis =
      descriptor.isPropertySet( ModelAspectId.FORCEANALYSIS_METHOD );

    // Four cases: acquiring and forced gives MethodAnalyser; acquiring only gives
    // ResourceAllocationCauseDetector; forced only gives InMethodSuspiciousPointMatcher; neither
    // gives null.
    if( aquireDescriptor != null ) { // if the method is a (re)source-acquiring method
      if( forceAnalysis ) {
        // analyze the method body first, then the returned resource in caller
        return new MethodAnalyser( state, suspiciousMethodEntering, descriptor );
      }
      else { // analyze the returned resource's reference in caller
        return new ResourceAllocationCauseDetector( state, suspiciousMethodEntering, descriptor );
      }
    }
    else {
      if( forceAnalysis ) {
        return new InMethodSuspiciousPointMatcher( state );
      }
    }
    return null;
  }

  /**
   * By default keeps every index, so three regions give [0, 1, 2]. An override may drop indexes,
   * and an empty result makes isSuspiciousPoint reject the exit.
   */
  protected List<Integer> filterRegions( Region[] allRegions )
  {
    List<Integer> outList = new ArrayList<Integer>();
    for( int i = 0; i < allRegions.length; i++ ) {
      outList.add( Integer.valueOf(i) );
    }
    return outList;
  }

  /**
   * Invoked from a transition once addTracked has accepted the resource region, and receives the
   * call of the suspicious method entry together with its model descriptor.
   */
  protected abstract void onResourceOpened( IMethodCall methodCall,
                                            MultiAspectModelDescriptor descriptor,
                                            SimulationBasedRuleEnforcer.RuleState ruleState );

  /**
   * Walks the acquiring method's body. When a scope end or return is met at the call-stack depth
   * recorded at construction, it activates a ResourceAllocationCauseDetector for the same entry
   * and descriptor.
   */
  private final class MethodAnalyser extends ForwardViolationDetector
  {
    private final int _callStackIndicator;
    private final MethodEntering _suspiciousMethod;
    private final MultiAspectModelDescriptor _descriptor;

    protected MethodAnalyser( SimulationBasedRuleEnforcer.RuleState state,
                              MethodEntering suspiciousMethod,
                              MultiAspectModelDescriptor descriptor )
    {
      super( state );
      // Depth at creation; comparing against it keeps scope ends and returns of calls nested
      // deeper in the body from triggering the hand-over.
      _callStackIndicator = state.getPath().getForwardContext().getCallStack().size();
      _suspiciousMethod = suspiciousMethod;
      _descriptor = descriptor;
    }

    @Override
    public Boolean shouldProcessMethodBody()
    {
      return Boolean.TRUE;
    }

    @Override
    public void preInitialization( IPathElement element )
    {
      SimulationBasedRuleEnforcer.RuleState ruleState = getState();
      if( (element instanceof IScopeEnd) || (element instanceof IReturnStatement) ) {
        if( ruleState.getPath().getForwardContext().getCallStack().size() == _callStackIndicator ) {
          ruleState.activate(
            new ResourceAllocationCauseDetector( ruleState, _suspiciousMethod, _descriptor ) );
        }
      }
    }

    @Override
    public boolean shouldProcessFurther()
    {
      return true;
    }
  }

  /**
   * Listener for force-analysed methods that are not acquiring themselves; it scans their bodies
   * for entries into acquiring methods.
   */
  private final class InMethodSuspiciousPointMatcher extends ForwardViolationDetector
  {
    private final int _callStackIndicator;

    protected InMethodSuspiciousPointMatcher( SimulationBasedRuleEnforcer.RuleState ruleState )
    {
      super( ruleState );
      // One below the depth at creation, so if created at depth 3, shouldProcessFurther turns
      // false once the stack is back to depth 2.
      _callStackIndicator = getCallStackSize() - 1;
    }

    @Override
    public Boolean shouldProcessMethodBody()
    {
      return Boolean.TRUE;
    }

    @Override
    public void preInitialization( IPathElement element )
    {
      if( element instanceof MethodEntering ) {
        MethodEntering methodEntering = (MethodEntering)element;
        MultiAspectModelDescriptor descriptor =
          _openResourceMatcher.getAssociatedObject( methodEntering.getMethodCall(),
                                                    methodEntering.getTargetMethod(),
                                                    getState().getSimulationState() );
        if( (descriptor != null)
            && (descriptor.getMethodDescriptor( ModelAspectId.OPEN_RESOURCE_MODEL ) != null) )
        {
          // Branching with the dummy transition keeps one state that ignores this call and adds
          // one whose listener tracks it as a cause.
          IStateTransition branchTransition = new CauseMethodDetectorActivation( methodEntering );
          getState().getStateTransitions().branch( getState(),
                                                   new IStateTransition[]{
                                                     DummyStateTransition.INSTANCE,
                                                     branchTransition} );
        }
      }
    }

    @Override
    public boolean shouldProcessFurther()
    {
      return getCallStackSize() != _callStackIndicator;
    }

    /**
     * Looks the descriptor up again in the current state instead of reusing the one found in
     * preInitialization.
     */
    public ResourceAllocationCauseDetector createCauseMethodDetector( MethodEntering methodEntering )
    {
      MultiAspectModelDescriptor descriptor =
        _openResourceMatcher.getAssociatedObject( methodEntering.getMethodCall(),
                                                  methodEntering.getTargetMethod(),
                                                  getState().getSimulationState() );
      return new ResourceAllocationCauseDetector( getState(), methodEntering, descriptor );
    }

    private int getCallStackSize()
    {
      return getState().getPath().getForwardContext().getCallStack().size();
    }
  }

  /**
   * Listener placed on an acquiring call: at the call's exit it decides which of the acquired
   * regions become tracked resources.
   */
  private final class ResourceAllocationCauseDetector extends SuspiciousMethodQualifier
  {

    private final MultiAspectModelDescriptor _descriptor;

    protected ResourceAllocationCauseDetector( SimulationBasedRuleEnforcer.RuleState state,
                                               MethodEntering suspiciousMethod,
                                               MultiAspectModelDescriptor desriptor )
    {
      super( state, suspiciousMethod );
      _descriptor = desriptor;
    }

    @Override
    public void postSimulation( IPathElement el )
    {
      suspiciousPointFound( el );
    }

    @Override
    public boolean isSuspiciousPoint( MethodExit suspiciousPointCandidate )
    {

      // Exits taken by throwing an exception never count, so no resource is tracked on exceptional
      // paths.
      if( UPathElement.isThrowingException( suspiciousPointCandidate ) ) {
        return false;
      }

      IMethodCall methodCall = suspiciousPointCandidate.getMethodCall();
      Region[] regions =
        UResourceLeaks.RESOURCES_TRAVERSER.getAffectedRegionsArray( methodCall,
                                                                    _descriptor.getMethodDescriptor( ModelAspectId.OPEN_RESOURCE_MODEL ),
                                                                    getSimulationContext() );
      // indexes of the regions to be tracked
      List<Integer> affectedRegions = filterRegions( regions );
      if( affectedRegions.size() == 0 ) {
        return false;
      }

      // One transition per kept index. Two regions give two transitions that branch the state,
      // each branch tracking one region, while a single region is applied to the current state
      // without branching.
      IStateTransition[] transitions = new IStateTransition[affectedRegions.size()];
      IMethodCall suspiciousMethodCall = getSuspiciousMethodEntering().getMethodCall();
      for( int i = 0; i < transitions.length; i++ ) {
        transitions[i] = new ResourceMatcherStateTransition( methodCall,
                                                             suspiciousMethodCall,
                                                             affectedRegions.get( i ).intValue() );
      }

      SimulationBasedRuleEnforcer.RuleState state = getState();
      if( transitions.length == 1 ) {
        transitions[0].apply( state );
      }
      else {
        state.getStateTransitions().branch( state, transitions );
      }
      return true;
    }

    protected void onResourceOpened( IMethodCall methodCall,
                                     MultiAspectModelDescriptor descriptor,
                                     SimulationBasedRuleEnforcer.RuleState ruleState )
    {
      OpenResourceMethodMatcher.this.onResourceOpened( methodCall, descriptor, ruleState );
    }

    /**
     * When the state's active listener is a different one, removal is forwarded to it and any
     * violation it found is copied into this listener's result.
     */
    public void regionRemoval( Region region )
    {
      SimulationBasedRuleEnforcer.RuleState state = getState();
      RuleListener ruleListener = state.getRuleListener();
      if( ruleListener != this ) {
        ruleListener.regionRemoval( region );
        IViolation violation = ruleListener.getViolationCheckResult().getViolation();
        if( violation != null ) {
          getViolationCheckResult().setViolation( (Violation)violation );
        }
      }
      else {
        super.regionRemoval( region );
      }
    }

    /**
     * Delegates to the active listener in the same way as regionRemoval.
     */
    public boolean canBeRemoved( Region region )
    {
      SimulationBasedRuleEnforcer.RuleState state = getState();
      RuleListener ruleListener = state.getRuleListener();
      if( ruleListener != this ) {
        return ruleListener.canBeRemoved( region );
      }
      else {
        return super.canBeRemoved( region );
      }
    }

    /**
     * Delegates to the active listener in the same way as regionRemoval.
     */
    public TrackedSet getPresentationTrackedSet()
    {
      SimulationBasedRuleEnforcer.RuleState state = getState();
      RuleListener ruleListener = state.getRuleListener();
      if( ruleListener != this ) {
        return ruleListener.getPresentationTrackedSet();
      }
      else {
        return super.getPresentationTrackedSet();
      }
    }

    /**
     * The callee body is not entered; only its exit in the caller is examined.
     */
    public Boolean shouldProcessMethodBody()
    {
      return Boolean.FALSE;
    }
  }

  /**
   * Applied to a ResourceLeaksRuleState whose listener is a ResourceAllocationCauseDetector, and
   * marks the region at one index of the call's acquired regions as an opened resource.
   */
  private static final class ResourceMatcherStateTransition implements IStateTransition
  {

    ResourceMatcherStateTransition( IMethodCall methodCall,
                                    IMethodCall suspiciousMethodCall,
                                    int affectedRegionIndex )
    {
      _methodCall = methodCall;
      _suspiciousMethodCall = suspiciousMethodCall;
      _affectedRegionIndex = affectedRegionIndex;
    }

    @Override
    public void apply( SimulationBasedRuleEnforcer.RuleState ruleState )
    {
      ResourceLeaksRuleEnforcer.ResourceLeaksRuleState state = (ResourceLeaksRuleEnforcer.ResourceLeaksRuleState)ruleState;
      ResourceAllocationCauseDetector detector =
        (ResourceAllocationCauseDetector)state.getRuleListener();

      MultiAspectModelDescriptor descriptor = detector._descriptor;
      ResourceMethodDescriptor openResourceDescriptor =
        (ResourceMethodDescriptor)descriptor.getMethodDescriptor( ModelAspectId.OPEN_RESOURCE_MODEL );
      // Regions are recomputed against this state's context; the stored index points into the same
      // ordering that was used when the transition was built.
      Region[] regions =
        UResourceLeaks.RESOURCES_TRAVERSER.getAffectedRegionsArray( _methodCall,
                                                                    openResourceDescriptor,
                                                                    state.getSimulationContext() );
      Region resource = regions[_affectedRegionIndex];

      Region returnValue = null;
      // The defined variable is the lvalue that receives the call's result, if there is one.
      ILValue receiver = _methodCall.getDefinedVariable();
      if( receiver != null ) {
        returnValue = USimulationState.getRegion( ruleState.getSimulationContext(),
                                                  receiver );
      }
      IModelGeneralType returnType = _methodCall.getTargetMethod().getReturnGeneralType();
      if( returnValue != null ) {
        // Set return value
        if( openResourceDescriptor.isReturnRefToResource() ) {
          state.getSimulationState().setValue( returnValue,
                                               state.getSimulationState().createReference( resource ) );
        }
        // Set return constraint
        ILValueConstraint constraint = openResourceDescriptor.getReturnValueConstraint();
        // Without a return constraint, a resource that does not match as non-null stops tracking
        // in this state. With one, the constraint is applied first, and the non-null check is
        // skipped only when the receiver is itself the resource.
        if( constraint == null ) {
          if( !NonNullRegionMatcher.INSTANCE.match( resource, ruleState.getSimulationContext() ) ) {
            return;
          }
        }
        else {
          ULValueConstraint.applyRegionConstraint( state, returnValue, constraint );
          if( !returnValue.equals( resource )
              && !NonNullRegionMatcher.INSTANCE.match( resource, ruleState.getSimulationContext() ) )
          {
            return;
          }
        }
      }
      else if( (returnType != null) && !returnType.isVoid() ) {
        // A non-void method with no receiver region only logs a warning, and tracking still
        // proceeds.
        StringBuilder strBuilder = new StringBuilder( _methodCall.getTargetMethod().getName() );
        strBuilder.append( "(...): The method description in parameterization contradicts "
                           + "it's declaration: the declared method is expected to have a "
                           + "return type, but it does not." );
        Logger.INSTANCE.warn( strBuilder.toString() );
      }
      // Set parameters constraint
      if( !setParametersConstraint( state, openResourceDescriptor, resource ) ) {
        return;
      }

      // Only when addTracked returns true is the descriptor recorded, the subclass notified and
      // violation search activated.
      if( ruleState.getRuleListener().addTracked( resource ) ) {
        // Custom models whose target returns neither a pointer nor a by-reference value use the
        // setter with false as second argument.
        if( openResourceDescriptor.isCustom()
            && !UModelGeneralType.isPointerOrByRef( _methodCall.getTargetMethod().getReturnGeneralType() ) )
        {
          state.setResourceOpenDescriptor( openResourceDescriptor, false );
        }
        else {
          state.setResourceOpenDescriptor( openResourceDescriptor );
        }
        detector.onResourceOpened( _suspiciousMethodCall, descriptor, state );
        state.activateViolationSearch();
      }
    }

    /**
     * Returns false to abort tracking. For example, a constrained parameter at index 1 whose
     * region differs from the resource aborts when the resource does not match as non-null.
     */
    private boolean setParametersConstraint( ResourceLeaksRuleEnforcer.ResourceLeaksRuleState state,
                                             ResourceMethodDescriptor openResourceDescriptor,
                                             Region resource )
    {
      ISimpleExpression[] params = _methodCall.getParameters();
      for( int i = 0; i < params.length; i++ ) {
        ILValueConstraint paramConstraint = openResourceDescriptor.getParameterConstraint( i );
        if( paramConstraint != null ) {
          if( params[i] instanceof ILValue ) {
            Region paramRegion =
              USimulationState.getRegion( state.getSimulationContext(), (ILValue)params[i] );
            if( paramRegion != null ) {
              // A parameter holding a reference is constrained at the referenced region, so a
              // pointer argument's constraint lands on its target.
              Region prValue =
                USimulationStateReading.getReferenceTarget( state.getSimulationState(), paramRegion );
              if( prValue != null ) {
                paramRegion = prValue;
              }
              ULValueConstraint.applyRegionConstraint( state, paramRegion, paramConstraint );
              if( !paramRegion.equals( resource )
                  && !NonNullRegionMatcher.INSTANCE.match( resource, state.getSimulationContext() ) )
              {
                return false;
              }
            }

          }
        }
      }
      return true;
    }

    /**
     * Empty, since the transition's fields are final and hold only the calls and an index.
     */
    public void simulationStateUnshared( SimulationBasedRuleEnforcer.RuleState ruleState )
    {
    }

    private final int _affectedRegionIndex;
    private final IMethodCall _methodCall;
    private final IMethodCall _suspiciousMethodCall;
    private static final long serialVersionUID = 4903773201566774261L;
  }

  /**
   * Branch transition that replaces the current InMethodSuspiciousPointMatcher listener with a
   * cause detector for the stored method entry. The state's listener must be that matcher when it
   * runs, or the cast fails.
   */
  private static final class CauseMethodDetectorActivation extends RuleListenerActivation
  {
    CauseMethodDetectorActivation( MethodEntering methodEntering )
    {
      _methodEntering = methodEntering;
    }

    @Override
    protected RuleListener createRuleListener( SimulationBasedRuleEnforcer.RuleState state )
    {
      InMethodSuspiciousPointMatcher detector =
        (InMethodSuspiciousPointMatcher)state.getRuleListener();
      return detector.createCauseMethodDetector( _methodEntering );
    }

    private final MethodEntering _methodEntering;
    private static final long serialVersionUID = 1L;
  }

  private final IMethodCallMatcher<MultiAspectModelDescriptor> _openResourceMatcher;
}
