/*
 * Runs a second forward simulation that checks only the methods listed in the first-pass map,
 * which is keyed by MissingLockTwoPassesRuleEnforcerWrapper.getMethodHashCode. The suspicious
 * point matcher turns on violation search at the leader of such a method. The violation detector
 * gets a copy of that method's variable data, tracks on a MissingLockRuleState which locking
 * objects are currently held, and compares each use of a global variable or this-field against the
 * lock set the wrapper prefers. Violations from all paths collect in the shared _violations list
 * and are filtered and reported only in postBuildPaths.
 */
package com.ellelia.xtest.flowanalysis.rules.forward;

import com.ellelia.xtest.common.clone.IDeepCloneable;
import com.ellelia.xtest.flowanalysis.analyser.AbstractPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.ElementPresentation;
import com.ellelia.xtest.flowanalysis.analyser.FinishedFlowPath;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.IMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.analyser.IMethodExitingGuide;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.FieldAccess;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.named.GlobalVariable;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.visitor.ILValueVisitor;
import com.ellelia.xtest.flowanalysis.cfg.visitor.LValueTraverser;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodExit;
import com.ellelia.xtest.flowanalysis.configuration.preferences.FAGlobalProperties;
import com.ellelia.xtest.flowanalysis.checker.rule.MultithreadingRuleParameters;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.SimulationBasedRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.SuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.ViolationDetector;
import com.ellelia.xtest.flowanalysis.rules.presentation.PresentationException;
import com.ellelia.xtest.flowanalysis.rules.presentation.UExpressionDumper;
import com.ellelia.xtest.language.api.matchers.AbstractMethodMatcher;
import com.ellelia.xtest.language.api.models.IModelersBuilder;
import com.ellelia.xtest.language.api.models.ModelAspectId;
import com.ellelia.xtest.language.api.models.ModelMethodDescriptor;
import com.ellelia.xtest.language.api.models.ParameterizableMap;
import com.ellelia.xtest.language.api.models.UModels;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This is a second pass for missing lock detector <br>
 * First pass collects data for variables, then all variables data is merged,
 * after that second pass starts for methods where violations were found.
 *
 */
public abstract class MissingLockSecondPassRuleEnforcer extends ForwardRuleEnforcer {

  /** Methods violated in the first pass */
  private final Map<Integer, List<MissingLockVariableData>> _violatedMethods;

  /** Stores method for locking */
  private final AbstractMethodMatcher<ModelMethodDescriptor> _openLockMatcher;
  /** Stores method for unlocking */
  private final AbstractMethodMatcher<ModelMethodDescriptor> _closeLockMatcher;

  /** Wrapper of rule enforcers for first and second pass */
  private final MissingLockTwoPassesRuleEnforcerWrapper _passesRuleEnforcerWrapper;

  /**
   * The allowed ratio of locked to not locked usages, passed to the created violations.
   */
  private final double _allowedSyncToNotSyncUsageRatio;

  /**
   * Set from the global properties by every constructor; because it is static, all instances share
   * the value computed by the most recently constructed enforcer.
   */
  private static boolean _isImprovedPresentationEnabled;

  /**
   * Filled by detectors on every simulated path and read only in postBuildPaths, where duplicates
   * at one location are filtered before reporting.
   */
  private List<MissingLockViolation> _violations = new ArrayList<MissingLockViolation>();

  protected MissingLockSecondPassRuleEnforcer( MultithreadingRuleParameters multiThreadingParams,
                                               ParameterizableMap parameters,
                                               Map<Integer, List<MissingLockVariableData>> violatedMethods,
                                               MissingLockTwoPassesRuleEnforcerWrapper passesRuleEnforcerWrapper,
                                               double allowedSyncToNotSyncUsageRatio ) {

    super( parameters );

    _violatedMethods = violatedMethods;
    // The matchers come from the mutex model and recognise lock-acquiring and lock-releasing
    // calls; handleLockingStatement uses them to update the held-lock state.
    IModelersBuilder<ModelMethodDescriptor> builder = multiThreadingParams
        .getModelersBuilder( UModels.getXmlModels( ModelAspectId.MUTEX_MODEL, 0 ),
                             UModels.getResourceProviderForLanguageModel( 0 ) );
    _openLockMatcher = builder.getModeler( ModelAspectId.OPEN_RESOURCE_MODEL );
    _closeLockMatcher = builder.getModeler( ModelAspectId.CLOSE_RESOURCE_MODEL );
    _passesRuleEnforcerWrapper = passesRuleEnforcerWrapper;
    _allowedSyncToNotSyncUsageRatio = allowedSyncToNotSyncUsageRatio;

    // Improved presentation is on unless legacy messages are configured for this rule's id; the
    // flag is passed to each created violation.
    _isImprovedPresentationEnabled = !FAGlobalProperties.INSTANCE
        .isLegacyMessagesForRuleEnabled( getDescriptor().getRuleDescription().getRuleId() );
  }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher( RuleState state ) {

    return new MissingLockSecondPassSuspiciousPointMatcher( state );
  }

  @Override
  protected ViolationDetector createViolationDetector( RuleState state ) {

    // The id is computed from the path's first element with the same hash function used for the
    // keys of _violatedMethods, so it finds the variable data the first pass stored for this
    // method.
    Integer methodId = MissingLockTwoPassesRuleEnforcerWrapper
        .getMethodHashCode( state.getPath().getFirstPathElement() );

    // we have to create list with same order as in _violatedMethods
    List<MissingLockVariableData> input = new ArrayList<MissingLockVariableData>( _violatedMethods.get( methodId ) );
    // Clones of the detector share this copied list rather than copying it again (see deepClone).
    return new MissingLockSecondPassViolationDetector( state, input );
  }

  @Override
  protected RuleState createRuleState( FlowPath startingPath, ITrackedSetFactory trackedSetFactory ) {

    // The detector casts the path state to MissingLockRuleState, so every state created here must
    // be of that type.
    return new MissingLockRuleState( startingPath, trackedSetFactory );
  }

  @Override
  protected void postBuildPaths() {

    // Violations are never reported while paths are built; this is the only place they reach
    // reportViolation.
    super.postBuildPaths();

    // A violation is dropped when another violation starts at the same path element and its
    // variable contains this violation's variable among its l-values (of equal variables the first
    // is kept), so only the outermost access
    // expression is reported for one location; the quadratic scan is over all collected
    // violations.
    for( int i = 0; i < _violations.size(); i++ ) {
      MissingLockViolation violationToReport = _violations.get( i );
      boolean bReport = true;
      for( int j = 0; j < _violations.size(); j++ ) {
        MissingLockViolation violationToCompare = _violations.get( j );
        // Worked case: if this.a and this.a.b are both flagged at one element and visiting the
        // l-values of this.a.b yields this.a, the violation for this.a is dropped. If two equal
        // variables sit at indices 0 and 1, only index 1 is dropped, because j < i holds only for
        // it.
        if( i != j && violationToCompare.getBeginning().getPathElement().equals( violationToReport.getBeginning().getPathElement() ) ) {
          ParentValueVisitor parrentVisitor = new ParentValueVisitor( violationToReport.getVariable() );
          violationToCompare.getVariable().visitAllLValues( parrentVisitor );
          if( parrentVisitor._bIsParrent &&
              ( j < i || !violationToCompare.getVariable().equals( violationToReport.getVariable() ) ) ) {
            bReport = false;
            break;
          }
        }
      }
      if( bReport ) {
        reportViolation( violationToReport );
      }
    }
  }

  /**
   * Sets its flag once any visited l-value equals the target value; the flag is never reset, so
   * each instance serves a single check.
   */
  private static class ParentValueVisitor implements ILValueVisitor {

    private ILValue _value;
    private boolean _bIsParrent;

    public ParentValueVisitor( ILValue value ) {

      _value = value;
      _bIsParrent = false;
    }

    @Override
    public void visit( ILValue value ) {

      if( !_bIsParrent && value.equals( _value ) ) {
        _bIsParrent = true;
      }

    }

  }

  @Override
  protected IPresentationProvider createPresentationProvider( IViolation violation ) {

    // The cast holds because this enforcer only creates MissingLockViolation instances.
    return new MissingLockPresentationProvider( violation.getPath(), ( (MissingLockViolation)violation ).getVariable() );
  }

  @Override
  public boolean canBeSuspiciousPoint( IPathElement element ) {

    // Only method leaders, where a method's analysis starts, can start a check; each check covers
    // one whole method.
    return UControlFlowElement.isMethodLeader( element.getCfgElement() );
  }

  private class MissingLockSecondPassSuspiciousPointMatcher extends ForwardSuspiciousPointMatcher {

    protected MissingLockSecondPassSuspiciousPointMatcher( RuleState ruleState ) {

      super( ruleState );
    }

    @Override
    public boolean preSimulation( IPathElement element ) {

      // Returns true for every method leader, flagged or not, but turns on violation search only
      // when the method was flagged in the first pass and the state is active for this matcher.
      if( MissingLockSecondPassRuleEnforcer.this.canBeSuspiciousPoint( element ) ) {
        Integer methodId = MissingLockTwoPassesRuleEnforcerWrapper.getMethodHashCode( element );
        if( _violatedMethods.containsKey( methodId ) ) {
          RuleState state = getState();
          if( state.isActive( this ) ) {
            state.activateViolationSearch();
          }
        }
        return true;
      }
      return false;
    }
  }

  private class MissingLockSecondPassViolationDetector extends ForwardViolationDetector {

    private List<MissingLockVariableData> _variablesData;
    private int _allowedEnterings;
    private int _startEnteringsDepth = 0;

    protected MissingLockSecondPassViolationDetector( RuleState ruleState, List<MissingLockVariableData> variablesData ) {

      super( ruleState );

      // These guides are set on the enforcer's shared path building environment, not on the
      // detector, so they also affect path building after this detector is created.
      MissingLockSecondPassRuleEnforcer.this.getPathBuildingEnvironment().setMethodExitingGuide( IMethodExitingGuide.DONT_EXIT );
      MissingLockSecondPassRuleEnforcer.this.getPathBuildingEnvironment().setMethodAnalysisGuide( IMethodAnalysisGuide.ALL_METHODS );
      _variablesData = variablesData;
      _allowedEnterings = _startEnteringsDepth;
    }

    @Override
    public boolean preSimulation( IPathElement element ) {

      // A matched lock or unlock call changes the held-lock set and is not itself treated as a
      // variable usage.
      if( element instanceof MethodCallPathElement && handleLockingStatement( element ) ) {
        return true; //if was lock/unlock statements then no need to process variable usages
      }

      MissingLockRuleState state = (MissingLockRuleState)getPath().getState();

      //only usages in the analysed method itself are checked
      if( getPath().getForwardContext().getCallStack().size() != 0 ) {
        return true;
      }

      VarsUsageVisitor visitor = new VarsUsageVisitor();
      // Collects the globals and this-fields touched by the element, in first-seen order and
      // without duplicates.
      LValueTraverser.DEFAULT_INSTANCE.traverse( element, visitor );
      if( !visitor._variables.isEmpty() ) {
        for( ILValue variable : visitor._variables ) {
          // The probe object is looked up by equality, so the match depends on how
          // MissingLockVariableData compares the variable it wraps.
          int index = _variablesData.indexOf( new MissingLockVariableData( variable ) );
          if( index > -1 ) {
            MissingLockVariableData data = _variablesData.get( index );
            // The preferred lock set comes from the merged first-pass data; a null result means no
            // preferred set exists, and the usage is not checked.
            MissingLockVariableData.UsagesData correctLocksUsage = _passesRuleEnforcerWrapper.getPreferredLocksSet( data );
            MissingLockVariableData.UsagesData actualLocksData = data.new UsagesData( state.getLockingObjects(), null );
            if( correctLocksUsage != null ) {
              // In ratio mode a usage is flagged only when no lock at all is held. Otherwise it is
              // flagged when the held set differs from the preferred set and lacks some of its
              // locks: preferred {L1} with held {L2} is flagged, while held {L1, L2} is not, since
              // it contains L1.
              if( _passesRuleEnforcerWrapper.compareLockToUnlockedUsages() ) {
                if( actualLocksData.getLockingObject().size() == 0 ) {
                  // The path is cloned so that later simulation steps do not change the path
                  // stored in the violation.
                  MissingLockViolation violation = MissingLockViolation.getViolation( getState().getPath().clone(),
                                                                                      MissingLockSecondPassRuleEnforcer.this,
                                                                                      MissingLockSecondPassRuleEnforcer.this.getDescriptor()
                                                                                          .getErrorMessagePatterns()[0],
                                                                                      data, correctLocksUsage,
                                                                                      _allowedSyncToNotSyncUsageRatio,
                                                                                      _isImprovedPresentationEnabled );
                  _violations.add( violation );
                }
              }
              else {
                if( !correctLocksUsage.equals( actualLocksData ) &&
                    !actualLocksData.getLockingObject().containsAll( correctLocksUsage.getLockingObject() ) ) {
                  MissingLockViolation violation = MissingLockViolation.getViolation( getState().getPath().clone(),
                                                                                      MissingLockSecondPassRuleEnforcer.this,
                                                                                      MissingLockSecondPassRuleEnforcer.this.getDescriptor()
                                                                                          .getErrorMessagePatterns()[0],
                                                                                      data, correctLocksUsage,
                                                                                      _allowedSyncToNotSyncUsageRatio,
                                                                                      _isImprovedPresentationEnabled );
                  _violations.add( violation );
                }
              }
            }
          }
        }
      }
      return true;
    }

    private boolean handleLockingStatement( IPathElement element ) {

      // The caller checks for MethodCallPathElement before calling this method.
      MethodCallPathElement methodCall = (MethodCallPathElement)element;
      ModelMethodDescriptor openDescriptor = _openLockMatcher.getAssociatedObject( methodCall.getTargetMethod() );
      ModelMethodDescriptor closeDescriptor = _closeLockMatcher.getAssociatedObject( methodCall.getTargetMethod() );
      // An acquire call counts only at its exit element and a release call only at its entering
      // element. Any matched call returns true at both elements, so neither element is checked for
      // usages.
      if( openDescriptor != null ) {
        if( element instanceof MethodExit ) { // executed only at method exit

          List<ILValue> values = MissingLockTwoPassesRuleEnforcerWrapper
              .getLockingObjects( methodCall, openDescriptor, this, getPath().getSimulationState() );
          // When no locking object is resolved, the FAKE placeholder is counted, so the path still
          // has a held lock.
          if( values.isEmpty() ) {
            ( (MissingLockRuleState)getPath().getState() ).enteredToCriticalSection( MissingLockTwoPassesRuleEnforcerWrapper.FAKE );
          }
          else {
            for( ILValue val : values ) {
              // Each locking object is paired with its dumped text; the resulting ILValueString is
              // the key in the state's lock map.
              String sRep = UExpressionDumper.getPresentationForExpression( getPath(), val,
                                                                            new MissingLockViolation.MissingLockRuleEnforcerPathValueDumper() );
              MissingLockVariableData.ILValueString valueString = new MissingLockVariableData.ILValueString( val, sRep );
              ( (MissingLockRuleState)getPath().getState() ).enteredToCriticalSection( valueString );
            }
          }
        }
        return true;
      }
      else if( closeDescriptor != null ) {
        if( element instanceof MethodEntering ) {

          // The release mirrors the acquire above: the same resolution, the FAKE placeholder when
          // nothing is resolved, and one decrement per resolved object.
          List<ILValue> values = MissingLockTwoPassesRuleEnforcerWrapper
              .getLockingObjects( methodCall, closeDescriptor, this, getPath().getSimulationState() );
          if( values.isEmpty() ) {
            ( (MissingLockRuleState)getPath().getState() ).exitedCriticalSection( MissingLockTwoPassesRuleEnforcerWrapper.FAKE );
          }
          else {
            for( ILValue val : values ) {
              String sRep = UExpressionDumper.getPresentationForExpression( getPath(), val,
                                                                            new MissingLockViolation.MissingLockRuleEnforcerPathValueDumper() );
              MissingLockVariableData.ILValueString valueString = new MissingLockVariableData.ILValueString( val, sRep );
              ( (MissingLockRuleState)getPath().getState() ).exitedCriticalSection( valueString );
            }
          }
        }
        return true;
      }
      return false;
    }

    @Override
    public boolean shouldProcessFurther() {

      // Simulation of this method stops at a cancelling instruction or when the method has no
      // variable data to check.
      return ( !isCancelingInstruction() && _variablesData.size() > 0 );
    }

    @Override
    public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {

      // The variable data list is shared by reference between clones, while the base class clones
      // the rest.
      MissingLockSecondPassViolationDetector detector = (MissingLockSecondPassViolationDetector)super.deepClone( clones );
      detector._variablesData = _variablesData;
      detector._allowedEnterings = _allowedEnterings;
      return detector;
    }
  }

  /**
   * Values rooted at a global are kept in any form. Values rooted at this are kept only when they
   * are field accesses, so a bare this reference is never treated as a variable usage.
   */
  private static class VarsUsageVisitor implements ILValueVisitor {

    Set<ILValue> _variables = new LinkedHashSet<ILValue>();

    @Override
    public void visit( ILValue value ) {

      ILValue topVariable = MissingLockTwoPassesRuleEnforcerWrapper.getTopMostVariable( value );
      if( topVariable instanceof GlobalVariable ) {
        _variables.add( value );
      }
      if( topVariable instanceof ThisReference ) {
        if( value instanceof FieldAccess ) {
          _variables.add( value );
        }
      }
    }

  }

  /**
   * Holds, per path, a reentrant count for each locking object, so nested acquisitions of one lock
   * need the same number of releases.
   */
  private class MissingLockRuleState extends RuleState {

    /**
     * stored locking objects as keys and entering depth as value
     */
    private Map<MissingLockVariableData.ILValueString, Integer> _lockingObjects;

    public MissingLockRuleState( FlowPath path, ITrackedSetFactory trackedSetFactory ) {

      super( path, trackedSetFactory );
      _lockingObjects = new LinkedHashMap<MissingLockVariableData.ILValueString, Integer>();
    }

    public Collection<MissingLockVariableData.ILValueString> getLockingObjects() {

      return _lockingObjects.keySet();
    }

    /**
     * @param lockingObject - the locking object being entered
     */
    public void enteredToCriticalSection( MissingLockVariableData.ILValueString lockingObject ) {

      // Example: acquiring L twice leaves a count of 2; one release leaves 1; a second release
      // removes L.
      Integer i = _lockingObjects.get( lockingObject );
      //is it first time entering
      if( i == null ) {
        i = 1;
      }
      else {
        i++;
      }
      _lockingObjects.put( lockingObject, i );
    }

    /**
     * @param lockingObject - the locking object being exited
     */
    public void exitedCriticalSection( MissingLockVariableData.ILValueString lockingObject ) {

      // Releasing an object that is not held is ignored, so the count never goes below one and no
      // entry is created.
      Integer i = _lockingObjects.get( lockingObject );

      //we aren't in the locking object
      if( i == null ) {
        return;
      }
      //remove object from stack
      if( i == 1 ) {
        _lockingObjects.remove( lockingObject );
      }
      else { //decrease depth on stack
        _lockingObjects.put( lockingObject, --i );
      }
    }

    @Override
    public IDeepCloneable deepClone( IdentityHashMap clones ) throws CloneNotSupportedException {

      MissingLockRuleState state = (MissingLockRuleState)super.deepClone( clones );
      // The clone gets its own map, so the branches of a path count acquisitions independently;
      // the keys are shared.
      state._lockingObjects = new LinkedHashMap<MissingLockVariableData.ILValueString, Integer>();
      state._lockingObjects.putAll( _lockingObjects );
      return state;
    }

  }

  /**
   * Marks the path's first element, which has no previous element, as the incorrect
   * synchronization, and marks every later element as an example of correct usage.
   */
  private class MissingLockPresentationProvider extends AbstractPresentationProvider {

    protected MissingLockPresentationProvider( FinishedFlowPath path, ILValue violatedVar ) {

      super( path );
    }

    @Override
    public ElementPresentation getPresentation( IFlowPathElementPointer pathElement ) {

      if( !pathElement.hasPrevious() ) {
        ElementPresentation presentation = new ElementPresentation( "CP", new LinkedHashMap<String, String>() ); // $NON-NLS-1$
        presentation.appendComment( Messages.MLOCK_INCORRECT_SYNCHRONIZATION );
        return presentation;
      }
      else {
        ElementPresentation presenattion = new ElementPresentation( "!", new LinkedHashMap<String, String>() ); // $NON-NLS-1$
        presenattion.appendComment( Messages.MLOCK_EXAMPLE_OF_CORRECT_USAGE );
        return presenattion;
      }
    }

    /**
     * Presentations are built on demand in getPresentation, so there is nothing to compute in
     * advance.
     */
    @Override
    protected void calculatePresentations0() throws PresentationException {

      //nothing to calculate
    }

  }

}
