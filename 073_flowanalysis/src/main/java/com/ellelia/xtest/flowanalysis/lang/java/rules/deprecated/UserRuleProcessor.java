package com.ellelia.xtest.flowanalysis.lang.java.rules.deprecated;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.analyser.FlowPath;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.expression.ILValue;
import com.ellelia.xtest.flowanalysis.cfg.expression.ISimpleExpression;
import com.ellelia.xtest.flowanalysis.cfg.element.MethodEntering;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * A wrapper for a rule fragments used in user rules.
 */
public class UserRuleProcessor {

  // -------------------------------------------------------------------------
  // Variables
  // -------------------------------------------------------------------------

  /** A rule fragment which is processed with this wrapper. */
  private StateManagingRuleFragment _fragment = null;

  /** Name of rule processing measures. */
  private String _sRuleBlockName = null;

  /** Name of fragment processing measures. */
  private String _sFragmentBlockName = null;

  /** Profiler used when rule is working. */
  private PerformanceMeter           _ruleProfiler     = null;

  /** Profiler used when fragment is working. */
  private PerformanceMeter           _fragmentProfiler = null;

  // -------------------------------------------------------------------------
  // Public interface
  // -------------------------------------------------------------------------

  /**
   * Constructor.
   * 
   * @param fragment rule fragment to process.
   * @param sProcessorName name of the rule.
   */
  public UserRuleProcessor( StateManagingRuleFragment fragment, String sProcessorName ) {
    // The rule name only labels the profiler meter, so two processors with the same name share one
    // rule meter.
    _sRuleBlockName = "Rule enforcing (matching): " + sProcessorName; //$NON-NLS-1$;
    // Fragment meters are keyed by simple class name, so every fragment of one class, across all
    // rules, adds to the same meter.
    _sFragmentBlockName = "Fragment: " + getClassName( fragment ); //$NON-NLS-1$
    _fragment = fragment;
    _ruleProfiler = UProfiler.getMeter( _sRuleBlockName );
    _fragmentProfiler = UProfiler.getMeter( _sFragmentBlockName );
  }

  /**
   * Returns the last element of the fully qualified class name
   * 
   * @param fragment the class object
   * @return the class name without package
   */
  private static final String getClassName( Object fragment ) {
    String sFullName = fragment.getClass().getName();
    // With no package, lastIndexOf returns -1 and the +1 gives index 0, so the whole name is kept;
    // for a.b.C the result is C.
    return sFullName.substring( sFullName.lastIndexOf( '.' ) + 1 );
  }

  /**
   * Returns true if code element pointed by this pointer defines object.
   * 
   * @param node object to check.
   * @param path currently analyzed flow path.
   * @return true if code element pointed by this pointer defines object.
   */
  public boolean accept( Object node, FlowPath path ) {
    Object element = RulesUtil.getElement( node );
    // Method calls and method entries are never offered to the fragment, and neither meter is
    // started for them.
    if( element instanceof IMethodCall || element instanceof MethodEntering ) {
      return false;
    }
    _ruleProfiler.start();
    _fragmentProfiler.start();
    // The finally block stops both meters even if match throws, so a started meter is never left
    // running.
    try {
      boolean bMatched = _fragment.match( node, path );
      // A failed match clears any partial state the fragment gathered, so the next node starts
      // fresh; a successful match keeps it for process.
      if( !bMatched ) {
        _fragment.reset();
      }
      return bMatched;
    }
    finally {
      _ruleProfiler.stop();
      _fragmentProfiler.stop();
    }
  }

  /**
   * Processes the rule. Rule is an abstract object to track variables in code. Each rule is made of rule
   * fragments, which actually handle one instance of rule. This instance is detection of invalid resource
   * that can lead down the flow path to some method call which is dangerous, if object is invalid. Each
   * fragment connected to this type of rule enforces logic which detects invalid objects and should take
   * care of the following events:
   * <ul>
   * <li> assignment of valid object to the tracked variable
   * <li> assignment of invalid object to the tracked variable
   * <li> passing tracked variable as method's parameter
   * <li> any method invocation on tracked variable
   * <li> entering the method with tracked variable (object and/or parameter), which tracked variable is
   * interested in
   * <li> safe usage of tracked object (for example method call 'if( obj != null )' kills tracked
   * variables by defined objects).
   * </ul>
   * 
   * @param trackedList list of defined tracked variables in current flow path.
   * @param transitions transition set with current flow path element.
   * @return tracked variable whose expected typestate differs from the initialized one. Null is returned
   *         otherwise.
   */
  public Tracked process( TrackedList trackedList, Transitions transitions ) {
    Tracked result = processMatcherTransitions( trackedList, transitions );
    // The fragment is reset after every call, so matched objects from one path element never carry
    // over to the next.
    _fragment.reset();
    return result;
  }

  // -------------------------------------------------------------------------
  // Private stuff
  // -------------------------------------------------------------------------

  /**
   * Applies the objects matched by the fragment to the current transitions.
   * 
   * @param trackedList tracked list with defined tracked variables in current flow path.
   * @param transitions current transition set.
   * @return tracked variable whose expected typestate differs from the initialized one. Null is returned
   *         otherwise.
   */
  private Tracked processMatcherTransitions( TrackedList trackedList, Transitions transitions ) {
    // Only visible tracked variables are tested; each is paired with at most the first matched
    // object that represents it.
    List<Tracked> objectsToTest = trackedList.getVisibleTrackedList();
    Tracked cause = null;
    List<TypestateObject> matchedObjects = _fragment.getInitializedObjects();
    Iterator<Tracked> trackedIt = objectsToTest.iterator();
    while( trackedIt.hasNext() ) {
      Tracked tracked = trackedIt.next();
      TypestateObject matchedObject = representsOneOfObjects( tracked, matchedObjects );
      if( matchedObject != null ) {
        // Initialization fragments end tracking of the matched variable; propagation fragments
        // instead map it onto the influencing objects.
        if( _fragment instanceof InitializationRuleFragment ) {
          transitions.removeTracked( tracked );
          if( !tracked.getExpectedTypestate().equals( matchedObject.getTypestate() ) ) {
            // When several variables mismatch, the last one in visible-list order is returned as
            // the cause.
            cause = tracked;
          }
        }
        else if( _fragment instanceof PropagationRuleFragment ) {
          // Each influencing variable inherits the expected typestate of the variable it feeds, so
          // the check carries on through the right-hand side.
          TrackedList rhsList = createTrackedListForGetStateMatchers( ((PropagationRuleFragment)_fragment)
            .getInfluencingObjects(), tracked.getExpectedTypestate() );
          transitions.addMultiTransition( tracked, rhsList );
        }
      }
    }
    return cause;
  }

  /**
   * Matched objects may be Tracked instances compared by equality, or simple expressions that a
   * tracked variable represents; other kinds never match.
   */
  private static TypestateObject representsOneOfObjects( Tracked tracked,
                                                         Collection<TypestateObject> matchedObjects ) {
    Iterator<TypestateObject> iter = matchedObjects.iterator();
    while( iter.hasNext() ) {
      TypestateObject typestateObject = iter.next();
      Object object = typestateObject.getObject();
      if( object instanceof Tracked && tracked.equals( object ) ) {
        return typestateObject;
      }
      else if( object instanceof ISimpleExpression && tracked.represents( (ISimpleExpression)object ) ) {
        return typestateObject;
      }
    }
    return null;
  }

  /**
   * Every influencing object must hold an ILValue, or the cast fails; addUnique keeps repeated
   * variables from producing duplicate entries.
   */
  private static TrackedList createTrackedListForGetStateMatchers( Collection<TypestateObject> influencingObjects,
                                                                   String sExpectedTypestate ) {
    TrackedList trackedList = new TrackedList();
    Iterator<TypestateObject> rhsIt = influencingObjects.iterator();
    while( rhsIt.hasNext() ) {
      TypestateObject object = rhsIt.next();
      ILValue var = (ILValue)object.getObject();
      trackedList.addUnique( new TrackedVariable( var, sExpectedTypestate ) );
    }
    return trackedList;
  }

  public IRuleFragment getRuleFragment() {
    return _fragment;
  }

}
