/*
 * Reports virtual calls made on the receiver object of a method that a subclass marks, through
 * canContainSuspiciousPoint, as able to hold suspicious points. CallInAnalyzedMethodMatcher fires
 * at the leader of such a method, tracks the receiver's region, and swaps in new method-analysis
 * and method-exiting guides on the shared path-building environment; finalizeEnforce puts the
 * all-methods guides back. VirtualCallMatcher then checks each MethodEntering whose target object
 * resolves to a tracked region and reports it. It uses VirtualMethodCallRuleState's depth to stay
 * silent until the reported call has been exited. The matchers write the called method name and
 * the analyzed class name into enforcer fields, and getErrorMessage reads them later.
 */
package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.analyser.IMethodExitingGuide;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.internal.IMethodVariables;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.RuleListener;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.SuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

/**
 * It tracks calls to virtual methods within a given set of methods (e.g. constructors, destructors) If a call appears in the analyzed method
 * to a virtual method, and the <code>this</code> object appears within the target set later on, then violation is reported.
 */
public abstract class VirtualMethodCallRuleEnforcer extends ForwardRuleEnforcer
  {
  /**
   * Whether to report for pure virtual methods only
   */
  private final boolean _bReportAbstractCallsOnly;

  /**
   * Identifier of the method whose leader last matched as a suspicious point; getPenalty compares
   * a call's enclosing method against it, and createSuspiciousPointMatcher resets it to null for
   * each new rule state.
   */
  private ICfgIdentifier _analyzedMethod = null;
  /**
   * Name of the most recently reported called method, written by VirtualCallMatcher and read by
   * getErrorMessage, so it reflects whichever violation wrote it last.
   */
  private String _sCalledMethodName = null;
  /**
   * Declaring type name of the analyzed method, overwritten at each suspicious point and passed as
   * the third message argument.
   */
  private String _sAnalyzedClassName = null;
  /**
   * Chooses violateAndContinue over violate when a violation is found; the one-argument
   * constructor leaves it false.
   */
  private boolean _bContinueAfterViolation = false;
  /**
   * May be null, in which case isDefaultReadObjectMethod never matches and the default-readObject
   * branch in VirtualCallMatcher is never taken.
   */
  private AbstractMethodMatcher<ModelMethodDescriptor> _defaultReadObjectMethodMatcher = null;

  /**
   * Flag determining whether to report on pure virtual methods only.
   */
  public static final String PARAM_REPORT_ABSTRACT_ONLY = "reportAbstractCallsOnly";

  /**
   * Flag determining whether to report a violation after invoking a method marked by {@code defaultReadObjectMethodMatcher}
   */
  public static final String PARAM_VIOLATE_DEFAULT_READ_OBJECT_INVOKED = "violateAfterInvokingDefaultReadObject";

  protected VirtualMethodCallRuleEnforcer( ParameterizableMap parameters )
    {
    // Continuing after a violation is off and no default-readObject matcher is set.
    this( parameters, false, null );
    }

  protected VirtualMethodCallRuleEnforcer( ParameterizableMap parameters, boolean continueAfterViolation,
                                           AbstractMethodMatcher<ModelMethodDescriptor> defaultReadObjectMethodMatcher )
    {
    super( parameters );
    // Read once into a final field, so the value in the map at construction fixes the reporting
    // mode for this enforcer.
    _bReportAbstractCallsOnly = parameters.getBooleanValue( PARAM_REPORT_ABSTRACT_ONLY );
    _bContinueAfterViolation = continueAfterViolation;
    _defaultReadObjectMethodMatcher = defaultReadObjectMethodMatcher;
    }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher( RuleState state )
    {
    // Clears the identifier left by a previous rule state, so getPenalty's identifier test fails
    // until preSimulation records the new analyzed method.
    _analyzedMethod = null;
    return new CallInAnalyzedMethodMatcher( state );
    }

  @Override
  protected ViolationDetector createViolationDetector( RuleState state )
    {
    return new VirtualCallMatcher( state );
    }

  @Override
  protected RuleState createRuleState( FlowPath startingPath, ITrackedSetFactory trackedSetFactory )
    {
    return new VirtualMethodCallRuleState( startingPath, trackedSetFactory );
    }

  @Override
  public String getErrorMessage( IViolation violation, String sPointTrackedVariables )
    {
    // Message arguments are positional: the called method name, then the tracked-variables text,
    // then the analyzed class name.
    return getErrorMessage( violation,
                            new Object[] { _sCalledMethodName, sPointTrackedVariables, _sAnalyzedClassName } );
    }

  @Override
  public void finalizeEnforce()
    {
    super.finalizeEnforce();
    // The suspicious-point matcher replaces both guides on the shared environment; resetting them
    // here keeps that restriction from carrying over into later analyses.
    getPathBuildingEnvironment().setMethodAnalysisGuide( IMethodAnalysisGuide.ALL_METHODS );
    getPathBuildingEnvironment().setMethodExitingGuide( IMethodExitingGuide.ALL_METHODS );
    }

  /**
   * A method should be reported on only if it is virtual and its call carries flag 16; when reporting abstract calls only,
   * the method must also be abstract.
   * 
   * @param method called method to check
   * @param methodCall called method's call
   */
  private boolean shouldReportOnMethod( IModelMethod method, IMethodCall methodCall )
    {
    boolean bReport = false;
    // Both conditions are required: the method must be virtual and the call must carry flag
    // CALL_VIRTUAL.
    if( UFlags.isVirtual( method.getFlags() ) && UCfeFlags.testFlag( methodCall, UCfeFlags.CALL_VIRTUAL ) )
      {
      // With reportAbstractCallsOnly false every call that passes the virtual test is reported;
      // with it true only calls to abstract methods are.
      bReport = _bReportAbstractCallsOnly ? UFlags.isAbstract( method.getFlags() ) : true;
      }
    return bReport;
    }

  /**
   * Returns a different message when a pure virtual method is called.
   */
  private String getErrorMessagePattern( IModelMethod calledMethod )

    {
    boolean bIsAbstract = UFlags.isAbstract( calledMethod.getFlags() );
    String[] asErrorMessagePatterns = getDescriptor().getErrorMessagePatterns();
    // Index 0 is the plain pattern and index 1 the one for abstract targets, so the descriptor
    // must supply at least two patterns, as both rule classes shown do.
    return bIsAbstract ? asErrorMessagePatterns[1] : asErrorMessagePatterns[0];
    }

  /**
   * An element can be a suspicious point if it is the leader of a method that may contain suspicious points and has a source location.
   */
  @Override
  public boolean canBeSuspiciousPoint( IPathElement element )
    {
    // All three conditions must hold: the enclosing method qualifies under the subclass's test,
    // the element is its method's leader, and it has a source location to report at.
    return canContainSuspiciousPoint( element.getCfgElement().getCfg().getMethod() ) &&
           UControlFlowElement.isMethodLeader( element.getCfgElement() ) &&
           element.getCfgElement().getSourceLocation() != null;
    }

  /**
   * Matcher looking for any call to a virtual method in any analyzed method.
   */
  private class CallInAnalyzedMethodMatcher extends ForwardSuspiciousPointMatcher
    {
    protected CallInAnalyzedMethodMatcher( RuleState ruleState )
      {
      super( ruleState );
      }

    @Override
    public boolean preSimulation( IPathElement element )
      {
      IMethodCfg cfg = element.getCfgElement().getCfg();
      IModelMethod method = cfg.getMethod();
      if( VirtualMethodCallRuleEnforcer.this.canBeSuspiciousPoint( element ) )
        {
        PathSimulationState state = getState().getSimulationState();
        // The receiver region is taken from the first entry of the call-stack variable list;
        // adding it to the tracked set is what later lets getViolationRegion recognise calls on
        // that object.
        IMethodVariables methodVars = state.getEnvironment().getCallsStackVariables().get( 0 );
        Region thisRegion = methodVars.getTargetObjectRegion();
        addTracked( thisRegion );

        // Recorded here so that the error message and the penalty check both refer to the method
        // where this point matched.
        _sAnalyzedClassName = method.getDeclaringType().getName();
        _analyzedMethod = cfg.getIdentifier();

        // This guide replaces the environment's current one and stays in effect until
        // finalizeEnforce restores the all-methods guide.
        getPathBuildingEnvironment().setMethodAnalysisGuide( new IMethodAnalysisGuide()
          {
          public VirtualCallTargetsAnalysisType getVirtualCallTargetsAnalysisType( FlowPath path )
            {
            return VirtualCallTargetsAnalysisType.EXCLUSIVE_UNKNOWN_TARGETS;
            }

          public int getPenalty( FlowPath path, MethodCallPathElement methodCallPathElement )
            {
            IModelMethod calledMethod = methodCallPathElement.getTargetMethod();
            IMethodCall methodCall = methodCallPathElement.getMethodCall();

            ITyped targetObject = methodCall.getBinaryDescriptor().getTargetObject();
            // Only receivers that are l-values can be resolved to a region; any other call gets a
            // penalty of 0.
            if( targetObject instanceof ILValue )
              {
              Region regionToCheck = USimulationState.getRegion( path.getSimulationContext(),
                                                                 (ILValue)targetObject );
              Region violationRegion = getViolationRegion( regionToCheck, getState() );
              // The maximum penalty goes to a call on the tracked object made directly from the
              // analyzed method into another method that can itself hold suspicious points, for
              // example one constructor calling another on the same object under the constructor
              // rule; every other call costs 0.
              if( violationRegion != null &&
                  _analyzedMethod != null &&
                  _analyzedMethod.equals( methodCall.getCfg().getIdentifier() ) &&
                  canContainSuspiciousPoint( calledMethod ) )
                {
                return Integer.MAX_VALUE;
                }
              }
            return 0;
            }

          public boolean enterToMethods( FlowPath path, MethodCallPathElement methodCallPathElement )
            {
            return true;
            }

          public boolean allowPathWithoutMethodEntering( FlowPath path,
                                                         MethodCallPathElement methodCallPathElement )
            {
            return true;
            }

          } );
        // Like the analysis guide, this stays set until finalizeEnforce replaces it.
        getPathBuildingEnvironment().setMethodExitingGuide( IMethodExitingGuide.DONT_EXIT );
        return true;
        }
      return false;
      }
    }

  /**
   * Matcher looking for any call reaching the <code>this</code> variable within the set of methods that it started looking into.
   */
  private class VirtualCallMatcher extends ForwardViolationDetector
    {
    protected VirtualCallMatcher( RuleState ruleState )
      {
      super( ruleState );
      }

    @Override
    public boolean preSimulation( IPathElement element )
      {
      VirtualMethodCallRuleState ruleState = (VirtualMethodCallRuleState)getState();
      if( element instanceof MethodEntering )

        {
        MethodEntering entering = ((MethodEntering)element);
        final IModelMethod calledMethod = entering.getTargetMethod();
        IMethodCall methodCall = entering.getMethodCall();
        ITyped targetObject = methodCall.getBinaryDescriptor().getTargetObject();

        // With the parameter off, entering a method that the default-readObject matcher accepts
        // returns false, the only false result of this detector; with a null matcher this branch
        // is never taken.
        if( !reportWhendDefaultReadObjectIsInvoked() && isDefaultReadObjectMethod( calledMethod ) )
          {
          return false;
          }

        if( targetObject instanceof ILValue )
          {
          Region regionToCheck = USimulationState.getRegion( getSimulationContext(), (ILValue)targetObject );

          Region violationRegion = getViolationRegion( regionToCheck, ruleState );
          // canViolate is false while a depth is recorded, so a virtual call on the tracked object
          // inside an already reported call is not reported again.
          if( violationRegion != null && shouldReportOnMethod( calledMethod, methodCall ) && ruleState.canViolate() )
            {
            _sCalledMethodName = calledMethod.getName();
            // Stores the call-stack size at this entering; for example, a recorded 3 is cleared
            // only when a MethodExit is later seen with a stack size of 2.
            ruleState.setDepth( getPath().getForwardContext().getCallStack().size() );

            if( _bContinueAfterViolation )
              {
              // The transition fetches its message pattern from the captured calledMethod, which
              // is why that local is final.
              violateAndContinue( new RuleListener.ViolationTransition( ruleState, VirtualMethodCallRuleEnforcer.this )
                {
                private static final long serialVersionUID = -2674926435726520310L;

                @Override
                protected String getErrorMessage()
                  {
                  return VirtualMethodCallRuleEnforcer.this.getErrorMessagePattern( calledMethod );
                  }
                } );
              }
            else
              {
              // Reports directly against the tracked region that the call's receiver resolved to.
              violate( violationRegion,
                       VirtualMethodCallRuleEnforcer.this,
                       getErrorMessagePattern( calledMethod ) );
              }
            }
          }
        }
      else if( element instanceof MethodExit &&
               getPath().getForwardContext().getCallStack().size() == ruleState.getDepth() - 1 )
        {
        // Only an exit whose stack size is one below the recorded depth clears it; exits at any
        // other size leave reporting suppressed.
        ruleState.resetDepth();
        }
      return true;
      }
    }

  /**
   * Extension of current rule state which additionally keeps track of call stack depth when a virtual method is invoked.
   */
  private class VirtualMethodCallRuleState extends RuleState
    {
    //NOTE: -1 is the default value
    private int depthCounter = -1;

    /**
     * A depth of -1 means no reported call is open; only VirtualCallMatcher sets or resets it.
     */
    public VirtualMethodCallRuleState( FlowPath path, ITrackedSetFactory trackedSetFactory )
      {
      super( path, trackedSetFactory );
      }

    public void resetDepth()
      {
      depthCounter = -1;
      }

    public int getDepth()
      {
      return depthCounter;
      }

    public void setDepth( int depth )
      {
      depthCounter = depth;
      }

    public boolean canViolate()
      {
      return depthCounter == -1;
      }
    }

  /**
   * Checks if method is default readObject method.
   * 
   * @param method method to check
   */
  private boolean isDefaultReadObjectMethod( IModelMethod method )
    {
    if( _defaultReadObjectMethodMatcher != null && _defaultReadObjectMethodMatcher.match( method ) )
      {
      return true;
      }
    return false;
    }

  protected final boolean reportWhendDefaultReadObjectIsInvoked()
    {
    // Boolean.TRUE.equals yields false for anything other than a true value, so only an explicit
    // true lets default-readObject calls be checked.
    return Boolean.TRUE.equals( getRuleParameters().getBooleanValue( PARAM_VIOLATE_DEFAULT_READ_OBJECT_INVOKED ) );
    }

  private boolean isTrackedRegion( RuleState state, Region region )
    {
    return state.getDefaultTrackedSet().contains( region );
    }

  private Region getViolationRegion( Region region, RuleState state )
    {
    // A null region is never a violation; otherwise the region counts only if it is in the default
    // tracked set, where preSimulation placed the receiver.
    if( region == null )
      {
      return null;
      }

    if( isTrackedRegion( state, region ) )
      {
      return region;
      }
    return null;
    }

  @Override
  public boolean usesSlices()
    {
    return true;
    }
  }
