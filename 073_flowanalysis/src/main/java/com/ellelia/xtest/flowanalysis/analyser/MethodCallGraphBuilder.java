/*
 * Collects, one CFG at a time, the data behind an inter-method call graph. For each graph it
 * records the declaring type as a direct subtype of each of its supertypes, and it passes each
 * method-call element to subclass hooks. Calls flagged as virtual go to rememberVirtualCall; the
 * others go to addMethodCall only when their target has a body and a CFG. preInitialize does
 * nothing, analyzeGraph runs once per graph, and postInitialize empties the visited-type set.
 * dumpPreanalysisData writes the resulting call graph and the subtype map for inspection.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.collections.IObjectComparator;
import com.ellelia.xtest.common.collections.LinkedMultiMapWithComparator;
import com.ellelia.xtest.common.collections.MultiMap;
import com.ellelia.xtest.common.collections.SetWithComparator;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.element.IControlFlowElement;
import com.ellelia.xtest.flowanalysis.cfg.element.IMethodCall;
import com.ellelia.xtest.flowanalysis.cfg.element.utils.UCfeFlags;
import com.ellelia.xtest.flowanalysis.cfg.utils.UControlFlowElement;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.flowanalysis.repository.Configuration;
import com.ellelia.xtest.flowanalysis.util.PreanalysisDumper;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.IModelType;
import com.ellelia.xtest.language.api.UModelMethod;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates an inter-method call graph.
 */
public abstract class MethodCallGraphBuilder implements IPreAnalyseLogic2 {

  /**
   * Decides when two language elements are the same; it is used by both the subtype map and the
   * visited-type set.
   */
  protected final IObjectComparator _languageElementComparator;
  /**
   * Maps each supertype to its direct subtypes; filled by processType and exposed to subclasses.
   */
  protected final MultiMap<IModelType,IModelType> _shallowSubtypesMap;
  /**
   * Types already processed in the current pass, matched with the language comparator rather than
   * plain equals.
   */
  private final Set<IModelType> _visitedTypes;

  /**
   * The meter name includes the concrete subclass name, so each builder type is profiled
   * separately.
   */
  protected final PerformanceMeter _postInitializePerformanceMeter = UProfiler.getImportantMeter( getClass().getSimpleName()
                                                                                                  + ".postInitialize" ); //$NON-NLS-1$

  protected MethodCallGraphBuilder( IObjectComparator languageElementComparator ) {
    _languageElementComparator = languageElementComparator;
    _shallowSubtypesMap = (MultiMap<IModelType,IModelType>)new LinkedMultiMapWithComparator( languageElementComparator,
                                                                                             _INITIAL_MAP_SIZE );
    _visitedTypes = new SetWithComparator<IModelType>( new HashSet<IModelType>(),
                                                       languageElementComparator );
  }

  @Override
  public void preInitialize( IParasoftServiceContext context, IProgressMonitor progress )
    throws InitializationFailedException
  {
    // do nothing
  }

  @Override
  public void analyzeGraph( IMethodCfg graph, IProgressMonitor progressMonitor )
    throws InitializationFailedException
  {
    IModelType type = graph.getMethod().getDeclaringType();
    // Graphs whose method has no declaring type add no hierarchy edges, but their calls are still
    // processed.
    if( type != null ) {
      processType( type );
    }
    for( IControlFlowElement cfe : graph ) {
      if( cfe instanceof IMethodCall ) {
        processMethodCall( (IMethodCall)cfe );
      }
    }
  }

  @Override
  public void postInitialize( IProgressMonitor progressMonitor )
    throws InitializationFailedException
  {
    // A later pass would record each type's supertypes again, since the visited types are
    // forgotten here.
    _visitedTypes.clear();
  }

  public abstract IMethodCallGraph getMethodCallGraph();

  protected abstract void addMethodCall( IMethodCall methodCall, IModelMethod targetMethod );

  protected abstract void rememberVirtualCall( IMethodCall methodCall );

  private boolean isCfgAvailable( IModelMethod targetMethod ) {
    return ( !UModelMethod.isBodyless( targetMethod ) //methods without body don't have an CFG, skip them
             && Configuration.getScopedMethodInfoProvider().getMethodInfo( targetMethod ).getCfgIdentifiers().length > 0 );
  }

  private void processMethodCall( IMethodCall methodCall ) {
    // flag CALL_VIRTUAL marks a call that is remembered as virtual
    if( UControlFlowElement.checkFlag( methodCall, UCfeFlags.CALL_VIRTUAL ) ) {
      rememberVirtualCall( methodCall );
    } else {
      IModelMethod targetMethod = methodCall.getTargetMethod();
      // Non-virtual calls into methods without a body or without a CFG identifier are ignored
      // entirely.
      if( isCfgAvailable( targetMethod ) ) {
        addMethodCall( methodCall, targetMethod );
      }
    }
  }

  private void processType( IModelType type ) {
    if( _visitedTypes.contains( type ) ) {
      // type already visited so not need to do this job again
      return;
    }
    _visitedTypes.add( type );

    IModelType[] superTypes = type.getSupertypes();
    // A null supertype array is treated as having no supertypes.
    if( superTypes != null ) {
      for( IModelType supertype : superTypes ) {
        _shallowSubtypesMap.add( supertype, type );
      }
    }
  }

  /**
   * Initial size for the shallow subtype map.
   */
  protected static final int _INITIAL_MAP_SIZE = 500;

  /**
   * Writes three sorted tables between the start and end markers: the calls into each method, the
   * callers of each method, and the direct subtypes per type.
   */
  @Override
  public void dumpPreanalysisData( PreanalysisDumper dumper ) {
    dumper.startDumpingAnalyser( "MethodCallGraphBuilder_results" );
    Map<IModelMethod,IMethodCall[]> methodCallsMap = new HashMap<IModelMethod,IMethodCall[]>();
    IMethodCallGraph callGraph = getMethodCallGraph();
    for( IModelMethod method : callGraph.getMethods() ) {
      List<IMethodCall> methodCalls = callGraph.getMethodCallsToMethod( method );
      methodCallsMap.put( method, methodCalls.toArray( new IMethodCall[methodCalls.size()] ) );
    }
    dumper.sortAndDumpMap( methodCallsMap, "Method_calls_map" );
    Map<IModelMethod,IModelMethod[]> methodCallingMap = new HashMap<IModelMethod,IModelMethod[]>();
    for( IModelMethod method : callGraph.getMethods() ) {
      methodCallingMap.put( method, callGraph.getMethodsCallingMethod( method ) );
    }
    dumper.sortAndDumpMap( methodCallingMap, "Method_calling_map" );
    Map<IModelType,IModelType[]> shallowSubtypesMap = new HashMap<IModelType,IModelType[]>();
    // Each subtype set is converted to an array, like the values of the other two maps.
    for( Map.Entry<IModelType,Set<IModelType>> entry : _shallowSubtypesMap.entrySet() ) {
      Set<IModelType> subtypes = entry.getValue();
      shallowSubtypesMap.put( entry.getKey(), subtypes.toArray( new IModelType[subtypes.size()] ) );
    }
    dumper.sortAndDumpMap( shallowSubtypesMap, "Shallow_subtypes_map" );
    dumper.endDumpingAnalyser();
  }
}
