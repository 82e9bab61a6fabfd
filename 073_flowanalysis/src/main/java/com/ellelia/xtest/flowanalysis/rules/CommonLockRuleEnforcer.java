package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.PathSimulationState;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.RefineableGeneralType;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.Region;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.StructureRegion;
import com.ellelia.xtest.flowanalysis.analyser.symbolic.USimulationStateReading;
import com.ellelia.xtest.flowanalysis.cfg.element.IAcquireLockElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IReleaseLockElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.PointerDeref;
import com.ellelia.xtest.flowanalysis.checker.rule.MultithreadingRuleParameters;
import com.ellelia.xtest.flowanalysis.rules.matchers.MethodCallMatcher;
import com.ellelia.xtest.flowanalysis.rules.util.UAffectedElement;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.ResourceMethodDescriptor;
import com.ellelia.xtest.language.api.models.UModels;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Abstract class containing common attributes and routines for lock rule enforcers.
 */
public abstract class CommonLockRuleEnforcer extends TraverseAllPathsBeginWithMethodLeaderRuleEnforcer
{
  // fields
  /** Matcher of mutex lock acquire methods. */
  protected final AbstractMethodMatcher<ModelMethodDescriptor> _lockAcquireMatcher;
  /** Matcher of mutex lock release methods. */
  protected final AbstractMethodMatcher<ModelMethodDescriptor> _lockReleaseMatcher;

  /**
   * Depth counter for nested deepClone calls on this enforcer; the lock simulator extension is
   * only cloned at depth 1.
   */
  private int _deepClonelevel = 0; // count level of deepClone method.

  // Types for which the lock is treated as recursive type
  private final static String RECURSIVE_MUTEX       = "recursive_mutex";
  private final static String RECURSIVE_TIMED_MUTEX = "recursive_timed_mutex";

  protected CommonLockRuleEnforcer( MultithreadingRuleParameters multiThreadingParams,
                                    ParameterizableMap parameters,
                                    IRuleDescriptor descriptor )
  {
    super( parameters, descriptor );
    // Both matchers come from the same mutex model, so acquire and release lookups use one set of
    // descriptors.
    IModelersBuilder<ModelMethodDescriptor> builder = multiThreadingParams.getModelersBuilder( UModels.getXmlModels( ModelAspectId.MUTEX_MODEL ) );
    _lockAcquireMatcher = builder.getModeler( ModelAspectId.OPEN_RESOURCE_MODEL );
    _lockReleaseMatcher = builder.getModeler( ModelAspectId.CLOSE_RESOURCE_MODEL );
  }

  @Override
  protected RuleState createRuleState( FlowPath startingPath, ITrackedSetFactory trackedSetFactory )
  {
    return new CommonLockRuleState( startingPath, trackedSetFactory );
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////////////
  //
  // Common routines for CommonLockRuleState and LockAcquiredDetector
  //
  ///////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Returns the descriptor of the method based on provided matcher and path element and simulation state.
   * @param abstractMethodMatcher method matcher.
   * @param pathElement path element.
   * @param simulationState simulation state
   * @return Model Method descriptor
   */
  private ModelMethodDescriptor getModelMethodDescriptor( AbstractMethodMatcher<ModelMethodDescriptor> abstractMethodMatcher, IPathElement pathElement, PathSimulationState simulationState )
  {
    // Only method calls can match a lock model; any other element has no descriptor.
    if( !(pathElement instanceof MethodCallPathElement) ) {
      return null;
    }

    MethodCallMatcher<ModelMethodDescriptor> matcher = new MethodCallMatcher<ModelMethodDescriptor>( abstractMethodMatcher );

    return matcher.getAssociatedObject(
      ((MethodCallPathElement)pathElement).getMethodCall(),
      ((MethodCallPathElement)pathElement).getTargetMethod(),
      simulationState );
  }

  /**
   * Returns collection of locked elements from the provided path element
   * @param pathElement path element
   * @param path FlowPath
   * @param ruleState State of rule for FlowPath provided
   * @return collection of locked elements
   */
  protected Map<ISimpleExpression, String> getLockedObjects( IPathElement pathElement, FlowPath path, RuleState ruleState )
  {
    // Insertion order is kept so tracked sets are created in the order the locked expressions were
    // found.
    Map<ISimpleExpression, String> result = new LinkedHashMap<ISimpleExpression, String>();

    if( pathElement instanceof IAcquireLockElement ) {
      // A direct lock element maps to a null API note, as no model descriptor is involved.
      result.put( ((IAcquireLockElement)pathElement).getLocked(), null );
    }

    if( pathElement instanceof MethodEntering ) {
      MethodEntering methodEntering = (MethodEntering)pathElement;
      ModelMethodDescriptor m = getModelMethodDescriptor( _lockAcquireMatcher, pathElement, path.getSimulationState() );

      //TODO should we do it for any descriptor, or only Resource Method Descriptor?
      if( m instanceof ResourceMethodDescriptor ) {
        // Every expression locked by one call shares that call's API note.
        String apiNote = ((ResourceMethodDescriptor)m).getApiNote();
        for( ISimpleExpression affectedSimpleExpresion : UAffectedElement.getAffectedElements( m,
                                                                                               methodEntering.getMethodCall(),
                                                                                               ruleState ) ) {
          result.put( affectedSimpleExpresion, apiNote );
        }
      }
    }

    return result;
  }

  /**
   * Returns collection of unlocked elements from the provided path element
   * @param pathElement path element
   * @param path FlowPath
   * @param ruleState State of rule for FlowPath provided
   * @return collection of unlocked elements
   */
  protected List<ISimpleExpression> getUnlockedObjects( IPathElement pathElement, FlowPath path, RuleState ruleState )
  {
    List<ISimpleExpression> result = new ArrayList<ISimpleExpression>();

    if( pathElement instanceof IReleaseLockElement ) {
      result.add( ((IReleaseLockElement)pathElement).getLocked() );
    }

    // The cast below assumes every MethodExit is a MethodCallPathElement.
    if( pathElement instanceof MethodExit ) {
      MethodCallPathElement methodCallPathElement = (MethodCallPathElement)pathElement;
      ModelMethodDescriptor m = getModelMethodDescriptor( _lockReleaseMatcher, pathElement, path.getSimulationState() );

      if( m != null ) {
        result.addAll( UAffectedElement.getAffectedElements( m, methodCallPathElement.getMethodCall(), ruleState ) );
      }
    }
    return result;
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////////////
  //
  // START Common Lock Rule State and Violation Detector
  //
  ///////////////////////////////////////////////////////////////////////////////////////////////////////

  /**
   * Violation detect that finds lock acquire and dispose paths and constraints for lock rules
   */
  public class CommonLockRuleViolationDetector extends TraverseAllPathsBeginWithMethodLeaderViolationDetector
  {
      /**
       * Class detector constructor.
       * @param ruleState Rule State - {@link RuleState}.
       */
      public CommonLockRuleViolationDetector( RuleState ruleState )
      {
        super( ruleState );
      }

      //////////////////////////////////////////////////////////////
      // START PathListener implementation.
      @Override
      public boolean preSimulation( IPathElement pathElement )
      {
        CommonLockRuleState lockState = (CommonLockRuleState)getState();

        // A failed previous lock is undone before this element is processed, so its tracked sets
        // never outlive the failure.
        if( new LockSimulator().wasLastLockUnsuccessful( lockState._extension, getPath(), getPathBuildingEnvironment() )) {
          unsuccessfullLockFound();
        }

        Map<ISimpleExpression, String> lockedObjects = getLockedObjects( pathElement, getPath(), getState() );
        int constr = 0;

        // The last-lock count is only overwritten when this element locks something, so a later
        // failure still undoes the most recent real lock.
        if( !lockedObjects.isEmpty() ) {
          for( Map.Entry<ISimpleExpression, String> lockedObject : lockedObjects.entrySet()) {
            // Non-lvalue expressions have no region and are not tracked, so they do not count
            // toward the last lock.
            if( lockedObject.getKey() instanceof ILValue) {
              constr++;
              Region region = USimulationStateReading.getRegion( lockState.getPath().getSimulationState(), (ILValue)lockedObject.getKey() );
              lockState.addNewTrackedSet().add( region );
              // The key is the index of the set just added, e.g. 3 existing sets give key 3; the
              // position is the current last path index.
              lockState._locks.put( lockState.getTrackedSetsArrayList().size() - 1, new LockInfo( getPath().getSize() - 1, lockedObject.getKey(), lockedObject.getValue() ));
            }
          }
          lockState._numberOfMutexesInLastLock = constr;
        }

        return super.preSimulation( pathElement );
      }

      @Override
      public void postSimulation( IPathElement pathElement )
      {
        super.postSimulation( pathElement );

        CommonLockRuleState lockState = (CommonLockRuleState)getState();
        if( pathElement instanceof MethodExit ) {
          MethodExit methodCallElement = (MethodExit)pathElement;
          //method calls
          ModelMethodDescriptor m = getModelMethodDescriptor( _lockAcquireMatcher, pathElement, getPath().getSimulationState() );

          if( m != null ) {
            // A lock call that throws counts as unsuccessful; only a normal return sets the
            // simulator constraints.
            if ( methodCallElement.getThrownTypes().length == 0 ) {
              LockSimulator.setConstraints( methodCallElement, m, ((CommonLockRuleState)getState())._extension, getPath().cloneForLockExtension( this ) );
            } else {
              unsuccessfullLockFound();
            }
          }
        }

        //handle unlocked references
        List<ISimpleExpression> unlockedObjects = getUnlockedObjects( pathElement, getPath(), getState() );

        for( ISimpleExpression expr : unlockedObjects ){
          if( !(expr instanceof ILValue)) {
            continue;
          }

          Region region = USimulationStateReading.getRegion( getPath().getSimulationState(), (ILValue)expr );
          if( region == null ) {
            continue;
          }

          // Searches from newest to oldest set and releases only the newest lock on the region, so
          // a recursive lock taken twice needs two releases. Sets before _firstTrackedSetIndex
          // belong to the base state and are never touched.
          for( int i = lockState.getTrackedSetsArrayList().size() - 1; i >= lockState._firstTrackedSetIndex; i-- ) {
            TrackedSet tset = lockState.getTrackedSetsArrayList().get( i );
            if( tset.contains(region)) {
              tset.clear();
              // A position of -1 marks the lock as released; getActualLocks skips such entries.
              lockState.getLockInfo(i)._pathPosition = -1;
              break;
            }
          }
        }

      }

      protected void unsuccessfullLockFound( )
      {
        CommonLockRuleState lockState = (CommonLockRuleState)getState();
        lockState._extension.setLastPath(null);
        // Clears the sets of the last lock call, which are the newest ones; e.g. 2 mutexes with 5
        // sets clear indexes 4 and 3.
        for( int i = 0; i < lockState._numberOfMutexesInLastLock; ++i ){
          int arrayIndex = lockState.getTrackedSetsArrayList().size() - 1 - i;
          lockState.getTrackedSetsArrayList().get(arrayIndex).clear();
          lockState.getLockInfo(arrayIndex)._pathPosition = -1;
        }
      }



      // END PathListener implementation.
      //////////////////////////////////////////////////////////////


      ///////////////////////////////////////////////////////////////////////////////////////////////////////
      //
      // START Tracked Sets Listener implementation
      //
      ///////////////////////////////////////////////////////////////////////////////////////////////////////

      /**
       * Initialize reference listener will update lock region when expression holding the mutex is tampered with.
       * @param reference source reference
       * @param pointerDerefRegion target reference
       */
      @Override
      public void initializeReference( Region reference, Region pointerDerefRegion )
      {
        super.initializeReference( reference, pointerDerefRegion );

        CommonLockRuleState lockState = (CommonLockRuleState)getState();

        for( LockInfo lockInfo : lockState._locks.values()) {
          if( !(lockInfo._expression instanceof ILValue) ) {
            continue;
          }

          Region r = USimulationStateReading.getRegion( getPath().getSimulationState(), (ILValue)lockInfo._expression );
          // Only locks whose expression currently resolves to the re-initialized reference are
          // affected.
          if( !reference.equals( r )) {
            continue;
          }

          PointerDeref pd = PointerDeref.get( (ILValue)lockInfo._expression );
          Region region = USimulationStateReading.getRegion( getPath().getSimulationState(), pd );
          if( region == null ) {
            continue;
          }
          // When the reference now points at the given region, the lock is tracked through the
          // dereference instead of the original expression.
          if( region.equals( pointerDerefRegion )) {
            lockInfo.updateSimpleExpression( pd );
          }
        }
      }
   }

  /**
   * Rule state that pairs lock tracked sets with LockInfo by tracked set index and keeps the
   * simulator extension.
   */
  protected class CommonLockRuleState extends RuleState
  {

    /**
     * Implementation of LockSimulator Rule State Extension interface.
     */
    private ILockSimulatorRuleStateExtension           _extension                 = new LockSimulatorRuleStateExtension();

    /**
     * Number of mutexes in last lock call
     */
    private int                                        _numberOfMutexesInLastLock = 0;

    /**
     * Maps all {@link TrackedSet}s containing lock mutexes to additional information (LockInfo)
     */
    protected HashMap<Integer, LockInfo>               _locks                     = new HashMap<Integer, LockInfo>();

    /**
     * Index of first tracked set mutex collection
     */
    private int                                        _firstTrackedSetIndex      = getTrackedSetsArrayList().size();

    /**
     * Rule state constructor.
     */
    protected CommonLockRuleState( FlowPath path, ITrackedSetFactory trackedSetFactory )
    {
      super( path, trackedSetFactory );
    }

    /**
     * Returns locks still held, i.e. those whose path position is not -1.
     */
    public List<LockInfo> getActualLocks()
    {
      List<LockInfo> actualLocks = new ArrayList<LockInfo>();
      for( Map.Entry<Integer, LockInfo> entry : _locks.entrySet()) {
        if( entry.getValue().getPathPosition() != -1 ) {
          actualLocks.add( entry.getValue() );
        }
      }
      return actualLocks;
    }

    /**
     * Returns the lock information stored for the given tracked set.
     * @param trackedSetIndex Tracked set index
     * @return lock information, or null if none
     */
    public LockInfo getLockInfo( int trackedSetIndex )
    {
      return _locks.get( trackedSetIndex );
    }

    /**
     * Implements deep clone method. For internal use only.
     * This routine implementation copies all references in lock maps one by one, prevents the recursive references trap.
     * Should NOT be used in any other purpose.
     * @param clones map of clones for all references in single clone routine session.
     */
    @Override
    public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException
    {
      CommonLockRuleState state = (CommonLockRuleState)super.deepClone( clones );
      // The depth counter lives on the enforcer and is shared by every state it owns.
      ++_deepClonelevel;

      if( _deepClonelevel == 1 ) {
        state._extension = (ILockSimulatorRuleStateExtension)_extension.deepClone( clones );
      }

      // LockInfo is mutable, so each entry is copied; otherwise an update or release in one path
      // would change the clone.
      state._locks = new HashMap<Integer, LockInfo>();

      for( Map.Entry<Integer, LockInfo> entry : _locks.entrySet()) {
        state._locks.put( entry.getKey(), new LockInfo( entry.getValue().getPathPosition(), entry.getValue().getExpression(), entry.getValue().getApiNote() ));
      }
      // Decremented even for nested calls so that depth returns to 0 after the outermost clone.
      --_deepClonelevel;
      return state;
    }

  }

  /**
   * Lock record: path index of the acquire (-1 once released), locked expression and optional API
   * note.
   */
  public static class LockInfo
  {
    private int               _pathPosition;
    private ISimpleExpression _expression;
    private String            _apiNote;

    public LockInfo( int pathPosition, ISimpleExpression expression, String apiNote )
    {
      _expression = expression;
      _pathPosition = pathPosition;
      _apiNote = apiNote;
    }

    public int getPathPosition()
    {
      return _pathPosition;
    }

    public ISimpleExpression getExpression()
    {
      return _expression;
    }

    public String getApiNote()
    {
      return _apiNote;
    }

    /**
     * Replaces the locked expression, e.g. with its dereference after a reference is
     * re-initialized.
     */
    public void updateSimpleExpression( ISimpleExpression expression )
    {
      _expression = expression;
    }
  }

  // END Common Lock Rule State and Violation Detector

  public static boolean isRecursive( Region region )
  {
    // Only structure regions carry a type name; any other region is treated as non-recursive.
    if( region instanceof StructureRegion ) {
      RefineableGeneralType generalType = ((StructureRegion)region).getGeneralType();
      String typeName = generalType.getName( false );

      return (RECURSIVE_MUTEX.equals(typeName) || RECURSIVE_TIMED_MUTEX.equals(typeName) );
    }

    return false;
  }
}
