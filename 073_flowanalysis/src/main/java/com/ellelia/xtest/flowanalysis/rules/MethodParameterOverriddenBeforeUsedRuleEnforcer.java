/*
 * Reports method parameters that are given a new value before they are read. Suspicious points are
 * method leaders. There the matcher adds each parameter's environment region to the path's tracked
 * set, records it in maps keyed by parameter id, and keeps path building inside the current
 * method. As each path is simulated, the violation detector first clears any tracked parameter
 * that the element reads. It then marks a still-tracked parameter that the element assigns as
 * overwritten and extends that parameter's violation path. Per-path flags live in the rule state
 * and merged flags in the enforcer's maps; postBuildPaths turns the merged flags into violations,
 * and finalizeEnforce restores the guides and empties the maps.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.analyser.IMethodExitingGuide;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.IPathGrowthListener;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.MultiplePathsWithSameCausePresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Environment;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IDefinition;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.ISimpleAssignment;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.MethodParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.ArrayElementAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.IExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.IParameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.Operator;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.OperatorExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.scoped.Parameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.cfg.expression.operator.value.UnaryOperator;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueTraverser;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueVisitor;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UFlags;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Enforcer of the rule detecting method parameters overwritten before being used.
 */
public class MethodParameterOverriddenBeforeUsedRuleEnforcer extends ForwardRuleEnforcer {

  public MethodParameterOverriddenBeforeUsedRuleEnforcer( ParameterizableMap options, IRuleDescriptor descriptor ) {
    super( options, descriptor );
  }

  /**
   * Method returns true if suspicious point can occur in this method.
   * Method must have at least one parameter - otherwise we returns false
   * to avoid scaning such a methods.
   */
  public boolean canContainSuspiciousPoint( IModelMethod method ) {
    // Returns true only for a non-null method whose parameter type array is non-null and has at
    // least one entry. A method without parameters has nothing to track, so its paths are not
    // scanned.
    if( method != null ) {
      IModelGeneralType[] parametersGeneralTypes = method.getParameterGeneralTypes();
      if( null != parametersGeneralTypes && parametersGeneralTypes.length > 0 ) { return true; }
    }
    return false;
  }

  public boolean canBeSuspiciousPointImpl( IPathElement element ) {
    // Only method leaders can start tracking, because the matcher takes the parameters' regions
    // from the environment at that element.
    return UControlFlowElement.isMethodLeader( element.getCfgElement() );
  }

  /**
   * Region each registered parameter had at its method leader, keyed by parameter id. The detector
   * tests the current path's tracked set against these regions to decide whether a parameter is
   * still neither read nor overwritten on that path.
   */
  protected final HashMap<Integer, Region> _overriddenParameterToRegion = new HashMap<Integer, Region>();
  /**
   * Parameters registered at a method leader, keyed by id. Membership here is what lets the usage
   * detector report an lvalue at all, and postBuildPaths uses it to render the parameter's name.
   */
  protected final HashMap<Integer, IParameter> _idToParameter = new HashMap<Integer, IParameter>();

  /**
   * Per parameter id, the path shown in a violation. It starts as a path holding just the leader
   * element and gains the overwriting element of each path on which the parameter is first
   * overwritten, unless that element is already on it.
   */
  protected final HashMap<Integer, FlowPath> _overriddenViolationPath = new HashMap<Integer, FlowPath>();

  /**
   * Flags merged over all simulated paths. A parameter is reported only if some path overwrote it,
   * no path marked it as correctly used, and no cut-off path still tracked its region when it was
   * cancelled.
   */
  protected final HashMap<Integer, SingleMethodParameterDescription> _globalParameterUsageMap = new HashMap<Integer, SingleMethodParameterDescription>();

  /**
   * Usage flags of one parameter. They are kept both per path, in the rule state, and merged
   * across paths, in the enforcer's map.
   */
  protected static class SingleMethodParameterDescription implements IDeepCloneable {
    public boolean _isCorrectlyUsed = false;
    public boolean _isOverriden = false;
    /**
     * Starts true and is set to false only by the cancellation listener.
     */
    public boolean _isNotCancelled = true;

    protected SingleMethodParameterDescription( boolean isCorrectlyUsed, boolean isOverriden ) {
      _isCorrectlyUsed = isCorrectlyUsed;
      _isOverriden = isOverriden;
    }

    public boolean isNotCancelled() {
      return _isNotCancelled;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
      // Builds a new description from the two usage flags; the clones table is not used because
      // the object holds only booleans.
      SingleMethodParameterDescription clone = new SingleMethodParameterDescription( _isCorrectlyUsed, _isOverriden );
      return clone;
    }

  }

  @Override
  public void finalizeEnforce() {
    // The base finalization runs first. Afterwards the guides that the leader matcher narrows to
    // DONT_EXIT and DONT_ENTER are set back to ALL_METHODS, and all four maps are emptied, so a
    // later enforcement on this instance starts without earlier results.
    super.finalizeEnforce();
    getPathBuildingEnvironment().setMethodExitingGuide( IMethodExitingGuide.ALL_METHODS );
    getPathBuildingEnvironment().setMethodAnalysisGuide( IMethodAnalysisGuide.ALL_METHODS );
    _overriddenViolationPath.clear();
    _globalParameterUsageMap.clear();
    _overriddenParameterToRegion.clear();
    _idToParameter.clear();
  }

  protected boolean isParameterGlobalyAlreadyMarkedAsCorrect( IParameter parameter ) {
    // An id that was never registered counts as not correct. Once the flag is true, the detector
    // no longer removes that parameter's region when another path reads it.
    SingleMethodParameterDescription description = _globalParameterUsageMap.get( parameter.getId() );
    if( description == null ) {
      return false;
    }
    return description._isCorrectlyUsed;
  }

  protected boolean isParameterGlobalyAlreadyOverriden( IParameter parameter ) {
    // An id that was never registered counts as not overwritten.
    SingleMethodParameterDescription description = _globalParameterUsageMap.get( parameter.getId() );
    if( description == null ) {
      return false;
    }
    return description._isOverriden;
  }

  @Override
  public IPathBuilderListener getPathBuilderListener() {
    // A new listener is made per call, but it reads and writes only the enforcer's maps, so all
    // listeners work on the same state.
    return new OverriddenParameterMethodPathBuilderListener();
  }

  @Override
  public IPresentationProvider getPresentationProvider( IViolation violation ) {
    // The presentation is built from the violation's path, which postBuildPaths takes from the
    // merged violation path of the parameter.
    return new MultiplePathsWithSameCausePresentationProvider( violation.getPath() );
  }

  @Override
  protected RuleState createRuleState( FlowPath startingPath, ITrackedSetFactory trackedSetFactory ) {
    // The rule state created here holds the per-path usage flags that the detector consults.
    return new OverriddenParameterCodeRuleState( startingPath, trackedSetFactory );
  }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher( RuleState state ) {
    return new OverriddenMethodParameterSuspiciousLeaderMatcher( state );
  }

  @Override
  protected ViolationDetector createViolationDetector( RuleState state ) {
    return new OverridenMethodParameterViolationDetector( state );
  }

  /**
   * Per-path state. Besides the base state's tracked set, it keeps the parameter usage flags seen
   * on this path, keyed by parameter id.
   */
  public class OverriddenParameterCodeRuleState extends RuleState {
    private HashMap<Integer, SingleMethodParameterDescription> localStateParameterUsageMap = new HashMap<Integer, SingleMethodParameterDescription>();

    public OverriddenParameterCodeRuleState( FlowPath path, ITrackedSetFactory trackedSetFactory ) {
      super( path, trackedSetFactory );
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
      OverriddenParameterCodeRuleState clone = (OverriddenParameterCodeRuleState)super.deepClone( clones );
      // A new HashMap is made before the values are copied, so the clone never shares the map
      // instance with this state, and a put on one does not appear in the other.
      clone.localStateParameterUsageMap = new HashMap<Integer, SingleMethodParameterDescription>();
      UDeepCloning.copyValues( clones, this.localStateParameterUsageMap, clone.localStateParameterUsageMap );
      return clone;
    }

    public boolean isParameterAlreadyMarkedAsCorrect( IParameter parameter ) {
      // An id that was never registered counts as not used on this path.
      SingleMethodParameterDescription description = localStateParameterUsageMap.get( parameter.getId() );
      if( description == null ) {
        return false;
      }
      return description._isCorrectlyUsed;
    }

    private boolean isParameterAlreadyOverriden( IParameter parameter ) {
      // The detector checks this before both the use branch and the overwrite branch, so a
      // parameter already overwritten on this path is neither marked as used nor marked as
      // overwritten again.
      SingleMethodParameterDescription description = localStateParameterUsageMap.get( parameter.getId() );
      if( description == null ) {
        return false;
      }
      return description._isOverriden;
    }

    void addParameterForTrackingUsage( IParameter parameter ) {
      // Replaces any earlier description for the id with one whose two flags are false.
      localStateParameterUsageMap.put( parameter.getId(),
                                       new SingleMethodParameterDescription( false, false ) );
    }

    void markParameterAsCorrectlyUsed( IParameter parameter ) {
      // If the id is missing, this creates an entry that is used and not overwritten. Otherwise it
      // sets only the used flag and leaves the overwritten flag as it is.
      SingleMethodParameterDescription description = localStateParameterUsageMap.get( parameter.getId() );
      if( description == null ) {
        localStateParameterUsageMap.put( parameter.getId(),
                                         new SingleMethodParameterDescription( true, false ) );
        return;
      }
      description._isCorrectlyUsed = true;
    }

    void markParameterAsOverriden( IParameter parameter ) {
      // If the id is missing, this creates an entry that is overwritten and not used. Otherwise it
      // sets only the overwritten flag.
      SingleMethodParameterDescription description = localStateParameterUsageMap.get( parameter.getId() );
      if( description == null ) {
        localStateParameterUsageMap.put( parameter.getId(),
                                         new SingleMethodParameterDescription( false, true ) );
        return;
      }
      description._isOverriden = true;
    }
  }

  /**
   * Listener that reacts when path building abandons a path before it is complete.
   */
  protected class OverriddenParameterMethodPathBuilderListener extends PathBuilderListener {

    @Override
    public void pathCancelled( final FlowPath path, IPathGrowthListener cancellingValidator,
                               PathBuildingInstruction cancellingStatus ) {
      // Precedence groups this as: length cancellation, OR a building-cancelling instruction that
      // is also a limit. For such a path, any parameter whose leader region is still tracked has
      // its merged description set to not-cancelled false. postBuildPaths then skips that
      // parameter, even if another path overwrote it.
      if( PathBuildingInstruction.CANCEL_PATH_LENGTH.equals( cancellingStatus )
          || cancellingStatus.isBuildingCancelingInstruction() && cancellingStatus.isLimit() ) {
        OverriddenParameterCodeRuleState ruleState = (OverriddenParameterCodeRuleState)path.getState();
        for( Iterator<Map.Entry<Integer, SingleMethodParameterDescription>> iterator = _globalParameterUsageMap.entrySet()
            .iterator(); iterator.hasNext(); ) {
          Map.Entry<Integer, SingleMethodParameterDescription> entry = iterator.next();
          SingleMethodParameterDescription paramDescription = entry.getValue();
          Region paramRegion = _overriddenParameterToRegion.get( entry.getKey() );
          if( paramRegion != null && ruleState.getDefaultTrackedSet().contains( paramRegion ) ) {
            paramDescription._isNotCancelled = false;
          }
        }
      }
    }
  }

  @Override
  protected void postBuildPaths() {
    // Violations are reported before the base postBuildPaths runs. Example: if p is overwritten on
    // one path but read first on another, _isCorrectlyUsed is true and nothing is reported. If p
    // is overwritten on one path, read first on none, and no cut-off path still tracked it, one
    // violation is reported for p.
    for( Iterator<Map.Entry<Integer, SingleMethodParameterDescription>> iterator = _globalParameterUsageMap.entrySet()
        .iterator(); iterator.hasNext(); ) {
      Map.Entry<Integer, SingleMethodParameterDescription> entry = iterator.next();
      SingleMethodParameterDescription paramDescription = entry.getValue();
      if( !paramDescription._isCorrectlyUsed && paramDescription._isOverriden
          && paramDescription.isNotCancelled() ) {
        // The stored path gives both the parameter's presentation and the violation's beginning
        // pointer. The leader matcher stores such a path for every id it registers in the merged
        // map.
        FlowPath flowPath = _overriddenViolationPath.get( entry.getKey() );
        String sParameterName = UExpressionDumper.getPresentationForExpression( flowPath,
                                                                                _idToParameter.get( entry.getKey() ) );
        // The first error message pattern of the descriptor is formatted with the parameter's
        // presentation as its only argument.
        Violation violation = new Violation( flowPath,
                                             _overriddenViolationPath.get( entry.getKey() )
                                                 .getViolationBeginningPointer(),
                                             this,
                                             UFormat.format( getDescriptor().getErrorMessagePatterns()[0],
                                                             new Object[] { sParameterName } ),
                                             'P' );
        reportViolation( violation );
      }
    }
    super.postBuildPaths();
  }

  /**
   * Runs on each element of a path after the leader and keeps the per-path and merged usage flags
   * up to date.
   */
  final class OverridenMethodParameterViolationDetector extends ForwardViolationDetector {
    public OverridenMethodParameterViolationDetector( RuleState ruleState ) {
      super( ruleState );
    }

    @Override
    public void copyTracking( Region source, Region target ) {}

    @Override
    public void regionCopy( Region source, Region target ) {}

    @Override
    public boolean preSimulation( IPathElement element ) {

      OverriddenParameterCodeRuleState ruleState = (OverriddenParameterCodeRuleState)getState();
      TrackedSet defaultTrackedSet = ruleState.getDefaultTrackedSet();
      // Once every parameter region has been removed from the tracked set, the element is not
      // examined and false is returned.
      if( defaultTrackedSet.isEmpty() ) {
        // Nothing to track
        return false;
      }
      // A new detector is made per element, so its set of used parameters starts empty each time.
      ParametersUsageDetector usageDetector = new ParametersUsageDetector();
      HashSet<IParameter> usedParameters = usageDetector.getUsedParameters( element );
      for( IParameter usedParameter : usedParameters ) {
        // A read counts as a correct use only while the parameter's region is still tracked on
        // this path, it was not overwritten here earlier, and no path has yet marked it correct.
        // Its region is then dropped, so later elements on this path ignore it.
        if( null != usedParameter
            && defaultTrackedSet.contains( _overriddenParameterToRegion.get( usedParameter.getId() ) )
            && !ruleState.isParameterAlreadyOverriden( usedParameter )
            && !isParameterGlobalyAlreadyMarkedAsCorrect( usedParameter ) ) {

          // parameter is used - mark as correctly used
          markParameterGlobalyAsCorrectlyUsed( usedParameter );
          ruleState.markParameterAsCorrectlyUsed( usedParameter );
          defaultTrackedSet.remove( _overriddenParameterToRegion.get( usedParameter.getId() ) );
        }
      }

      // The use check runs before the overwrite check. Example: for p = p + 1, if the traverser
      // reports p as read, p's region was just removed above, so the contains test below fails and
      // p is not counted as overwritten.
      ILValue overwrittingValue = null;

      // zmienna jest nadpisyawana jesli:
      // 1. Jest to przypisanie
      if( element instanceof ISimpleAssignment ) {
        ISimpleAssignment assignment = (ISimpleAssignment)element;
        overwrittingValue = assignment.getDefinedVariable();
      }

      // 2. Jest to wyjscie z metody
      else if( element instanceof MethodExit ) {
        MethodExit methodExit = (MethodExit)element;
        // A method exit can define a parameter. Since getUsedParameters returns an empty set for a
        // MethodExit, such an exit can only overwrite a parameter, never read one.
        overwrittingValue = methodExit.getDefinedVariable();
      }

      // mark parameter as overwritten if it was overwritten before used
      if( overwrittingValue instanceof IParameter ) {
        IParameter parameter = (IParameter)overwrittingValue;
        // Only the first overwrite of a parameter on a path counts, and only while its region is
        // still tracked. An overwrite after a read, or a second overwrite on the same path, is
        // ignored.
        if( ruleState.getDefaultTrackedSet().contains( _overriddenParameterToRegion.get( parameter.getId() ) )
            && !ruleState.isParameterAlreadyOverriden( parameter ) ) {

          // note that parameter was overritten
          markParameterGlobalyAsOverridden( parameter );
          ruleState.markParameterAsOverriden( parameter );

          // update violation path

          // clone current path
          FlowPath flowPath = getState().getPath().clone();

          // get old violation path
          FlowPath violationFlowPath = _overriddenViolationPath.get( parameter.getId() );

          // This pointer is the last element of the cloned current path, that is, the element that
          // overwrites the parameter.
          IFlowPathElementPointer lastElementOfViolationPath = flowPath.getLastElementPointer();
          IFlowPathElementPointer pathElementPointer = violationFlowPath.getFirstElementPointer();
          boolean elementIsAlreadyOnPath = false;
          // The loop steps forward before comparing, so the stored path's first element, the
          // leader, is never compared. A match with any later element means this overwrite point
          // is already shown.
          while( pathElementPointer.hasNext() ) {
            pathElementPointer = pathElementPointer.getNext();
            if( pathElementPointer.getPathElement()
                .equals( lastElementOfViolationPath.getPathElement() ) ) {
              elementIsAlreadyOnPath = true;
              break;
            }
          }

          if( !elementIsAlreadyOnPath ) {
            // The stored path is extended in place and then replaced in the map by a clone of
            // itself, so appends from later paths work on that clone.
            violationFlowPath.appendAdditionalPath( lastElementOfViolationPath );
            _overriddenViolationPath.put( parameter.getId(), violationFlowPath.clone() );
          }
          // Dropping the region ends tracking of this parameter on the current path. True is
          // returned whether or not any parameter was overwritten.
          defaultTrackedSet.remove( _overriddenParameterToRegion.get( parameter.getId() ) );
          return true;
        }
      }
      return true;
    }

    /**
     * Collects the tracked method parameters used in a path element.
     */
    private final class ParametersUsageDetector implements ILValueVisitor {
      /**
       * Used parameters collected so far; not null
       */
      private final HashSet<IParameter> _usedParameters = new HashSet<IParameter>();

      /**
       * Collect the tracked parameters used in given element.
       */
      public HashSet<IParameter> getUsedParameters( IPathElement element ) {
        // A method exit is treated as reading nothing, so no parameter is marked as used there.
        if( element instanceof MethodExit ) {
          return new HashSet<IParameter>();
        }
        // The traverser calls visit for every lvalue it treats as read, and the collected set is
        // returned as is.
        _valuesUsageDetector.traverse( element, this );
        return _usedParameters;
      }

      /**
       * Called during detection of used and dereferenced variables.
       */
      public void visit( ILValue lvalue ) {
        // Lvalues that are not registered parameters produce null and are ignored.
        final IParameter usedParameter = getUsedParameterThatIsInTrackedSet( lvalue );
        if( usedParameter != null ) {
          _usedParameters.add( usedParameter );
        }
      }
    }

    /**
     * Determines whether given lvalue is one of the tracked method parameters
     * 
     * @param lvalue
     * @return the parameter if it is tracked, null otherwise
     */
    IParameter getUsedParameterThatIsInTrackedSet( ILValue lvalue ) {
      // Only registration at some leader is checked here, not whether the region is still tracked
      // on this path; preSimulation performs that test.
      if( lvalue instanceof IParameter ) {
        IParameter parameter = (IParameter)lvalue;
        if( _idToParameter.get( parameter.getId() ) != null ) {
          return parameter;
        }
      }
      return null;
    }

    /**
     * Class collects used variables and their dereferences (i.e furtherly dereferenced variables) along the path
     * in given path element.
     */
    private final ILValueTraverser _valuesUsageDetector = new ParameterUsageTraverser();
  }

  /**
   * Matches method leaders and starts parameter tracking there.
   */
  private final class OverriddenMethodParameterSuspiciousLeaderMatcher extends ForwardSuspiciousPointMatcher {

    OverriddenMethodParameterSuspiciousLeaderMatcher( RuleState ruleState ) {
      super( ruleState );
    }

    /**
     * At the method leader the regions of the method parameters are added to tracked set.
     */
    public boolean preSimulation( IPathElement element ) {
      IControlFlowElement cfgElement = element.getCfgElement();
      // Only a method leader starts tracking; for any other element false is returned.
      if( null != cfgElement && UControlFlowElement.isMethodLeader( cfgElement ) ) {
        IMethodCfg methodCfg = cfgElement.getCfg();
        MethodParameterScope parameterScope = methodCfg.getParameterScope();
        OverriddenParameterCodeRuleState ruleState = (OverriddenParameterCodeRuleState)getState();
        if( parameterScope != null ) {
          IParameter[] aParameters = parameterScope.getParameters();
          // False is returned if the scope has no parameter array, and also when no parameter gets
          // a region below.
          if( aParameters == null ) { return false; }
          PathSimulationState simulationState = ruleState.getSimulationState();
          Environment environment = simulationState.getEnvironment();
          boolean bIsViolationDetectorActivate = false;
          for( IParameter parameter : aParameters ) {

            // Parameters whose flags mark a dynamic type are never tracked.
            if( parameter instanceof Parameter
                && UFlags.isDynamicType( ((Parameter)parameter).getFlags() ) ) {
              continue;
            }

            Region originalRegion = environment.getRegion( parameter );
            // A parameter with no region in the current environment is skipped and never enters
            // the maps.
            if( originalRegion != null ) {
              // Registration resets both the merged and the per-path descriptions to unused and
              // not overwritten. It then starts the violation path at this leader and records the
              // region and the parameter by id before the region joins the tracked set.
              addParameterGlobalyForTrackingUsage( parameter );
              ruleState.addParameterForTrackingUsage( parameter );
              _overriddenViolationPath.put( parameter.getId(), new FlowPath( element ) );
              _overriddenParameterToRegion.put( parameter.getId(), originalRegion );
              _idToParameter.put( parameter.getId(), parameter );
              addTracked( originalRegion );
              bIsViolationDetectorActivate = true;
            }
          }

          // optimize paths building
          if( bIsViolationDetectorActivate ) {
            MethodParameterOverriddenBeforeUsedRuleEnforcer.this.getPathBuildingEnvironment()
                .setMethodExitingGuide( IMethodExitingGuide.DONT_EXIT );
            MethodParameterOverriddenBeforeUsedRuleEnforcer.this.getPathBuildingEnvironment()
                .setMethodAnalysisGuide( IMethodAnalysisGuide.DONT_ENTER );
            return true;
          }
        }
      }
      return false;
    }
  }

  void addParameterGlobalyForTrackingUsage( IParameter parameter ) {
    // Puts a fresh description with both flags false, replacing any earlier one for the id,
    // including flags collected from earlier paths.
    _globalParameterUsageMap.put( parameter.getId(), new SingleMethodParameterDescription( false, false ) );
  }

  void markParameterGlobalyAsCorrectlyUsed( IParameter parameter ) {
    // If the id is missing, this creates a merged entry that is used and not overwritten.
    // Otherwise it sets only the used flag.
    SingleMethodParameterDescription description = _globalParameterUsageMap.get( parameter.getId() );
    if( description == null ) {
      _globalParameterUsageMap.put( parameter.getId(),
                                    new SingleMethodParameterDescription( true, false ) );
      return;
    }
    description._isCorrectlyUsed = true;
  }

  void markParameterGlobalyAsOverridden( IParameter parameter ) {
    // If the id is missing, this creates a merged entry that is overwritten and not used.
    // Otherwise it sets only the overwritten flag.
    SingleMethodParameterDescription description = _globalParameterUsageMap.get( parameter.getId() );
    if( description == null ) {
      _globalParameterUsageMap.put( parameter.getId(), new SingleMethodParameterDescription( false, true ) );
      return;
    }
    description._isOverriden = true;
  }

  /**
   * Traverses the elements operations (assignments, method calls, etc.), and allows to visit each read and
   * dereferenced variables along the traversed path
   */
  static private final class ParameterUsageTraverser implements ILValueTraverser {

    /**
     * A method-call element visits only the parts of the call and returns early, so the element's
     * accessed values and definition are not traversed. The call's defined variable is visited
     * only for its dereferences and indices, so in p = f() the parameter p is not counted as read.
     */
    public void traverse( IPathElement element, ILValueVisitor visitor ) {
      IDefinition definition = UControlFlowElement.getDefinition( element );

      boolean skipAccessed = false; // in certain cases we skip traversing accessed variables

      if( element instanceof MethodCallPathElement ) {
        IMethodCall methodCall = ((MethodCallPathElement)element).getMethodCall();
        // Handle target object: pointed/refererenced/referer + array indices
        visitDereferencedAndIndices( methodCall.getTargetObject(), visitor );

        // Handle parameters
        ISimpleExpression[] parameters = methodCall.getParameters();
        // Each actual argument is visited as used, together with its own dereferences and indices.
        for( ISimpleExpression parameter : parameters ) {
          visitUsed( parameter, visitor );
        }

        // Handle defind variable
        visitDereferencedAndIndices( methodCall.getDefinedVariable(), visitor );

        // A parameter used as the target object is visited too
        ITyped type = methodCall.getTargetObject();
        // When the target object is itself a parameter, it is reported as read in addition to its
        // dereferences.
        if( type instanceof IParameter ) {
          visitor.visit( (ILValue)type );
        }

        return;
      }

      // If the value is defined with ampersand '&', only the address of the involved variable is taken:
      // a parameter whose address is taken is visited, and the accessed values are not traversed.
      if( definition != null ) {
        IExpression definingExpression = definition.getDefiningExpression();

        if( definingExpression instanceof OperatorExpression ) {
          Operator operator = ((OperatorExpression)definingExpression).getOperator();
          if( operator == UnaryOperator.ADDRESS ) {
            // We do not need traverse values from assignment like: ' ptr = &p '
            // They are not any way used. Only the address is taken.
            ISimpleExpression expression = definingExpression.getValues()[0];

            if( expression instanceof IParameter ) {
              visitor.visit( (ILValue)expression );
            }

            // Setting this skips the accessed-value loop below, while the defined variables are
            // still visited for their dereferences and indices.
            skipAccessed = true;
          }
        }
      }

      if( skipAccessed == false ) {
        // Handle accessed values: pointed/refererenced/referer + array indices
        ISimpleExpression[] accessedValues = element.getCfgElement().getAccessedValues();
        // Each accessed value is visited as used, which also covers its own dereferences and
        // indices.
        for( ISimpleExpression accessedValue : accessedValues ) {
          visitUsed( accessedValue, visitor );
        }
      }

      // Handle defined values: pointed/refererenced/referer + array indices
      if( definition == null ) {
        // Without a definition there are no defined variables to inspect.
        return;
      }
      ILValue[] definedVariables = definition.getDefinedVariables();
      // Defined variables are visited only for their dereferences and indices, never as
      // themselves. For p.f = x with p a parameter, the FieldAccess branch reports p as read; for
      // p = x, nothing about p is reported here.
      for( ILValue definedVariable : definedVariables ) {
        visitDereferencedAndIndices( definedVariable, visitor );
      }
    }

    /**
     * Visits pointed/refererenced/referer + array indices including used reference or used index.
     * 
     * @param expression visited variable; may be null;
     * @param visitor processes the variables
     */
    private void visitDereferencedAndIndices( ISimpleExpression expression, ILValueVisitor visitor ) {
      // Skip other ISimpleExpression than ILValue:
      if( !(expression instanceof ILValue) ) {
        return;
      }
      ILValue lvalue = (ILValue)expression;

      // Writing through a dereference reads the pointer, so the pointer expression goes to
      // visitUsed, which visits it and its own dereferences.
      if( lvalue instanceof PointerDeref ) {
        /*      PointerDeref
         *          |
         *          |
         *        Pointer 
         */
        // The pointer itself is treated as used.
        visitUsed( ((PointerDeref)lvalue).getPointer(), visitor );
        return;
      } else if( lvalue instanceof FieldAccess ) {
        /*       FieldAccess
         *           |
         *           |
         *           V
         * Field/FieldAccess 
         */
        ILValue parentVariable = ((FieldAccess)lvalue).getParent();
        // The parent of a field access is reported if it is a parameter and is then recursed into,
        // so for a chain such as p.a.b the parameter p is reported.
        if( parentVariable instanceof IParameter ) {
          visitor.visit( parentVariable );
        }
        visitDereferencedAndIndices( parentVariable, visitor );
      } else if( lvalue instanceof ArrayElementAccess ) {
        /*         ArrayElementAccess
         *                 |
         *                 |
         *               Array name
         */
        ILValue array = ((ArrayElementAccess)lvalue).getArray();

        // if array is array type - reading swiches to 
        // the first level
        if( array.getType().isArray() ) {
          // If the accessed variable has array type, it is reported when it is a parameter and its
          // own dereferences and indices are followed. Otherwise it is visited as used through
          // visitUsed.
          if( array instanceof IParameter ) {
            visitor.visit( array );
          }
          visitDereferencedAndIndices( array, visitor );
        } else {
          visitUsed( array, visitor );
        }

        // The index is treated as used.
        ITyped index = ((ArrayElementAccess)lvalue).getIndex();
        // The index is always visited as used, so for a[i] = 0 a parameter i counts as read.
        visitUsed( index, visitor );
      }
    }

    /**
     * Set the expression as used - visits dereferenced and indices as used and visits the expression itself.
     * 
     * @param expression
     * @param visitor processes the variables
     */
    private void visitUsed( ISimpleExpression expression, ILValueVisitor visitor ) {
      // Skip other ISimpleExpression than ILValue:
      if( !(expression instanceof ILValue) ) {
        return;
      }
      ILValue lvalue = (ILValue)expression;
      // Dereferences and indices are visited before the lvalue itself; for a plain variable only
      // the final visit call has an effect.
      visitDereferencedAndIndices( expression, visitor );
      visitor.visit( lvalue );
    }
  }
}
