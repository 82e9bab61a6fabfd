package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.collections.ArrayMultiMap;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlock;
import com.ellelia.xtest.flowanalysis.cfg.element.IExceptionBlockElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.IThrowStatement;
import com.ellelia.xtest.flowanalysis.cfg.expression.ITyped;
import com.ellelia.xtest.flowanalysis.util.PreanalysisDumper;
import com.ellelia.xtest.language.api.IModelGeneralType;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Pre-analysis step that finds which exception types leave each analysed method and which
 * elements throw them. Throw statements and calls are scanned when the graphs are visited: the
 * types of each thrower are walked out through the enclosing exception blocks (see
 * {@link #scanAndRemoveCaughtTypes}), and the types no try block catches leave the method. In
 * post-initialization the types leaving called methods are propagated to their callers until
 * nothing changes. Subclasses store the results (in memory or indexed).
 */
public abstract class ExceptionsFinderBuilder implements IPreAnalyseLogic2 {

  /**
   * May be null. Then calls contribute no declared types, and only throw statements seed the
   * analysis.
   */
  private final IThrownTypesProvider _thrownTypesProvider;
  /**
   * When this is null, the targets of a call fall back to its static target (see getTargets).
   */
  private IMethodCallGraph _methodCallGraph = null;

  /** Types leaving each analysed method. */
  private final Map<IModelMethod, Set<IModelGeneralType>> _escapingTypes =
    new LinkedHashMap<IModelMethod, Set<IModelGeneralType>>();
  /** Calls of each analysed method; their target's types are added in post-initialization. */
  private final Map<IModelMethod, List<IMethodCall>> _calls = new LinkedHashMap<IModelMethod, List<IMethodCall>>();
  /** Types already propagated through each call. */
  private final Map<IMethodCall, Set<IModelGeneralType>> _propagated = new HashMap<IMethodCall, Set<IModelGeneralType>>();

  /**
   * Filled only at the end of postInitialize. Before that it is empty.
   */
  private final ArrayMultiMap<IModelMethod, IModelGeneralType> _method2thrownTypesMap =
    new ArrayMultiMap<IModelMethod, IModelGeneralType>( IModelGeneralType.class );

  protected ExceptionsFinderBuilder( IThrownTypesProvider thrownTypesProvider ) {
    _thrownTypesProvider = thrownTypesProvider;
  }

  public void setMethodCallGraph( IMethodCallGraph methodCallGraph ) {
    _methodCallGraph = methodCallGraph;
  }

  protected final IThrownTypesProvider getThrownTypesProvider() {
    return _thrownTypesProvider;
  }

  /**
   * Returns the map of the types leaving each analysed method, complete after post-initialization.
   */
  protected final ArrayMultiMap<IModelMethod, IModelGeneralType> getMethod2thrownTypesMap() {
    return _method2thrownTypesMap;
  }

  public abstract ExceptionsFinder getResult();

  protected abstract void addPossibleThrownType( IMethodCall methodCall, IModelGeneralType thrownType );

  protected abstract void addThrower( IModelMethod method, IModelGeneralType thrownType, IControlFlowElement thrower );

  /**
   * Returns the types recorded so far as reaching the block.
   */
  protected abstract Collection<IModelGeneralType> getSetOfThrownTypes( IExceptionBlock block );

  /**
   * Walks from the thrower out through its enclosing blocks, recording the types per block and
   * removing from <code>thrownTypes</code> the types a try block catches.
   */
  protected abstract void scanAndRemoveCaughtTypes( IExceptionBlockElement thrower, IControlFlowElement originalThrower,
                                                    Collection<IModelGeneralType> thrownTypes );

  @Override
  public void preInitialize( IParasoftServiceContext context, IProgressMonitor monitor )
    throws InitializationFailedException {
    if( _thrownTypesProvider != null ) {
      _thrownTypesProvider.initialize( context, monitor );
    }
  }

  /**
   * Synchronized because it changes the shared maps. postInitialize holds the same lock.
   */
  @Override
  public synchronized void analyzeGraph( IMethodCfg graph, IProgressMonitor monitor ) throws InitializationFailedException {
    IModelMethod method = graph.getMethod();
    // The entry is created even for a method that throws nothing, so every analysed method ends up
    // in the result, possibly with no types.
    Set<IModelGeneralType> escaping = getEscaping( method );
    for( IControlFlowElement cfe : graph ) {
      if( cfe instanceof IThrowStatement ) {
        ITyped thrownValue = ( (IThrowStatement)cfe ).getThrownValue();
        // A throw with no value, or with an untyped value, is skipped.
        IModelGeneralType type = thrownValue != null ? thrownValue.getType() : null;
        if( type != null ) {
          List<IModelGeneralType> types = new ArrayList<IModelGeneralType>();
          types.add( type );
          processThrower( method, cfe, types, escaping );
        }
      } else if( cfe instanceof IMethodCall ) {
        IMethodCall call = (IMethodCall)cfe;
        // Every call is recorded, even one with no declared types, so postInitialize can propagate
        // its target's escaping types through it.
        List<IMethodCall> calls = _calls.get( method );
        if( calls == null ) {
          calls = new ArrayList<IMethodCall>();
          _calls.put( method, calls );
        }
        calls.add( call );
        IModelGeneralType[] aDeclared = call.getTargetMethod() != null && _thrownTypesProvider != null
                                        ? _thrownTypesProvider.getThrownTypes( call.getTargetMethod() ) : null;
        if( aDeclared != null && aDeclared.length > 0 ) {
          List<IModelGeneralType> types = new ArrayList<IModelGeneralType>();
          for( IModelGeneralType type : aDeclared ) {
            // Every declared type is recorded as possible for the call. Only types not yet marked
            // for this call are walked out, so a repeated type is processed once.
            addPossibleThrownType( call, type );
            // This marking also stops postInitialize from propagating the same type through this
            // call again.
            if( markPropagated( call, type ) ) {
              types.add( type );
            }
          }
          processThrower( method, cfe, types, escaping );
        }
      }
    }
  }

  private Set<IModelGeneralType> getEscaping( IModelMethod method ) {
    Set<IModelGeneralType> escaping = _escapingTypes.get( method );
    if( escaping == null ) {
      escaping = new LinkedHashSet<IModelGeneralType>();
      _escapingTypes.put( method, escaping );
    }
    return escaping;
  }

  private boolean markPropagated( IMethodCall call, IModelGeneralType type ) {
    Set<IModelGeneralType> done = _propagated.get( call );
    if( done == null ) {
      done = new LinkedHashSet<IModelGeneralType>();
      _propagated.put( call, done );
    }
    return done.add( type );
  }

  /**
   * Records the types of one thrower: walks them out through the enclosing blocks and adds the ones
   * leaving the method. Returns true when a type newly leaves the method.
   */
  private boolean processThrower( IModelMethod method, IControlFlowElement thrower, List<IModelGeneralType> types,
                                  Set<IModelGeneralType> escaping ) {
    // An empty list changes nothing. Callers pass empty lists freely.
    if( types.isEmpty() ) {
      return false;
    }
    // The list is copied so that scanAndRemoveCaughtTypes can remove caught types without changing
    // the caller's list.
    Collection<IModelGeneralType> remaining = new ArrayList<IModelGeneralType>( types );
    scanAndRemoveCaughtTypes( thrower, thrower, remaining );
    boolean bChanged = false;
    for( IModelGeneralType type : remaining ) {
      addThrower( method, type, thrower );
      // add returns true only for a type new to the method. That alone drives another pass in
      // postInitialize.
      bChanged |= escaping.add( type );
    }
    return bChanged;
  }

  @Override
  public synchronized void postInitialize( IProgressMonitor monitor ) throws InitializationFailedException {
    // Passes repeat until no method gains an escaping type. Example: A calls B, B calls C, and C
    // throws X. If A's calls come before B's, pass 1 gives B X, pass 2 gives A X, and pass 3
    // changes nothing and ends. On cancellation the loop stops and the result below holds only
    // what is known so far.
    boolean bChanged = true;
    while( bChanged && ( monitor == null || !monitor.isCanceled() ) ) {
      bChanged = false;
      for( Map.Entry<IModelMethod, List<IMethodCall>> entry : _calls.entrySet() ) {
        IModelMethod method = entry.getKey();
        Set<IModelGeneralType> escaping = getEscaping( method );
        for( IMethodCall call : entry.getValue() ) {
          List<IModelGeneralType> newTypes = new ArrayList<IModelGeneralType>();
          for( IModelMethod target : getTargets( call ) ) {
            Set<IModelGeneralType> targetTypes = _escapingTypes.get( target );
            if( targetTypes == null ) {
              continue;
            }
            // The copy is needed because a recursive call makes target and method the same, and
            // then processThrower adds to the very set being iterated.
            for( IModelGeneralType type : new ArrayList<IModelGeneralType>( targetTypes ) ) {
              // Each type crosses a given call at most once. Types already propagated are not
              // walked again.
              if( markPropagated( call, type ) ) {
                addPossibleThrownType( call, type );
                newTypes.add( type );
              }
            }
          }
          // Only types that newly leave the caller count. A type caught inside the caller triggers
          // no further pass.
          bChanged |= processThrower( method, call, newTypes, escaping );
        }
      }
    }
    // The result keeps the order of first analysis, and each method's types keep their first-found
    // order.
    for( Map.Entry<IModelMethod, Set<IModelGeneralType>> entry : _escapingTypes.entrySet() ) {
      _method2thrownTypesMap.put( entry.getKey(),
                                  entry.getValue().toArray( new IModelGeneralType[entry.getValue().size()] ) );
    }
  }

  private IModelMethod[] getTargets( IMethodCall call ) {
    if( _methodCallGraph != null ) {
      // The call graph may widen a virtual call to several targets. A null or empty answer falls
      // back to the static target.
      IModelMethod[] aTargets = _methodCallGraph.getPossibleCallTargets( call );
      if( aTargets != null && aTargets.length > 0 ) {
        return aTargets;
      }
    }
    // A call with no static target yields no targets, so nothing propagates through it.
    return call.getTargetMethod() != null ? new IModelMethod[] { call.getTargetMethod() } : new IModelMethod[0];
  }

  @Override
  public void dumpPreanalysisData( PreanalysisDumper dumper ) {
    dumper.startDumpingAnalyser( "ExceptionsFinderBuilder_results" ); //$NON-NLS-1$
    // Only the final map is dumped, so before postInitialize the dump is empty.
    dumper.sortAndDumpMap( _method2thrownTypesMap, "Method_to_thrown_types_map" ); //$NON-NLS-1$
  }
}
