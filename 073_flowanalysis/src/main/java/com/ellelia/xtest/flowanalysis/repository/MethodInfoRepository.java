/*
 * Maps method repository identifiers to method infos and merges repeated stores for the same
 * method. store first turns an in-memory info into an indexed one, then combines it with any
 * existing info through merge and offers the result to the dumper, which keeps only multiple-graph
 * infos. retrieve reads the concurrent map without locking, while store is synchronized so that
 * its read-merge-write steps do not interleave with another store.
 */
package com.ellelia.xtest.flowanalysis.repository;

import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.profiler.Profiler;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.cfg.methodinfo.IMethodInfo;
import com.ellelia.xtest.flowanalysis.common.dev.UProfiler;
import com.ellelia.xtest.language.api.IModelMethod;
import com.ellelia.xtest.language.api.UMethods;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Repository of method infos, keyed by the repository identifier of the method.
 * Infos of the same method with different graphs are merged into {@link MultipleGraphsInfo}.
 */
public class MethodInfoRepository
{
  private Map<String, IMethodInfo> _map = null;
  /**
   * Chosen once per instance: a real dumper only if verbose profiling is on at construction,
   * otherwise the no-op EMPTY.
   */
  private final IMultipleGraphsDumper _multipleGraphsDumper = Profiler.isVerboseEnabled() ? 
    new MultipleGraphsDumper() : IMultipleGraphsDumper.EMPTY;

  public MethodInfoRepository()
  {
    _map = new ConcurrentHashMap<String, IMethodInfo>();
  }

  public IMethodInfo retrieve(IModelMethod method)
  {
    return retrieve( UMethods.getRepositoryIdentifier(method) );
  }
  
  public IMethodInfo retrieve(String sMethodId)
  {
    _RETRIEVE_PROFILER.start();
    try
    {
      return _map.get(sMethodId);
    }
    finally
    {
      _RETRIEVE_PROFILER.stop();
    }
  }

  synchronized public void store(String sMethodId, IMethodInfo methodInfo) 
  {
    if(methodInfo instanceof InMemorySourceMethodInfo)
    {
      // For this kind the map never keeps the graph object; the indexed info puts the graph in the
      // graphs repository and keeps only its identifier.
      methodInfo = new IndexedSourceMethodInfo(((SourceMethodInfo)methodInfo).getCfg());
    }
    
    IMethodInfo oldMethodInfo = _map.get(sMethodId);
    if(oldMethodInfo != null)
    {
      methodInfo = merge(methodInfo, oldMethodInfo);
      _multipleGraphsDumper.add( sMethodId, methodInfo );
    }
    
    _map.put(sMethodId, methodInfo);
  }

  public void store(IModelMethod method, IMethodInfo methodInfo)
  {
    store( UMethods.getRepositoryIdentifier(method), methodInfo );
  }

  public void clear()
  {
    dumpMultipleGraphs();
    _map.clear();
  }
  
  public void dumpMultipleGraphs() {
    _multipleGraphsDumper.dump();
    _multipleGraphsDumper.clear();
  }
  
  private static IMethodInfo merge( IMethodInfo methodInfo, IMethodInfo oldMethodInfo ) {
    int oldCfgsCount = oldMethodInfo.getCfgIdentifiers().length;
    // Cases by the old info's graph count. More than one means the old info is a
    // MultipleGraphsInfo that absorbs the new one and stays in the map. Zero falls through, so the
    // new info replaces it.
    if( oldCfgsCount > 1 ) {
      ( (MultipleGraphsInfo) oldMethodInfo ).addCfg( methodInfo );
      methodInfo = oldMethodInfo;
    } else if( oldCfgsCount == 1 ) {
      // make sure that new info has only one graph
      if( methodInfo.getCfgIdentifiers().length != 1 ) {
        return oldMethodInfo;
      }
      // With one graph each, the same identifier keeps the old info. Identifiers A then B produce
      // a MultipleGraphsInfo of A and B; a later C takes the first branch and gives A, B, C.
      ICfgIdentifier oldCfgIdentifier = oldMethodInfo.getCfgIdentifiers()[ 0 ];
      ICfgIdentifier cfgIdentifier = methodInfo.getCfgIdentifiers()[ 0 ];
      if( oldCfgIdentifier.equals( cfgIdentifier ) ) {
        return oldMethodInfo;
      } else {
        methodInfo = new MultipleGraphsInfo( oldMethodInfo, methodInfo  );
      }
    }
    return methodInfo;
  }

  private static final PerformanceMeter _RETRIEVE_PROFILER = UProfiler.getMeter("Retrieval from repository"); //$NON-NLS-1$

}
