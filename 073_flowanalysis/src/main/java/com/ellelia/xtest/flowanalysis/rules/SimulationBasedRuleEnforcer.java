package com.ellelia.xtest.flowanalysis.rules;

import java.util.LinkedHashSet;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.common.clone.UDeepCloning;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderFactory;
import com.ellelia.xtest.flowanalysis.analyser.IPathBuilderListener;
import com.ellelia.xtest.flowanalysis.analyser.IPathGrowthListener;
import com.ellelia.xtest.flowanalysis.analyser.IPathLengthValidator;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.ISimulationContext;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingEnvironment;
import com.ellelia.xtest.flowanalysis.analyser.PathBuildingInstruction;
import com.ellelia.xtest.flowanalysis.analyser.PathDirection;
import com.ellelia.xtest.flowanalysis.analyser.PathLengthValidator;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.language.api.ILanguageDialect;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import com.ellelia.xtest.flowanalysis.rules.presentation.PresentationListener;
import com.ellelia.xtest.flowanalysis.rules.presentation.Transition;
import java.util.Map;
import java.util.Set;

/**
 * Base of the rule enforcers working by symbolic simulation of paths.
 * <p>
 * For every path element that can be a suspicious point, the rule engine simulates the element with
 * the suspicious point matcher of the rule ({@link #createSuspiciousPointMatcher(RuleState)}). When
 * the matcher finds a suspicious point, paths are built from it and simulated with the violation
 * detector of the rule ({@link #createViolationDetector(RuleState)}), which reports the violations.
 * The {@link RuleState} of a path holds the regions the rule tracks and the active listener.
 */
public abstract class SimulationBasedRuleEnforcer extends RuleEnforcer {

  /**
   * Creates the tracked sets of the rule states.
   */
  public interface ITrackedSetFactory {
    TrackedSet createTrackedSet();
  }

  /**
   * Default maximal length of a path when the preferences give none.
   */
  private static final int _DEFAULT_MAX_PATH_LENGTH = 500;

  private static final String[] _DEFAULT_TRACKED_SETS_KEYS = new String[] { "Tracked variables" }; //$NON-NLS-1$

  private IRuleEngine _ruleEngine = null;
  private IPathLengthValidator _pathLengthValidator = null;
  private IPathGrowthListener _pathCompleterPathLengthValidator = null;

  /**
   * Rule states compare their factory with this instance by identity: only this one routes
   * creation through getTrackedSet, so the subclass hook runs. A state given any other factory
   * calls createTrackedSet and bypasses the hook.
   */
  private final ITrackedSetFactory _trackedSetFactory = new ITrackedSetFactory() {
    @Override
    public TrackedSet createTrackedSet() {
      return new TrackedSet();
    }
  };

  protected SimulationBasedRuleEnforcer( ParameterizableMap parameters ) {
    super( parameters );
  }

  protected SimulationBasedRuleEnforcer( ParameterizableMap parameters, IRuleDescriptor ruleDescriptor ) {
    super( parameters, ruleDescriptor );
  }

  //////////////////////////////////////////////////////////////////////////// 
  // Initialization and enforcing.

  /**
   * Creates the path length validators and the rule engine of the enforcer.
   */
  @Override
  public void initialize( RuleCheckingContext context, PathBuildingEnvironment pathBuildingEnvironment,
                          IPathBuilderFactory forwardPathBuilderFactory, IPathBuilderFactory backwardPathBuilderFactory,
                          IRuleRunnerFactory ruleRunnerFactory ) {
    super.initialize( context, pathBuildingEnvironment, forwardPathBuilderFactory, backwardPathBuilderFactory,
                      ruleRunnerFactory );
    // No preferences, or a length of zero or below, falls back to the default. For example, -1
    // gives 500.
    int maxPathLength = context.getPreferences() != null ? context.getPreferences().getMaxPathLength() : -1;
    if( maxPathLength <= 0 ) {
      maxPathLength = _DEFAULT_MAX_PATH_LENGTH;
    }
    // Both validators use the same length and differ only in their instruction. Only the
    // completer's instruction can be overridden.
    _pathLengthValidator = createPathLengthValidator( maxPathLength, PathBuildingInstruction.CANCEL_PATH_LENGTH );
    _pathCompleterPathLengthValidator = createPathLengthValidator( maxPathLength,
                                                                   getPathCompleterPathLengthValidatorInstruction() );
    _ruleEngine = createRuleEngine( forwardPathBuilderFactory, backwardPathBuilderFactory, ruleRunnerFactory );
  }

  @Override
  protected void enforce0( IControlFlowElement controlFlowRoot, IProgressMonitor progressMonitor ) {
    _ruleEngine.enforce( controlFlowRoot, progressMonitor );
  }

  /**
   * By default any element may be a suspicious point; the suspicious point matcher decides.
   */
  @Override
  protected boolean canBeSuspiciousPointImpl( com.ellelia.xtest.flowanalysis.cfg.element.IPathElement pathElement ) {
    return true;
  }

  /**
   * Violations of rules using validation get their paths completed before being reported.
   */
  @Override
  protected IViolationValidator createViolationValidator() {
    // With no descriptor, violations are reported without path completion.
    if( getDescriptor() != null && getDescriptor().usesViolationValidation() ) {
      return new PathCompletingValidator( this );
    }
    return new NoPathCompletingValidator( this, true );
  }

  public final IRuleEngine getEnforceEngine() {
    return _ruleEngine;
  }

  public final IPathLengthValidator getPathLengthValidator() {
    return _pathLengthValidator;
  }

  public final IPathGrowthListener getPathCompleterPathLengthValidator() {
    return _pathCompleterPathLengthValidator;
  }

  /**
   * @return instruction given for a completed path that is too long
   */
  protected PathBuildingInstruction getPathCompleterPathLengthValidatorInstruction() {
    return PathBuildingInstruction.CANCEL_PATH_LENGTH;
  }

  /**
   * @return listener added to the path builder of the engine, or <code>null</code>
   */
  public IPathBuilderListener getPathBuilderListener() {
    return null;
  }

  /**
   * Called after all paths of a suspicious point were built.
   */
  protected void postBuildPaths() {
    // nothing by default
  }

  /**
   * @return the highest penalty a path may get before it is dropped
   */
  protected int getMaxPenalty() {
    // With no limit, penalty never drops a path.
    return Integer.MAX_VALUE;
  }

  /**
   * @return names of the tracked sets of the rule states; one tracked set is created for each
   */
  protected String[] getTrackedSetsKeys() {
    return _DEFAULT_TRACKED_SETS_KEYS;
  }

  public abstract PathDirection getPathDirection();

  protected abstract RuleEngine createRuleEngine( IPathBuilderFactory forwardPathBuilderFactory,
                                                  IPathBuilderFactory backwardPathBuilderFactory,
                                                  IRuleRunnerFactory ruleRunnerFactory );

  protected abstract IPathLengthValidator createPathLengthValidator( int maxPathLength,
                                                                     PathBuildingInstruction pathLengthValidationInstruction );

  //////////////////////////////////////////////////////////////////////////// 
  // Listeners and presentation.

  /**
   * Creates the listener finding suspicious points.
   */
  protected abstract SuspiciousPointMatcher createSuspiciousPointMatcher( RuleState state );

  /**
   * Creates the listener detecting violations after a suspicious point was found.
   */
  protected abstract ViolationDetector createViolationDetector( RuleState state );

  /**
   * Creates the listener used while a path is completed up to its suspicious point.
   */
  public RuleListener createCompletionRuleListener( RuleState ruleState ) {
    // The empty listener is told whether the enforcer builds paths forward.
    return RuleListener.createEmpty( ruleState, PathDirection.FORWARD.equals( getPathDirection() ) );
  }

  protected abstract IPresentationProvider createPresentationProvider( IViolation violation );

  @Override
  public IPresentationProvider getPresentationProvider( IViolation violation ) {
    return createPresentationProvider( violation );
  }

  /**
   * @return presentation of a violation found on one path element
   */
  protected IPresentationProvider createOneElementViolationPresentationProvider( IViolation violation ) {
    return createPresentationProvider( violation );
  }

  /**
   * Creates the tracked set of the given number of a rule state, tracking the given regions.
   * Subclasses create the kinds of tracked sets their rule needs.
   */
  protected TrackedSet getTrackedSet( int trackedSetNumber, Set<Region> initialSet, RuleState state ) {
    return new TrackedSet( initialSet );
  }

  //////////////////////////////////////////////////////////////////////////// 
  // Rule states.

  /**
   * Creates the rule state of the path and binds it to the path.
   */
  public final RuleState createRuleState( FlowPath startingPath ) {
    // The RuleState constructor already binds itself to the path. Binding here again keeps this
    // true for overrides that return a state which does not.
    RuleState state = createRuleState( startingPath, _trackedSetFactory );
    startingPath.setState( state );
    return state;
  }

  protected RuleState createRuleState( FlowPath startingPath, ITrackedSetFactory trackedSetFactory ) {
    return new RuleState( startingPath, trackedSetFactory );
  }

  /**
   * State of a rule on a path: the tracked sets of regions, the active listener and the transitions
   * applied to the state.
   */
  public class RuleState extends State implements IDeepCloneable, IRuleListenerProvider {

    private FlowPath _path;
    private final ITrackedSetFactory _trackedSetFactory;
    private ArrayList<TrackedSet> _trackedSets = new ArrayList<TrackedSet>();
    private ArrayList<TrackedSetPack> _trackedSetPacks = new ArrayList<TrackedSetPack>();
    private RuleListener _ruleListener = null;
    private StateTransitions _stateTransitions = new StateTransitions();
    private boolean _bActive = false;
    private boolean _bSimulationErrorFound = false;
    private Set<Region> _regionsWaitingForPointerDeref = new HashSet<Region>();
    private Set<Region> _regionsWaitingForDoublePointerDeref = new HashSet<Region>();

    public RuleState( FlowPath path, ITrackedSetFactory trackedSetFactory ) {
      _path = path;
      // A null factory falls back to the enforcer's default, so the getTrackedSet hook is used.
      _trackedSetFactory = trackedSetFactory != null ? trackedSetFactory : SimulationBasedRuleEnforcer.this._trackedSetFactory;
      // At least one tracked set is created even when there are no keys, so getDefaultTrackedSet
      // can always read index 0.
      for( int i = 0, count = Math.max( 1, getTrackedSetsKeys().length ); i < count; i++ ) {
        _trackedSets.add( _trackedSetFactory == SimulationBasedRuleEnforcer.this._trackedSetFactory
          ? getTrackedSet( i, new LinkedHashSet<Region>(), this ) : _trackedSetFactory.createTrackedSet() );
      }
      if( path != null ) {
        // A new state of the path replaces the previous state of the same rule: the listener of
        // the previous state no longer takes part in the simulation of the path.
        if( path.getState() instanceof RuleState && path.getSimulationContext() != null
            && ((RuleState)path.getState()).getEnforcer() == SimulationBasedRuleEnforcer.this ) {
          RuleListener previous = ((RuleState)path.getState())._ruleListener;
          if( previous != null ) {
            path.getSimulationContext().removeListener( previous );
          }
        }
        // Any earlier state on the path is replaced here, whichever enforcer owns it.
        path.setState( this );
      }
    }

    public final SimulationBasedRuleEnforcer getEnforcer() {
      return SimulationBasedRuleEnforcer.this;
    }

    public final FlowPath getPath() {
      return _path;
    }

    public final PathSimulationState getSimulationState() {
      // Needs a non-null path, although the constructor accepts null.
      return _path.getSimulationState();
    }

    public final ISimulationContext getSimulationContext() {
      return _path.getSimulationContext();
    }

    public final ILanguageDialect getLanguageDialect() {
      return getSimulationContext().getLanguageDialect();
    }

    public final PathBuildingEnvironment getPathBuildingEnvironment() {
      return SimulationBasedRuleEnforcer.this.getPathBuildingEnvironment();
    }

    public final StateTransitions getStateTransitions() {
      return _stateTransitions;
    }

    /**
     * @return the element of the path where the suspicious point was found
     */
    protected IFlowPathElementPointer getSuspiciousPointElement() {
      // The suspicious point is the first element of the path.
      return _path.getFirstElementPointer();
    }

    // Tracked sets.

    public final ArrayList<TrackedSet> getTrackedSetsArrayList() {
      return _trackedSets;
    }

    public final TrackedSet[] getTrackedSets() {
      // The array is a copy; changing it does not change the state's list.
      return _trackedSets.toArray( new TrackedSet[_trackedSets.size()] );
    }

    public final TrackedSet getDefaultTrackedSet() {
      return _trackedSets.get( 0 );
    }

    public final TrackedSet addNewTrackedSet() {
      // The new set's index equals its position in the list, so getTrackedSet sees the same number
      // the constructor would pass.
      TrackedSet trackedSet = _trackedSetFactory == SimulationBasedRuleEnforcer.this._trackedSetFactory
        ? getTrackedSet( _trackedSets.size(), new LinkedHashSet<Region>(), this ) : _trackedSetFactory.createTrackedSet();
      _trackedSets.add( trackedSet );
      return trackedSet;
    }

    /**
     * @return the first tracked set tracking nothing; a new one when all track something
     */
    public final TrackedSet getFirstEmptyTrackedSet() {
      for( TrackedSet trackedSet : _trackedSets ) {
        // Empty means both no regions and no values. A set holding only a key from addEmptyValue
        // is not reused.
        if( trackedSet.isEmpty() && trackedSet.getValuesMap().isEmpty() ) {
          return trackedSet;
        }
      }
      return addNewTrackedSet();
    }

    /**
     * @return the first tracked set holding a value under the key, or <code>null</code>
     */
    public final TrackedSet getFirstTrackedSetContainedKeyValue( String sKey ) {
      for( TrackedSet trackedSet : _trackedSets ) {
        if( trackedSet.containsKey( sKey ) ) {
          return trackedSet;
        }
      }
      return null;
    }

    /**
     * @return the first tracked set holding a value under the key; an empty one gets the key when
     *         there is none
     */
    public final TrackedSet getOrCreateTrackedSetContainedKeyValue( String sKey ) {
      TrackedSet result = getFirstTrackedSetContainedKeyValue( sKey );
      if( result == null ) {
        result = getFirstEmptyTrackedSet();
        // The key marks the set, so later lookups for the same key return this set instead of
        // claiming another empty one.
        result.addEmptyValue( sKey );
      }
      return result;
    }

    /**
     * Creates new tracked sets, one for each key, kept together.
     */
    public final TrackedSetPack addNewTrackedSetPack( String... keys ) {
      TrackedSetPack pack = new TrackedSetPack();
      for( String sKey : keys ) {
        // Each key adds a set to the state. With a repeated key the state gets a set for every
        // occurrence, but the pack keeps only the last.
        pack._trackedSets.put( sKey, addNewTrackedSet() );
      }
      _trackedSetPacks.add( pack );
      return pack;
    }

    /**
     * @return the first tracked set tracking the region, or <code>null</code>
     */
    public final TrackedSet getFirstContainsTrackedSet( Region region ) {
      for( TrackedSet trackedSet : _trackedSets ) {
        if( trackedSet.contains( region ) ) {
          return trackedSet;
        }
      }
      return null;
    }

    /**
     * @return the tracked sets tracking the region, in order
     */
    public final List<TrackedSet> getTrackedSetsContainsRegion( Region region ) {
      List<TrackedSet> result = new ArrayList<TrackedSet>();
      for( TrackedSet trackedSet : _trackedSets ) {
        if( trackedSet.contains( region ) ) {
          result.add( trackedSet );
        }
      }
      return result;
    }

    /**
     * @return the tracked sets holding a value under the key, in order
     */
    public final List<TrackedSet> getAllTrackedSetsContainedKeyValue( String sKey ) {
      List<TrackedSet> result = new ArrayList<TrackedSet>();
      for( TrackedSet trackedSet : _trackedSets ) {
        if( trackedSet.containsKey( sKey ) ) {
          result.add( trackedSet );
        }
      }
      return result;
    }

    /**
     * Every tracked set tracking the region stops tracking anything (its values are kept).
     */
    public final void clearAllTrackedSetsIfContains( Region region ) {
      for( TrackedSet trackedSet : _trackedSets ) {
        // Only sets that track the region are cleared; the others stay untouched.
        trackedSet.clearIfContains( region );
      }
    }

    /**
     * @return the pack whose tracked set under the key tracks the region, or <code>null</code>
     */
    public final TrackedSetPack getTrackedSetPack( String sKey, Region region ) {
      for( TrackedSetPack pack : _trackedSetPacks ) {
        TrackedSet trackedSet = pack.getTrackedSet( sKey );
        if( trackedSet != null && trackedSet.contains( region ) ) {
          return pack;
        }
      }
      return null;
    }

    /**
     * From now on the tracked set records how its values move between regions (for the
     * presentation of the violation) and the names of its regions.
     */
    public final void startTrackingRegionPropagations( TrackedSet trackedSet ) {
      trackedSet.setTrackRegionNames( true );
      // An existing presentation listener is kept, so transitions already recorded survive
      // repeated calls.
      if( !( trackedSet.getListener() instanceof PresentationListener ) ) {
        int index = _trackedSets.indexOf( trackedSet );
        String[] asKeys = getTrackedSetsKeys();
        // The key follows the set's position among the keys. Sets added beyond the keys, or not in
        // this state (index -1), get the default key. For example, with keys {"A","B"} the set at
        // index 3 gets "Tracked variables".
        String sKey = index >= 0 && index < asKeys.length ? asKeys[index] : _DEFAULT_TRACKED_SETS_KEYS[0];
        trackedSet.setListener( new PresentationListener( sKey, new ArrayList<Transition>() ) );
      }
    }

    /**
     * Iterators over the regions of the tracked sets, used to build simulation state slices.
     */
    @SuppressWarnings( "unchecked" )
    public Iterator<Region>[] getImportantRegionsIterators( RuleState ruleState ) {
      // Works on the given state, which need not be this one.
      List<TrackedSet> trackedSets = ruleState.getTrackedSetsArrayList();
      Iterator<Region>[] result = new Iterator[trackedSets.size()];
      for( int i = 0; i < result.length; i++ ) {
        result[i] = trackedSets.get( i ).getSnapshotSet().iterator();
      }
      return result;
    }

    /**
     * Takes the tracked regions and messages of the state of the original violation.
     */
    public void copyRuleInformation( RuleState original ) {
      setCauseMessage( original.getCauseMessage() );
      setViolationPointMessage( original.getViolationPointMessage() );
      // Sets are matched by index; missing ones are added. Regions and values are merged into the
      // target, not replaced, and the target's cause region is only overwritten when the source
      // has one.
      for( int i = 0; i < original._trackedSets.size(); i++ ) {
        TrackedSet source = original._trackedSets.get( i );
        TrackedSet target = i < _trackedSets.size() ? _trackedSets.get( i ) : addNewTrackedSet();
        target.addAll( source.getContainer() );
        for( Map.Entry<Object, Object> entry : source.getValuesMap().entrySet() ) {
          target.addValue( entry.getKey(), entry.getValue() );
        }
        if( source.getCauseRegion() != null ) {
          target.setCauseRegion( source.getCauseRegion() );
        }
      }
    }

    /**
     * The old region of a reference was replaced by a new region (initialized or set to null): the
     * tracked sets track the new region instead.
     */
    public void swapInitializedRegion( Region oldRegion, Region newRegion ) {
      // A missing region, or a region replaced by an equal one, changes nothing.
      if( oldRegion == null || newRegion == null || oldRegion.equals( newRegion ) ) {
        return;
      }
      for( TrackedSet trackedSet : _trackedSets ) {
        // Each set tracking the old region swaps it; sets without it do not gain the new one.
        if( trackedSet.contains( oldRegion ) ) {
          trackedSet.remove( oldRegion );
          trackedSet.add( newRegion );
        }
      }
    }

    public boolean isRegionWaitForPointerDeref( Region region ) {
      return _regionsWaitingForPointerDeref.contains( region );
    }

    public boolean isRegionWaitForDoublePointerDeref( Region region ) {
      return _regionsWaitingForDoublePointerDeref.contains( region );
    }

    /**
     * Keeps the region tracked until a pointer to it is dereferenced (once or twice).
     */
    public void setRegionWaitForPointerDeref( Region region, boolean bDouble, boolean bWait ) {
      // Single and double waits are kept apart, so a region can wait for both at once.
      Set<Region> regions = bDouble ? _regionsWaitingForDoublePointerDeref : _regionsWaitingForPointerDeref;
      if( bWait ) {
        regions.add( region );
      } else {
        regions.remove( region );
      }
    }

    // Listeners.

    public final RuleListener getRuleListener() {
      return _ruleListener;
    }

    /**
     * Unlike activate, neither setter touches the simulation context's listeners or the active
     * flag.
     */
    public final void setListener( RuleListener listener ) {
      _ruleListener = listener;
    }

    public final void setCurrentListener( RuleListener listener ) {
      _ruleListener = listener;
    }

    /**
     * Makes the listener the active one of the state.
     */
    public final void activate( RuleListener listener ) {
      // The active listener is the one the simulation of the path notifies: it replaces the
      // previous listener of the state among the listeners of the path's simulation context.
      ISimulationContext context = _path != null ? _path.getSimulationContext() : null;
      // Re-activating the current listener does not register it again. Without a path or
      // simulation context, only the field changes.
      if( context != null && listener != _ruleListener ) {
        if( _ruleListener != null ) {
          context.removeListener( _ruleListener );
        }
        context.addListener( listener );
      }
      _ruleListener = listener;
      // Nothing in this class sets the flag back to false.
      _bActive = true;
    }

    /**
     * The path reached the point where the rule starts: the suspicious point matcher becomes
     * active.
     */
    public final void activate() {
      activateSPMatcher();
    }

    public final boolean isActive() {
      return _bActive;
    }

    public final boolean isActive( RuleListener listener ) {
      // True only for the current listener, and only once the state has been activated.
      return _bActive && _ruleListener == listener;
    }

    /**
     * Makes a new suspicious point matcher the active listener.
     */
    public final SuspiciousPointMatcher activateSPMatcher() {
      // Every call creates a fresh matcher, which replaces the previous listener in the simulation
      // context.
      SuspiciousPointMatcher matcher = createSuspiciousPointMatcher( this );
      activate( matcher );
      return matcher;
    }

    /**
     * A suspicious point was found: a new violation detector becomes the active listener, and the
     * detectors of sub-rules of a composite rule start as well.
     */
    public final ViolationDetector activateViolationSearch() {
      ViolationDetector detector = createViolationDetector( this );
      activate( detector );
      IRuleDescriptor descriptor = getDescriptor();
      // Sub-rule detectors start only when rule merging is enabled. The preferences are assumed
      // non-null here.
      if( descriptor instanceof CompositeRule && getContext() != null
          && getContext().getPreferences().isRulesMergeEnabled() ) {
        ((CompositeRule)descriptor).activateViolationSearch( SimulationBasedRuleEnforcer.this, this,
                                                             getSimulationContext(), null );
      }
      return detector;
    }

    // Simulation errors.

    public final void setSimulationErrorFound() {
      _bSimulationErrorFound = true;
    }

    public final boolean isSimulationErrorFound() {
      return _bSimulationErrorFound;
    }

    @Override
    public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {
      // The shallow clone shares the factory and copies the flags; the mutable fields are replaced
      // below.
      RuleState clone = (RuleState)super.clone();
      // The clone is registered first, so members referring back to this state resolve to the
      // clone.
      clones.put( this, clone );
      // The path is switched only when it was cloned already; otherwise the clone keeps the
      // original path.
      Object clonedPath = clones.get( _path );
      if( clonedPath instanceof FlowPath ) {
        clone._path = (FlowPath)clonedPath;
      }
      clone._trackedSets = new ArrayList<TrackedSet>( _trackedSets.size() );
      for( TrackedSet trackedSet : _trackedSets ) {
        clone._trackedSets.add( UDeepCloning.getClone( clones, trackedSet ) );
      }
      clone._trackedSetPacks = new ArrayList<TrackedSetPack>( _trackedSetPacks.size() );
      for( TrackedSetPack pack : _trackedSetPacks ) {
        // The pack is created on the clone. Its sets are looked up in the same identity map used
        // for the tracked sets above.
        TrackedSetPack packClone = clone.new TrackedSetPack();
        for( Map.Entry<String, TrackedSet> entry : pack._trackedSets.entrySet() ) {
          packClone._trackedSets.put( entry.getKey(), UDeepCloning.getClone( clones, entry.getValue() ) );
        }
        clone._trackedSetPacks.add( packClone );
      }
      if( _ruleListener != null ) {
        clone._ruleListener = UDeepCloning.getClone( clones, _ruleListener );
      }
      clone._stateTransitions = _stateTransitions.clone();
      // The sets are new, but the Region objects are shared with the original.
      clone._regionsWaitingForPointerDeref = new HashSet<Region>( _regionsWaitingForPointerDeref );
      clone._regionsWaitingForDoublePointerDeref = new HashSet<Region>( _regionsWaitingForDoublePointerDeref );
      return clone;
    }

    /**
     * Tracked sets created together for related regions, each under its key.
     */
    public final class TrackedSetPack {
      private final Map<String, TrackedSet> _trackedSets = new LinkedHashMap<String, TrackedSet>();

      public TrackedSet getTrackedSet( String sKey ) {
        return _trackedSets.get( sKey );
      }

      public void addRegion( String sKey, Region... regions ) {
        // The key must already be in the pack, or this throws NullPointerException; the same holds
        // for the two methods below.
        TrackedSet trackedSet = _trackedSets.get( sKey );
        for( Region region : regions ) {
          trackedSet.add( region );
        }
      }

      public void addEmptyValueToTrackedSet( String sKey, Object valueKey ) {
        _trackedSets.get( sKey ).addEmptyValue( valueKey );
      }

      public void addValueToTrackedSet( String sKey, Object valueKey, Object value ) {
        _trackedSets.get( sKey ).addValue( valueKey, value );
      }
    }
  }
}
