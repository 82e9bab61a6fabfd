/*
 * At the entry of each function whose name matches, every parameter's initial value is copied into
 * a separate region, and that copy is mapped back to the parameter. While paths are simulated, a
 * deallocation of a value that a copy refers to marks that copy as released on the current path.
 * When a path finishes, its released list is compared with the releases gathered from other paths
 * through the SharedState its rule state points to, and earlier finished paths are compared again
 * with it. Paths that are cancelled or end in a terminator add their releases but are never
 * checked themselves. Any mismatch found is stored per path and reported after all paths have been
 * built.
 */
package com.ellelia.xtest.flowanalysis.lang.cpp.rules;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.collections.LinkedMultiMap;
import com.ellelia.xtest.common.collections.MultiMap;
import com.ellelia.xtest.common.collections.UCollection;
import com.ellelia.xtest.common.matchers.ISimpleMatcher;
import com.ellelia.xtest.flowanalysis.analyser.AbstractPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.ElementPresentation;
import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FollowingElementsBuilder;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IMethodExitingGuide;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.IPathGrowthListener;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.PathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Environment;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.RefineableGeneralType;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.IParameter;
import com.ellelia.xtest.flowanalysis.cfg.expression.scope.MethodParameterScope;
import com.ellelia.xtest.flowanalysis.cfg.expression.value.Value;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.ruleengine.Violation;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.SuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.leaks.MemoryDeallocationMatcher;
import com.ellelia.xtest.flowanalysis.rules.leaks.ResourceParameters;
import com.ellelia.xtest.flowanalysis.rules.matchers.ConstantIgnoringExpressionValueVisitor;
import com.ellelia.xtest.flowanalysis.rules.matchers.NonNullRegionMatcher;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.matchers.IModelMemberMatcher;
import com.ellelia.xtest.language.api.matchers.ITypeMatcher;
import com.ellelia.xtest.language.api.matchers.ModelMemberMatcher;
import com.ellelia.xtest.language.api.matchers.UModelMatching;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Checks functions whose names match the configured pattern and reports parameters
 * that are released on some paths through the function but not on others.
 */
public abstract class BadFreeFunctionRuleEnforcer extends ForwardRuleEnforcer {

  /**
   * Matches methods by name against the wildcard pattern, with any declaring type
   * (ITypeMatcher.TRUE_MATCHER).
   */
  private final IModelMemberMatcher _matcher;

  /**
   * Finds the values that a path element deallocates, using the resource parameters and a non-null
   * region matcher.
   */
  private final MemoryDeallocationMatcher _deallocationMatcher;

  /**
   * Holds, per path, the parameters released on other paths but not on that one. The values are
   * sets, so a parameter found twice for a path is listed once. It is filled during path ends and
   * drained by postBuildPaths.
   */
  private final MultiMap<FlowPath,IParameter> _violations = new LinkedMultiMap<>();

  public final static String PARAM_CHECKED = "checked";
  public final static String PARAM_CASE_SENSITIVE = "caseSensitive";

  protected BadFreeFunctionRuleEnforcer( ParameterizableMap params, ResourceParameters ruleParameters ) {
    super( params );

    String sPattern = params.getStringValue( PARAM_CHECKED );
    Boolean caseSensitive = params.getBooleanValue( PARAM_CASE_SENSITIVE );

    // The "wild:" prefix makes the checked parameter a wildcard pattern, matched with or without
    // case as configured.
    ISimpleMatcher nameMatcher = UModelMatching.createSimpleMatcher( "wild:" + sPattern,
                                                                     caseSensitive.booleanValue() );
    _matcher = new ModelMemberMatcher( nameMatcher, ITypeMatcher.TRUE_MATCHER );
    _deallocationMatcher = new MemoryDeallocationMatcher( ruleParameters, NonNullRegionMatcher.INSTANCE );
  }

  @Override
  public boolean canBeSuspiciousPointImpl( IPathElement element ) {
    // A suspicious point can only be the leader element of a method that the name pattern accepts.
    return UControlFlowElement.isMethodLeader( element.getCfgElement() ) && canContainSuspiciousPoint( element.getCfgElement().getCfg().getMethod() );
  }

  @Override
  public boolean canContainSuspiciousPoint( IModelMethod method ) {
    return _matcher.match( method );
  }

  @Override
  public void finalizeEnforce() {
    super.finalizeEnforce();
    // Restores the ALL_METHODS exiting guide, which SuspiciousLeaderMatcher switches to DONT_EXIT,
    // and empties the violations so the next run starts clean.
    getPathBuildingEnvironment().setMethodExitingGuide( IMethodExitingGuide.ALL_METHODS );
    _violations.clear();
  }

  @Override
  protected RuleState createRuleState( FlowPath startingPath, ITrackedSetFactory trackedSetFactory ) {
    // Every path gets an UnsharedRuleState, which lets the path listener cast the state when a
    // path ends.
    return new UnsharedRuleState( startingPath, trackedSetFactory );
  }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher( RuleState ruleState ) {
    return new SuspiciousLeaderMatcher( ruleState );
  }

  @Override
  protected ViolationDetector createViolationDetector( RuleState ruleState ) {
    return new BadFreeFunctionDetector( ruleState );
  }

  @Override
  protected IPresentationProvider createPresentationProvider( IViolation violation ) {
    // The first element is shown as "C", the last as "P" and any other as "N". A one-element path
    // gets "C" because hasPrevious is checked first. Presentations are computed on demand, so
    // calculatePresentations0 has nothing to do.
    return new AbstractPresentationProvider( violation.getPath() ) {

      @Override
      public ElementPresentation getPresentation( IFlowPathElementPointer pathElement ) {
        if( !pathElement.hasPrevious() ) {
          return new ElementPresentation( "C", "" );
        }
        if( !pathElement.hasNext() ) {
          return new ElementPresentation( "P", "" );
        }
        return new ElementPresentation( "N", "" );
      }

      @Override
      protected void calculatePresentations0() {}
    };
  }

  @Override
  public IPathBuilderListener getPathBuilderListener() {
    return new PathBuilderListener() {

      @Override
      public void pathFinished( FinishedFlowPath path ) {
        UnsharedRuleState unsharedRuleState = (UnsharedRuleState)path.getFlowPath().getState();
        // Paths that end in one of the TERMINATORS indicators are handled like cancelled ones:
        // they add their releases but are not themselves checked for missing releases.
        if( FollowingElementsBuilder.FinishedPathIndicator.TERMINATORS.contains( path.getFinishingIndicator() ) ) {
          unsharedRuleState.onPathCancelled();
        }
        else {
          unsharedRuleState.onPathFinished();
        }
      }

      @Override
      public void pathCancelled( FlowPath path,
                                 IPathGrowthListener cancellingValidator,
                                 PathBuildingInstruction cancellingStatus ) {
        UnsharedRuleState unsharedRuleState = (UnsharedRuleState)path.getState();
        unsharedRuleState.onPathCancelled();
      }

    };
  }

  /**
   * Class is not thread-safe.
   */
  private final class UnsharedRuleState extends RuleState {

    /**
     * The pool of releases and completed paths that this state compares against.
     */
    private final SharedState _shared = new SharedState();

    /**
     * Regions of parameter copies that were deallocated on this path so far.
     */
    private ArrayList<Region> _released = new ArrayList<>();

    UnsharedRuleState( FlowPath path, ITrackedSetFactory trackedSetFactory ) {
      super( path, trackedSetFactory );
    }

    @Override
    public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
      UnsharedRuleState clone = (UnsharedRuleState)super.deepClone( clones );
      // A shallow copy, so each branch after a clone can add releases without affecting the other;
      // the Region objects themselves are not copied.
      clone._released = (ArrayList<Region>)_released.clone();
      return clone;
    }

    /**
     * The comparison runs in both directions, so the result does not depend on finishing order.
     * Example: path A frees p and path B frees nothing. If A finishes first, the pool becomes {p};
     * when B finishes, it lacks p and is flagged. If B finishes first, nothing is flagged yet;
     * when A finishes, p is added to the pool and the completed B is checked against {p} and
     * flagged.
     */
    void onPathFinished() {
      checkForReleaseDifferences( _shared._released );
      checkPrevious();
      _shared._completed.add( this );
    }

    /**
     * A cancelled path joins the pool and can flag completed paths, but it is never added to
     * _completed and never flagged.
     */
    void onPathCancelled() {
      checkPrevious();
    }

    private void checkPrevious() {
      // addAll returns true only if the pool grew, so completed paths are checked again only when
      // a region that is new to the pool arrives.
      if( _shared._released.addAll( _released ) ) {
        for( UnsharedRuleState previousState : _shared._completed ) {
          previousState.checkForReleaseDifferences( _released );
        }
      }
    }

    private void checkForReleaseDifferences( Collection<Region> released ) {
      PathSimulationState simulationState = getSimulationState();
      FlowPath path = getPath();

      for( Iterator<Region> it = released.iterator(); it.hasNext(); ) {
        Region region = it.next();
        if( !_released.contains( region ) ) {
          Value value = simulationState.getValue( region );
          // A value that may be null is skipped, so not freeing a possibly-null parameter is not
          // flagged.
          if( value.mayRepresentNull() ) {
            continue;
          }
          RefineableGeneralType type = simulationState.getReferenceTargetType( value );
          // Parameters that point to arrays are skipped as well.
          if( type != null && type.isArray() ) {
            continue;
          }
          // Maps the copied region back to its parameter, which is the name used in the message.
          IParameter parameter = _shared._fakeRegions2Parameters.get( region );
          _violations.add( path, parameter );
        }
      }
    }

  }

  private static final class SharedState {

    /**
     * Paths that finished normally, in the order they finished; they are checked again when the
     * pool grows.
     */
    private final Collection<UnsharedRuleState> _completed = new LinkedList<>();

    private final Map<Region,IParameter> _fakeRegions2Parameters = new HashMap<>();

    /**
     * A live key view of the map, so copies added in SuspiciousLeaderMatcher show up here without
     * extra upkeep.
     */
    private final Set<Region> _fakeRegions = _fakeRegions2Parameters.keySet();

    /**
     * The union of releases from every path seen so far. Duplicates are dropped, which keeps
     * addAll's return value meaningful.
     */
    private final Set<Region> _released = new LinkedHashSet<>();
  }

  private final class SuspiciousLeaderMatcher extends ForwardSuspiciousPointMatcher {

    SuspiciousLeaderMatcher( RuleState ruleState ) {
      super( ruleState );
    }

    @Override
    public void postSimulation( IPathElement element ) {
      IControlFlowElement cfgElement = element.getCfgElement();
      // The copy is a separate region holding the parameter's value at entry, so that initial
      // pointer stays reachable even if the parameter variable is later reassigned. The original
      // region is added to the tracked set.
      if( UControlFlowElement.isMethodLeader( cfgElement ) ) {
        if( !_matcher.match( cfgElement.getCfg().getMethod() ) ) {
          // only add parameters for methods matched by right pattern
          return;
        }

        MethodParameterScope parameterScope = cfgElement.getCfg().getParameterScope();

        if( parameterScope != null ) {
          IParameter[] aParameters = parameterScope.getParameters();

          UnsharedRuleState state = (UnsharedRuleState)getState();
          PathSimulationState simulationState = state.getSimulationState();
          Environment environment = simulationState.getEnvironment();

          for( IParameter parameter : aParameters ) {
            Region originalRegion = environment.getRegion( parameter );
            Region copy = originalRegion.createSimilarRegion( simulationState );
            simulationState.setValue( copy, simulationState.getValue( originalRegion ) );
            state._shared._fakeRegions2Parameters.put( copy, parameter );
            addTracked( originalRegion );
          }
          // Keeps path building from leaving the checked function; finalizeEnforce sets the guide
          // back to ALL_METHODS.
          getPathBuildingEnvironment().setMethodExitingGuide( IMethodExitingGuide.DONT_EXIT );
        }
      }
      // The base matcher runs last, so it already sees the parameter copies made above.
      super.postSimulation( element );
    }

  }

  private final class BadFreeFunctionDetector extends ForwardViolationDetector {

    BadFreeFunctionDetector( RuleState ruleState ) {
      super( ruleState );
    }

    @Override
    public boolean preSimulation( IPathElement element ) {
      // For each region freed at this element, every region referring to the freed value is found.
      // Those that are parameter copies are recorded as released on this path, and all referring
      // regions stop being tracked. Example: with q = p, free(q) reaches p's copy through the
      // shared value.
      _deallocationMatcher.visitDeallocatedValues( new ConstantIgnoringExpressionValueVisitor() {

        @Override
        public void visit( Region region ) {
          UnsharedRuleState state = (UnsharedRuleState)getState();
          PathSimulationState simulationState = state.getSimulationState();
          Collection<Region> referringRegions = simulationState.getReferringRegions( simulationState.getValue( region ) );
          Collection<Region> intersection = UCollection.intersection( referringRegions,
                                                                      state._shared._fakeRegions );
          state._released.addAll( intersection );

          getState().getDefaultTrackedSet().removeAll( referringRegions );
        }

      }, element, getState() );

      // Violations are not raised here; they come from the path-end comparison.
      return true;
    }

  }

  /**
   * One violation is reported per path, anchored at its first element (the function leader) and
   * listing all parameters found for that path.
   */
  private void createAndReportViolation( FlowPath path, Set<IParameter> parameters ) {
    reportViolation( new Violation( path, path.getFirstElementPointer(), this,
                                    UFormat.format( Messages.BAD_FREE_FUNCTION_RULE_MESSAGE,
                                                    UCollection.dumpNotEmptyCollection( parameters ) ),
                                    'P' ) );
  }

  @Override
  protected void postBuildPaths() {
    // Reporting waits until all paths are built, because a path can be flagged only when a later
    // path finishes.
    for( Iterator<Map.Entry<FlowPath,Set<IParameter>>> it = _violations.entrySet().iterator(); it.hasNext(); ) {
      Map.Entry<FlowPath,Set<IParameter>> entry = it.next();
      FlowPath path = entry.getKey();
      createAndReportViolation( path, entry.getValue() );
    }
    super.postBuildPaths();
  }

}
