/*
 * Wraps another graph provider and narrows its identifier list to graphs whose method passes a
 * filter and that a caller-supplied set has not yet recorded. getGraphIdentifiers loads each graph
 * through getGraph, tests its method and records accepted ids in that set, so later calls, or
 * other providers sharing the set, skip them; getGraph itself simply delegates.
 */
package com.ellelia.xtest.flowanalysis.analyser;

import com.ellelia.xtest.flowanalysis.FAExtensions;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.language.api.IMethodFilter;
import com.ellelia.xtest.language.api.IModelMethod;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
 * 
 *  This {@link IGraphsProvider} decorates a given graph provider filtering the result based on
 *  the given method filter.
 *   
 *   Additionally instances of this class remember which methods have been returned in the past
 *   and will not return them again if they are queried.
 *
 */
public final class RealGraphsProvider implements IGraphsProvider {
  private final IGraphsProvider _graphsProvider;
  private final Set<ICfgIdentifier> _iteratedGraphs;
  private final IMethodFilter _filter;

  /**
   * Takes the method filter from the language tools that FAExtensions supplies.
   */
  public RealGraphsProvider( IGraphsProvider provider, Set<ICfgIdentifier> iteratedGraphs ) {
    this( provider, FAExtensions.getCfgLanguageTools().getMethodFilter(), iteratedGraphs );
  }

  public RealGraphsProvider( IGraphsProvider graphsProvider,
                             IMethodFilter filter, Set<ICfgIdentifier> iteratedGraphs ) {
    _graphsProvider = graphsProvider;
    _filter = filter;
    _iteratedGraphs = iteratedGraphs;
  }

  public ICfgIdentifier[] getGraphIdentifiers() {
    ICfgIdentifier[] allGraphIds = _graphsProvider.getGraphIdentifiers();
    // The result is sized for the worst case, in which every id is accepted.
    int length = allGraphIds.length;
    Collection<ICfgIdentifier> result = new ArrayList<ICfgIdentifier>(length);
    for (ICfgIdentifier identifier : allGraphIds) {
      try {
        IMethodCfg cfg = getGraph(identifier);
        if (cfg != null) {
          IModelMethod method = cfg.getMethod();
          if (accept(method)) {
            // add returns false for an id already in the set, so each id is returned at most once
            // across all calls sharing the set; ids whose graph was null, rejected or failed to
            // load stay unrecorded.
            if (_iteratedGraphs.add(identifier)) {
              result.add(identifier);
            }
          }
        }
      } catch (Exception e) {
        // A failure for one id is logged and skips only that id; the remaining ids are still
        // processed.
        Logger.INSTANCE.warn( "Cannot get CFG for id: " + identifier.toString() );//$NON-NLS-1$
        Logger.INSTANCE.debug( e );
      }
    }
    return result.toArray(new ICfgIdentifier[result.size()]);
  }

  public IMethodCfg getGraph( ICfgIdentifier identifier ) {
    return _graphsProvider.getGraph(identifier);
  }

  private boolean accept(IModelMethod method) {
    // A null filter accepts every method.
    if (_filter == null) {
      return true;
    } else {
      return _filter.accept(method);
    }
  }
}
