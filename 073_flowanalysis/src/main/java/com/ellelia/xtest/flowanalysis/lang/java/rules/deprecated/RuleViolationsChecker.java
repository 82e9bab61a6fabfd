/*
 * Checks backward flow paths for typestate rule violations each time a path grows. The constructor
 * builds one user processor per state-managing fragment of the rule, four built-in processors, and
 * a tracked-list builder seeded from the assertion's checked objects. For each growth event,
 * isViolation rebuilds the tracked list for the path and drops entries already checked at the same
 * element, context, call stack and state. It then runs the user processors, then the built-in
 * processors, then the per-variable checks. The entries that survive are recorded in _visitedMap,
 * and _transitionsMap is shared with the builder.
 */
package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.common.UObject;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.AbstractFlowPathContext;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.analyser.IFlowPathElementPointer;
import com.ellelia.xtest.flowanalysis.analyser.PathGrowthEvent;
import com.ellelia.xtest.flowanalysis.analyser.UMethodAnalysisGuide;
import com.ellelia.xtest.flowanalysis.analyser.pathbuilder.CallStack;
import com.ellelia.xtest.flowanalysis.cfg.utils.UTypes;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.cfg.expression.lvalue.simple.ThisReference;
import com.ellelia.xtest.flowanalysis.cfg.element.collector.TempVarDefinitionsCollector;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodCallPathElement;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated.BackwardRuleViolation.Cause;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolationReporter;
import com.ellelia.xtest.flowanalysis.rules.State;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * Class is responsible for looking for backward violations on backward paths.
 */
public class RuleViolationsChecker extends AbstractViolationsChecker {

  /**
   * Receives _transitionsMap in the constructor, so it works on the same map that
   * isMiddlePathViolation reads per-element transitions from.
   */
  private TrackedListBuilder _trackedListBuilder = null;
  private BackwardRuleEnforcer _rule = null;
  private List<UserRuleProcessor> _userRuleProcessors = null;
  private List<AbstractCFEBuiltinProcessor> _builtinProcessors = null;
  /**
   * Keyed by VisitedDescriptor; each value holds the tracked entries already checked under that
   * key, and setVisited only adds to it.
   */
  private final HashMap<VisitedDescriptor, TrackedList> _visitedMap = new HashMap<VisitedDescriptor, TrackedList>();
  private final TransitionsMap _transitionsMap = new TransitionsMap();
  private final PerformanceMeter _profiler = UProfiler.getMeter( "RuleViolationsChecker.isViolation" );

  /**
   * Creates new RuleViolationsChecker
   * @param ruleEnforcer RuleEnforcer - backward transfer functions to check
   * @param assertionFragment RuleFragment - backward transfer functions to check
   * @param violationsReporter reporter used to report found violations
   * @param definitionsCollector TempVarDefinitionsCollector
   */
  public RuleViolationsChecker( BackwardRuleEnforcer ruleEnforcer,
                                AssertionRuleFragment assertionFragment,
                                IViolationReporter violationsReporter,
                                TempVarDefinitionsCollector definitionsCollector ) {
    super( violationsReporter );
    _rule = ruleEnforcer;
    _userRuleProcessors = new ArrayList<UserRuleProcessor>();

    // Each user processor is tagged with the same rule id, taken from the enforcer's descriptor.
    StateManagingRuleFragment[] aStateManagers = _rule.getStateManagingFragments();
    for (int i = 0; i < aStateManagers.length; i++) {
      _userRuleProcessors.add( new UserRuleProcessor( aStateManagers[ i ], ruleEnforcer.getDescriptor().getRuleDescription().getRuleId() ) );
    }

    // Order matters: processByBuiltinProcessors runs only the first processor that accepts an
    // element, so earlier entries take precedence.
    _builtinProcessors = new ArrayList<AbstractCFEBuiltinProcessor>();
    _builtinProcessors.add( new DefinitionProcessor() );
    _builtinProcessors.add( new ReturnStmtProcessor() );
    _builtinProcessors.add( new MethodCallProcessor() );
    _builtinProcessors.add( new CallExitProcessor() );

    // The initial list holds one TrackedVariable per checked object of the assertion fragment.
    TrackedList initialTrackedList = getInitialTrackedList( assertionFragment );

    _trackedListBuilder = new TrackedListBuilder( initialTrackedList, _transitionsMap, definitionsCollector );
  }

  /**
   * @see IViolationsChecker#isViolation(PathGrowthEvent)
   */
  @Override
  public ViolationCheckResult isViolation( final PathGrowthEvent event ) {
    _profiler.start();
    final FlowPath path = event.getPath();
    ViolationCheckResult ret;

    try {
      // The tracked list is recomputed from the path's first element on every event rather than
      // carried over between events.
      TrackedList trackedList = _trackedListBuilder.calculateTrackedList( path, path.getFirstElementPointer() );
      ret = isMiddlePathViolation( event.getLastAdded(), path, trackedList );
    } finally {
      // Stopped in finally so the meter is balanced even when a check throws.
      _profiler.stop();
    }
    return ret;
  }

  /**
   * @see IViolationsChecker#getPenalty(FlowPath, MethodCallPathElement)
   */
  @Override
  public int getPenalty( final FlowPath path, final MethodCallPathElement methodCallPathElement ) {
    TrackedList trackedList = _trackedListBuilder.calculateTrackedList( path, path.getFirstElementPointer() );
    // Recomputes the tracked list and turns the yes/no answer of shouldProcessMethodBody for the
    // currently visible tracked variables into a penalty.
    return UMethodAnalysisGuide.getPenalty( shouldProcessMethodBody( methodCallPathElement.getMethodCall(),
                                                                     trackedList.getVisibleTrackedVariables() ) );
  }

  /**
   * @see IViolationsChecker#allowPathWithoutMethodEntering(FlowPath, MethodCallPathElement)
   */
  @Override
  public boolean allowPathWithoutMethodEntering( final FlowPath path, final MethodCallPathElement methodCallPathElement ) {
    // Always false: a path may not skip a method body.
    return false;
  }

  @Override
  public boolean enterToMethods( FlowPath path, MethodCallPathElement methodCallPathElement ) {
    // Always true: method bodies are always entered.
    return true;
  }

  /**
   * Same rule id that the user processors were tagged with in the constructor.
   */
  public String getRuleId() {
    return _rule.getDescriptor().getRuleDescription().getRuleId();
  }

  /**
   * Checks all tracked variables for violations.
   *
   * @param trackedList The list of tracked variables.
   * @param transitions The transitions structure.
   * @param path
   * @return The cause if there was violation or null otherwise.
   */
  private Cause checkVariables( TrackedList trackedList, Transitions transitions, FlowPath path ) {
    // Returns the first cause found; tracked-list transitions are merged into the given structure
    // even on the pass that finds the cause.
    Cause cause = null;
    // A labelled loop, because any transition replaces trackedList and the scan must restart over
    // the new list; it ends only on a cause or on a full pass without transitions.
    outer: while(true) {
      for( Tracked trackedValue : trackedList.getVisibleTrackedList() ) {
        Transitions tmpTransitions = new Transitions();
        cause = checkForViolations( trackedValue, trackedList, tmpTransitions, path );
        boolean hasTransitions = tmpTransitions.hasTransitions();
        if( hasTransitions ) {
          // The variable now points at the list derived by getRhsList, which the restarted scan
          // iterates.
          trackedList = tmpTransitions.getRhsList( trackedList );
          transitions.mergeWith( tmpTransitions );
        }
        if( cause != null ) {
          break outer;
        } else if( hasTransitions ) {
          // the tracked list has changed, start over with the new one
          continue outer;
        }
      }
      break;
    }
    // Runs after the loop, against the final tracked list, whether or not a cause was found.
    TransitionsUtils.removeConstantsAndNulls( transitions, trackedList );
    return cause;
  }

  /**
   * Checks whether the given path element causes a violation.
   *
   * @param path The flow path to exam.
   * @return The result of checking (violation or valid).
   */
  private ViolationCheckResult isMiddlePathViolation( IFlowPathElementPointer pathElement, FlowPath path, TrackedList trackedList ) {
    // The exception-handling context of the backward context becomes part of the visited key.
    AbstractFlowPathContext context = path.getBackwardContext().getEHContext();
    IterationTransitions iterTransitions = _transitionsMap.get( pathElement );
    // A fresh IterationTransitions is used when the map has none for this element; it is not put
    // back into the map.
    if( iterTransitions == null ) {
      iterTransitions = new IterationTransitions();
    }
    // Stays INVALID when removeVisited leaves nothing to track, so a path whose entries were all
    // checked here before is not accepted again.
    ViolationCheckResult result = new ViolationCheckResult( IViolationsChecker.Status.INVALID );
    IPathElement element = pathElement.getPathElement();
    // Mutates trackedList in place, removing entries already recorded for this element, context,
    // call stack and state.
    removeVisited( element, context, trackedList, path.getState(), path );
    if( !trackedList.isEmpty() ) {
      Cause cause = null;
      try {
        // A one-element path skips the element checks and built-in processors and checks only the
        // tracked variables.
        if( path.getSize() > 1 ) {
          cause = checkPathElement( path, trackedList, iterTransitions );
        } else {
          cause = checkVariables( trackedList, iterTransitions.getTrackedListTransitions(), path );
        }
        if( cause != null ) {
          result = new ViolationCheckResult( new BackwardRuleViolation( path,
                                                                        cause,
                                                                        _rule,
                                                                        _trackedListBuilder ) );
        } else {
          result = new ViolationCheckResult( IViolationsChecker.Status.VALID );
        }
      } catch( RuleEngineException e ) {
        result = new ViolationCheckResult( IViolationsChecker.Status.VALID );
        Logger.getLogger().warn( e );
      }
      // Records what was checked so that a later arrival under an equal descriptor skips these
      // entries.
      setVisited( element, context, trackedList, iterTransitions, path );
    }
    return result;
  }

  /**
   * Checks all variables against violations.
   *
   * @param path The flow path to exam.
   * @return The cause if there was violation or null otherwise.
   */
  private Cause checkPathElement( FlowPath path, TrackedList trackedList,
                                  IterationTransitions iterationTransitions ) throws RuleEngineException {
    Cause cause = null;
    IFlowPathElementPointer pathElement = path.getFirstElementPointer();
    Transitions tmpTransitions = new Transitions();
    // A clone is passed because checkForViolations removes entries that received transitions from
    // the list it is given.
    cause = checkForViolations( pathElement, (TrackedList) trackedList.clone(), tmpTransitions, path );

    // Transitions caused by the element itself and by the built-in processors are merged here,
    // separate from the per-variable transitions.
    Transitions pathElementTransitions = iterationTransitions.getPathElementTransitions();
    if( tmpTransitions.hasTransitions() ) {
      trackedList = tmpTransitions.getRhsList( trackedList );
      pathElementTransitions.mergeWith( tmpTransitions );
    }
    tmpTransitions = new Transitions();
    // Built-in processors see the list as updated by the user processors' transitions.
    processByBuiltinProcessors( path, pathElement, trackedList, tmpTransitions );
    if( tmpTransitions.hasTransitions() ) {
      trackedList = tmpTransitions.getRhsList( trackedList );
      pathElementTransitions.mergeWith( tmpTransitions );
    }

    // Variables are checked only when the element itself caused no violation.
    if( cause == null ) {
      cause = checkVariables( trackedList, iterationTransitions.getTrackedListTransitions(), path );
    }
    return cause;
  }

  /**
   * Checks variables against all rules.
   * @param node The path element or tracked variable to check for violations.
   * @param trackedList The list of tracked variables.
   * @param transitions The transitions structure.
   * @return The cause if there was violation or null otherwise.
   */
  @SuppressWarnings( "boxing" )
  private Cause checkForViolations( Object node, TrackedList trackedList, Transitions transitions, FlowPath path ) {
    Cause causeFound = null;
    // Every accepting processor runs; the loop does not stop at a cause, so a later processor's
    // cause overwrites an earlier one.
    for( UserRuleProcessor processor : _userRuleProcessors ) {
      if( processor.accept( node, path ) ) {
        Tracked cause = processor.process( trackedList, transitions );
        // Done after each processor, so later processors do not see entries that already moved
        // through a transition.
        TransitionsUtils.removeTrackedWithTransitions( transitions, trackedList );
        if( cause != null ) {
          causeFound = new Cause( cause, processor.getRuleFragment() );
        }
      }
    }
    if( causeFound != null ) {
      IRuleFragment fragment = causeFound.getFragment();
      String sInitMsg = fragment.getFragmentMessage();
      // The fragment message is stored on the path's State, creating and attaching a State when
      // the path has none.
      if( sInitMsg != null ) {
        State state = path.getState();
        if( state == null ) {
          state = new State();
          path.setState( state );
        }
        state.setCauseMessage( sInitMsg );
      }
    }
    return causeFound;
  }

  /**
   * Checks backward path element with built-in processors
   * @param path The flow path.
   * @param pathElement The path element to process.
   * @param trackedList The list of tracked variables.
   * @param transitions The transitions structure.
   */
  private void processByBuiltinProcessors( FlowPath path,
                                           IFlowPathElementPointer pathElement,
                                           TrackedList trackedList,
                                           Transitions transitions ) throws RuleEngineException {
    for( IProcessor processor : _builtinProcessors ) {
      // Only the first accepting processor runs; the rest are skipped for this element.
      if( processor.accept( path, pathElement ) ) {
        processor.process( path, pathElement, trackedList, transitions );
        break;
      }
    }
  }

  /**
   * Remove tracked listed by element, context and path from trackedList
   * @param element IPathElement path element
   * @param head AbstractFlowPathContext path head
   * @param trackedList TrackedList
   * @param state State path state
   * @param path FlowPath
   */
  @SuppressWarnings( "boxing" )
  private void removeVisited( IPathElement element,
                              AbstractFlowPathContext head,
                              TrackedList trackedList,
                              State state,
                              FlowPath path ) {
    // The key uses the path's current call stack and the state passed in; with no entry for it the
    // list is left unchanged.
    VisitedDescriptor descriptor = new VisitedDescriptor( element,
                                                          head,
                                                          path.getBackwardContext().getCallStack(),
                                                          state );
    TrackedList visited = _visitedMap.get( descriptor );
    if( visited == null ) {
      return;
    }
    trackedList.removeAll( visited );
  }

  /**
   * Creates TrackedList from ProcessedObjects
   * @param assertionFragment The assertion rule
   * @return The initial TrackedList
   */
  private static TrackedList getInitialTrackedList( AssertionRuleFragment assertionFragment ) {
    List<TypestateObject> checkedObjects = assertionFragment.getCheckedObjects();

    TrackedList initialTrackedList = new TrackedList();
    for( TypestateObject checkedObject : checkedObjects ) {
      // Each checked object must be an ILValue, or the cast throws ClassCastException.
      ILValue var = (ILValue)checkedObject.getObject();
      Tracked tracked = new TrackedVariable( var, checkedObject.getTypestate() );
      initialTrackedList.add( tracked );
    }
    return initialTrackedList;
  }

  /**
   * Merges into any list already stored under an equal descriptor, so the visited set for a key
   * accumulates across events.
   */
  @SuppressWarnings( "boxing" )
  private void setVisited( IPathElement element,
                           AbstractFlowPathContext head,
                           TrackedList trackedList,
                           IterationTransitions iterTransitions,
                           FlowPath path ) {
    // The state is read from the path here, after checkForViolations may have attached a new State
    // to it.
    VisitedDescriptor descriptor = new VisitedDescriptor( element,
                                                          head,
                                                          path.getBackwardContext().getCallStack(),
                                                          path.getState() );
    TrackedList visitedList = _visitedMap.get( descriptor );
    if( visitedList == null ) {
      visitedList = new TrackedList();
    }
    for( Tracked tracked : trackedList ) {
      // Entries that the iteration transitions mark as removed are not recorded.
      if( !iterTransitions.isRemovedTracked( tracked ) ) {
        visitedList.add( tracked );
      }
    }
    _visitedMap.put( descriptor, visitedList );
  }

  /**
   * Method returns true if we must process method body of the method call.
   * It depend on that asserted variables which are tracked now can be accessed from method body.
   *
   * @param methodCall The method call.
   * @param trackedList The list of tracked variables.
   *
   * @return The flag if there can be possible violation.
   */
  public static boolean shouldProcessMethodBody( IMethodCall methodCall, List<Tracked> trackedList ) {
    // Returns true at the first tracked variable the call might affect, and false for an empty
    // list; callers use it to decide whether the body matters.
    ITyped targetObject = methodCall.getBinaryDescriptor().getTargetObject();
    // Despite its name, this is true when the target is an ILValue whose type UTypes does not
    // report as immutable.
    boolean isTargetImmutable = targetObject instanceof ILValue && !UTypes.isImmutable( targetObject.getType() );

    for( Iterator<Tracked> it = trackedList.iterator(); it.hasNext(); ) {
      // Every entry must be a TrackedVariable, or the cast throws.
      TrackedVariable tracked = (TrackedVariable)it.next();
      // The first test: the call assigns to the tracked variable.
      if( CheckerUtil.isAssignment( methodCall, tracked ) ) {
        return true;
      } else {

        // For a mutable l-value target, a tracked variable that represents that target counts.
        if( isTargetImmutable ) {
          if( tracked.representsVariable( (ILValue)targetObject ) ) {
            return true;
          }
        }

        ITyped parameterValue = CheckerUtil.getParameterVariable( tracked, methodCall );
        if( parameterValue != null ) {
          // A tracked variable passed as an argument counts only when the parameter's type is not
          // immutable.
          if( !UTypes.isImmutable( parameterValue.getType() ) ) {
            return true;
          }
        }

        // this can be used
        if( targetObject instanceof ThisReference &&
            tracked.getTopmost() instanceof ThisReference &&
            CheckerUtil.canBeAccessedFromMethodBody( tracked, methodCall ) ) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Key for _visitedMap built from the path element, the exception-handling context, the call
   * stack and the path state.
   */
  private static final class VisitedDescriptor {

    private final IPathElement _element;
    private final AbstractFlowPathContext _head;
    private final State _state;
    private final CallStack _stack;

    private VisitedDescriptor( IPathElement element, AbstractFlowPathContext head, CallStack stack, State state ) {
      _element = element;
      _head = head;
      _state = state;
      // The key keeps a clone rather than the path's own CallStack instance.
      _stack = (CallStack)stack.clone();
    }

    @Override
    public int hashCode() {
      // A sum of the part hashes, where a null state adds nothing; this matches equals, which
      // treats two null states as equal through UObject.equals.
      int result = _head.hashCode() + _element.hashCode() + _stack.hashCode();
      if( _state != null ) {
        result += _state.hashCode();
      }
      return result;
    }

    @Override
    public boolean equals( Object obj ) {
      // Requires the exact class, not a subclass, before comparing fields.
      if( (obj == null) || (!VisitedDescriptor.class.equals( obj.getClass() )) ) {
        return false;
      }
      VisitedDescriptor descr = (VisitedDescriptor)obj;
      return _head.equals( descr._head ) && _element.equals( descr._element )
             && UObject.equals( _state, descr._state ) && _stack.equals( descr._stack );
    }
  }
}
