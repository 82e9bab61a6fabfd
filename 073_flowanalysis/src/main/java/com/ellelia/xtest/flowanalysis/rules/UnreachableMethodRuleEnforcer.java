/*
 * Reports methods that are never called by another method and, when the "isTransitive" parameter
 * is set, methods called only from such methods. A method leader whose method passes the
 * subclass's shouldMethodBeChecked becomes a suspicious point. The matcher first tests whether
 * every call to the method comes from the method itself. In transitive mode it then looks the
 * method up in a set of transitively unreachable methods, computed on first use. That set comes
 * from a Kahn-style peeling of the call graph: methods with no callers other than themselves seed
 * a queue, and dequeuing a method decrements its callees' caller counts. There are two variants:
 * one over IModelMethod objects, and one over identifier strings for a CompactMethodCallGraph.
 */
package com.ellelia.xtest.flowanalysis.rules;

import com.ellelia.xtest.flowanalysis.analyser.IMethodCallGraph;
import com.ellelia.xtest.flowanalysis.analyser.IPresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.MultiplePathsWithSameCausePresentationProvider;
import com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.CompactLanguageElementsCache;
import com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.CompactMethodCallGraph;
import com.ellelia.xtest.flowanalysis.analyser.preanalysis.data.lang.ICompactMethod;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactCfg;
import com.ellelia.xtest.flowanalysis.cfg.compact.ICompactMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IPathElement;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;
import com.ellelia.xtest.flowanalysis.ruleengine.IViolation;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardRuleEnforcer;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardSuspiciousPointMatcher;
import com.ellelia.xtest.flowanalysis.rules.forward.ForwardViolationDetector;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.models.ParameterizableMap;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Base detector of violations for rules reporting methods which are never called
 * (optionally also transitively).
 */
public abstract class UnreachableMethodRuleEnforcer extends ForwardRuleEnforcer {

  /**
   * Shared boxed zero, compared with equals against the caller counts.
   */
  private static final Integer ZERO = Integer.valueOf( 0 );

  /**
   * Read once from the "isTransitive" parameter. When false, only the direct self-call-only check
   * runs and neither transitive set is ever computed.
   */
  private final boolean _bTransitive;

  /**
   * Stays null until the first transitive query on a non-compact call graph, and then holds that
   * result.
   */
  private LinkedHashSet<IModelMethod> _unreachableMethods = null;

  /**
   * Compact-graph counterpart of the set above, keyed by method identifier and also filled on the
   * first transitive query.
   */
  private LinkedHashSet<String> _unreachableMethodsIdentifiers = null;

  public UnreachableMethodRuleEnforcer( ParameterizableMap parameters, IRuleDescriptor descriptor ) {
    super( parameters, descriptor );
    _bTransitive = parameters.getBooleanValue( "isTransitive" );
  }

  @Override
  protected SuspiciousPointMatcher createSuspiciousPointMatcher( RuleState state ) {
    return new UnreachableMethodSuspiciousPointMatcher( state );
  }

  @Override
  protected ViolationDetector createViolationDetector( RuleState state ) {
    return new ForwardViolationDetector( state );
  }

  @Override
  public IPresentationProvider getPresentationProvider( IViolation violation ) {
    // Groups the paths of a violation that share the same cause for presentation.
    return new MultiplePathsWithSameCausePresentationProvider( violation.getPath() );
  }
  
  /**
   * Subclass filter for candidate methods. A method it rejects is neither reported nor queued, so
   * calls from it are never subtracted from its callees' counts.
   */
  protected abstract boolean shouldMethodBeChecked( IModelMethod cfgElement );
  
  protected abstract boolean shouldMethodBeChecked( ICompactMethod cfgElement );
  
  /**
   * Adds the calls of the given method made from other methods to the call graph
   * and records how many times the method is called by other methods.
   */
  private void analyzeMethodIdentifier( String sMethodIdentifier, CompactMethodCallGraph methodCallGraph, 
    Map<String, LinkedList<String>> graph, Map<String, Integer> timesCalledMap, Map<String,ICompactMethod> identifierToCompactCfgMap ) {
    // Self-calls are skipped, so recursion alone does not count as being called. Each remaining
    // call adds one edge caller -> method; repeated calls from the same caller add repeated edges,
    // which matches the count and is undone edge by edge later.
    List<ICompactMethodCall> methodCalls = methodCallGraph.getMethodCallsToMethodFromIdentifier( sMethodIdentifier );
    int iTimesCalled = 0;
    for( ICompactMethodCall methodCall : methodCalls ) {
      String sCallMethodIdentifier = methodCall.getCompactCfg().getMethodIdentifier();
      if( sMethodIdentifier.equals( sCallMethodIdentifier ) ) {
        continue;
      }
      iTimesCalled++;
      LinkedList<String> destMethodsList = graph.get( sCallMethodIdentifier );
      if( destMethodsList == null ) {
        destMethodsList = new LinkedList<String>();
        destMethodsList.add( sMethodIdentifier );
        graph.put( sCallMethodIdentifier, destMethodsList );
        timesCalledMap.put( sCallMethodIdentifier, ZERO );
        CompactLanguageElementsCache.INSTANCE.getMethod(methodCall.getCompactCfg().getMethodUniqueId());
        identifierToCompactCfgMap.put(sCallMethodIdentifier, CompactLanguageElementsCache.INSTANCE.getMethod(methodCall.getCompactCfg().getMethodUniqueId()));
      }
      else {
        destMethodsList.add( sMethodIdentifier );
      }
    }
    // Counts every call from another method, not the number of distinct callers.
    timesCalledMap.put( sMethodIdentifier, Integer.valueOf( iTimesCalled ) );
    // Gives every analysed method an adjacency list, so queue processing never meets a missing
    // entry.
    LinkedList<String> destMethodsList = graph.get( sMethodIdentifier );
    if( destMethodsList == null ) {
      graph.put( sMethodIdentifier, new LinkedList<String>() );
    }
  }
  
  /**
   * Same peeling algorithm as preprocessUnreachableMethods, but over method identifier strings,
   * with ICompactMethod objects resolved for the shouldMethodBeChecked filter.
   */
  private void preprocessUnreachableMethodsUsingCompactData() {
    LinkedHashSet<String> tempMapUnreachableMethods = new LinkedHashSet<String>();
    CompactMethodCallGraph methodCallGraph = (CompactMethodCallGraph)getPathBuildingEnvironment().getMethodCallGraph();
    // Build graph (adjacency lists), compute degrees and set those method
    // call sites with in-degree equal to 0 in list 'queue'.
    Map<String, LinkedList<String>> graph = new LinkedHashMap<String, LinkedList<String>>();
    Map<String, Integer> timesCalledMap = new LinkedHashMap<String, Integer>();
    Map<String, ICompactMethod> identifierToCompactCfgMap = new LinkedHashMap<String, ICompactMethod>();
    List<String> allMethods = methodCallGraph.getCalledMethodsIdentifiers();
    for( String sMethodIdentifier : allMethods  ) {
      analyzeMethodIdentifier(sMethodIdentifier, methodCallGraph, graph, timesCalledMap, identifierToCompactCfgMap);
    }
    // Callers were mapped to compact methods while the graph was built. Each called method not yet
    // mapped is resolved through the target unique id of any one call to it.
    for (String sMethodIdentifier : allMethods) {
      if (identifierToCompactCfgMap.containsKey(sMethodIdentifier)) {
        continue;
      }
      List<ICompactMethodCall> methodCalls = methodCallGraph.getMethodCallsToMethodFromIdentifier( sMethodIdentifier );
      if (methodCalls.size() == 0) {
        Logger.INSTANCE.error("Method calls are empty for method identifier " + sMethodIdentifier);
        // Stops with an empty result, so no method is reported as transitively unreachable.
        _unreachableMethodsIdentifiers = tempMapUnreachableMethods;
        return;
      }
      identifierToCompactCfgMap.put(sMethodIdentifier, CompactLanguageElementsCache.INSTANCE.getMethod(methodCalls.iterator().next().getTargetSourceMethodUniqueId()));
    }
    // Process elements of list and fill-in set of unreachable methods.
    LinkedList<String> queue = new LinkedList<String>();
    // Seeds the queue with candidate methods that have a zero caller count.
    Iterator<Map.Entry<String, Integer>> iter = timesCalledMap.entrySet().iterator();
    while( iter.hasNext() ) {
      Map.Entry<String, Integer> timesCalledEntry = iter.next();
      if( ZERO.equals( timesCalledEntry.getValue() ) && shouldMethodBeChecked( identifierToCompactCfgMap.get( timesCalledEntry.getKey() ) ) ) {
        queue.add( timesCalledEntry.getKey() );
        tempMapUnreachableMethods.add( timesCalledEntry.getKey() );
      }
    }
    // Example: nothing calls A, A calls B, and B calls C, giving counts A=0, B=1, C=1. A is
    // seeded, dequeuing A drops B to 0, and dequeuing B drops C to 0, so all three become
    // unreachable. If C also had a reachable caller, its count would stay at 1.
    while( !queue.isEmpty() ) {
      String sMethodIdentifier = queue.removeFirst();
      List<String> callsDestinations = graph.get( sMethodIdentifier );
      for( String sCallDestination : callsDestinations ) {
        Integer timesCalled = timesCalledMap.get( sCallDestination );
        // Counts only decrease, so a destination hits zero at most once and is queued at most
        // once.
        timesCalledMap.put( sCallDestination, timesCalled = Integer.valueOf( timesCalled.intValue() - 1 ) );
        if( ZERO.equals( timesCalled ) && shouldMethodBeChecked( identifierToCompactCfgMap.get( sCallDestination ) ) ) {
          queue.add( sCallDestination );
          tempMapUnreachableMethods.add( sCallDestination );
        }
      }
    }
    // Assigned only at the end, or by the early return above, so a null field reliably means "not
    // computed yet".
    _unreachableMethodsIdentifiers = tempMapUnreachableMethods;
  }
  
  /**
   * Prepares set of transitively unreachable methods.
   */
  private void preprocessUnreachableMethods() {
    LinkedHashSet<IModelMethod> tempMapUnreachableMethods = new LinkedHashSet<IModelMethod>();
    IMethodCallGraph methodCallGraph = getPathBuildingEnvironment().getMethodCallGraph();
    // Build graph (adjacency lists), compute degrees and set those method
    // call sites with in-degree equal to 0 in list 'queue'.
    Map<IModelMethod, LinkedList<IModelMethod>> graph = new LinkedHashMap<IModelMethod, LinkedList<IModelMethod>>();
    Map<IModelMethod, Integer> timesCalledMap = new LinkedHashMap<IModelMethod, Integer>();
    List<IModelMethod> allMethods = methodCallGraph.getMethods();
    for( IModelMethod method : allMethods  ) {
      int iTimesCalled = 0;
      // One edge is added for each calling method returned by the graph, skipping the method
      // itself.
      for( IModelMethod sourceCallMethod : methodCallGraph.getMethodsCallingMethod( method ) ) {
        if( method.equals( sourceCallMethod ) ) {
          continue;
        }
        iTimesCalled++;
        LinkedList<IModelMethod> destMethodsList = graph.get( sourceCallMethod );
        if( destMethodsList == null ) {
          destMethodsList = new LinkedList<IModelMethod>();
          destMethodsList.add( method );
          graph.put( sourceCallMethod, destMethodsList );
          timesCalledMap.put( sourceCallMethod, ZERO );
        }
        else {
          destMethodsList.add( method );
        }
      }
      // Overwrites any ZERO placeholder set while this method appeared as a caller earlier in the
      // loop.
      timesCalledMap.put( method, Integer.valueOf( iTimesCalled ) );
      LinkedList<IModelMethod> destMethodsList = graph.get( method );
      if( destMethodsList == null ) {
        graph.put( method, new LinkedList<IModelMethod>() );
      }
    }
    // Process elements of list and fill-in set of unreachable methods.
    LinkedList<IModelMethod> queue = new LinkedList<IModelMethod>();
    Iterator<Map.Entry<IModelMethod, Integer>> iter = timesCalledMap.entrySet().iterator();
    while( iter.hasNext() ) {
      Map.Entry<IModelMethod, Integer> timesCalledEntry = iter.next();
      if( ZERO.equals( timesCalledEntry.getValue() ) && shouldMethodBeChecked( timesCalledEntry.getKey() ) ) {
        queue.add( timesCalledEntry.getKey() );
        tempMapUnreachableMethods.add( timesCalledEntry.getKey() );
      }
    }
    // Peels uncalled methods. A method stays unreachable only when every caller other than itself
    // was peeled first, so cycles with no outside entry are never marked.
    while( !queue.isEmpty() ) {
      IModelMethod method = queue.removeFirst();
      List<IModelMethod> callsDestinations = graph.get( method );
      for( IModelMethod callDestination : callsDestinations ) {
        Integer timesCalled = timesCalledMap.get( callDestination );
        timesCalledMap.put( callDestination, timesCalled = Integer.valueOf( timesCalled.intValue() - 1 ) );
        if( ZERO.equals( timesCalled ) && shouldMethodBeChecked( callDestination ) ) {
          queue.add( callDestination );
          tempMapUnreachableMethods.add( callDestination );
        }
      }
    }
    _unreachableMethods = tempMapUnreachableMethods;
  }

  /**
   * @param methodCallGraph
   * @param cfgMethod
   * @return <code>true</code> if all method calls are method loops.
   */
  private static boolean areAllCallsLoops( IMethodCallGraph methodCallGraph, IModelMethod cfgMethod ) {
    // Also returns true when there are no callers at all, so a method that is never called passes
    // this check.
    for( IModelMethod callingMethod : methodCallGraph.getMethodsCallingMethod( cfgMethod ) ) {
      if( cfgMethod.equals( callingMethod ) == false ) {
        return false;
      }
    }
    return true;
  }

  private static boolean areAllCallsLoopsCompact(CompactMethodCallGraph methodCallGraph, IModelMethod cfgMethod) {
    // Compares the unique id of each calling cfg with the method's unique key. An empty call list
    // yields true.
    List<ICompactMethodCall> cfgMethodCalls = methodCallGraph.getMethodCallsToMethodFromIdentifier(cfgMethod.getIdentifier());
    for (ICompactMethodCall methodCall : cfgMethodCalls) {
      ICompactCfg compactCfg = methodCall.getCompactCfg();
      if (!compactCfg.getMethodUniqueId().equals(cfgMethod.getUniqueKey())) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean canBeSuspiciousPointImpl(IPathElement element) {
    IControlFlowElement cfgElement = element.getCfgElement();
    // Only method leader elements qualify; their owning method is then filtered by the subclass.
    if( !UControlFlowElement.isMethodLeader( cfgElement ) ) {
      return false;
    }
    IModelMethod cfgMethod = cfgElement.getCfg().getMethod();
    return shouldMethodBeChecked( cfgMethod );
  }

  /*----------- INNER CLASSES ---------------------------------*/
  
  private class UnreachableMethodSuspiciousPointMatcher extends ForwardSuspiciousPointMatcher {

    protected UnreachableMethodSuspiciousPointMatcher( RuleState ruleState ) {
      super( ruleState );
    }

    @Override
    public boolean preSimulation( IPathElement element ) {
      IControlFlowElement cfgElement = element.getCfgElement();
      if( canBeSuspiciousPoint( element ) ) {
        IMethodCallGraph methodCallGraph = getPathBuildingEnvironment().getMethodCallGraph();
        boolean bViolate;
        IModelMethod cfgMethod = cfgElement.getCfg().getMethod();
        if(methodCallGraph instanceof CompactMethodCallGraph) {
          bViolate = areAllCallsLoopsCompact((CompactMethodCallGraph)methodCallGraph, cfgMethod );
        } else {
          bViolate = areAllCallsLoops( methodCallGraph, cfgMethod );
        }
        // The direct case needs no graph preprocessing: the method has no caller other than
        // itself.
        if( bViolate ) {
          violate( UnreachableMethodRuleEnforcer.this,
            UFormat.format( getDescriptor().getErrorMessagePatterns()[0], new Object[]{cfgMethod.toString()} ) );
          return true;
        }
        // In non-transitive mode, a method with outside callers is never reported.
        if( _bTransitive == false ) {
          return false;
        }
        if(methodCallGraph instanceof CompactMethodCallGraph) {
          // The compact set is computed on the first transitive query and reused for all later
          // ones.
          if (_unreachableMethodsIdentifiers == null) {
            preprocessUnreachableMethodsUsingCompactData();
          }
          // The compact set is keyed by identifier string, while the non-compact branch below
          // looks up the method object.
          if( _unreachableMethodsIdentifiers.contains( cfgMethod.getIdentifier() ) ) {
            violate( UnreachableMethodRuleEnforcer.this,
              UFormat.format( getDescriptor().getErrorMessagePatterns()[0], new Object[]{cfgMethod.toString()} ) );
            return true;
          }
        } else {
          if( _unreachableMethods == null ) {
            preprocessUnreachableMethods();
          }
          if( _unreachableMethods.contains( cfgMethod ) ) {
            violate( UnreachableMethodRuleEnforcer.this,
              UFormat.format( getDescriptor().getErrorMessagePatterns()[0], new Object[]{cfgMethod.toString()} ) );
            return true;
          }
        }
      }
      // False means this element produced no violation.
      return false;
    }

  }
}
