package com.ellelia.xtest.flowanalysis.util;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.analyser.IGraphsProvider;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.common.nls.UFormat;

/**
 * Visits all graphs of a provider with a listener, reporting progress.
 */
public class GraphsIterator {

  private final IGraphsProvider _graphsProvider;
  private final IGraphIterationListener _listener;
  private final String _sProgressTemplate;

  /**
   * @param sProgressTemplate progress message with {0} for the number of visited graphs and {1}
   *          for all graphs
   */
  public GraphsIterator( IGraphsProvider graphsProvider, IGraphIterationListener listener, String sProgressTemplate ) {
    _graphsProvider = graphsProvider;
    _listener = listener;
    _sProgressTemplate = sProgressTemplate;
  }

  /**
   * Visits the graphs until all are visited or the monitor is canceled.
   */
  public void iterateGraphs( IProgressMonitor monitor ) {
    ICfgIdentifier[] identifiers = _graphsProvider.getGraphIdentifiers();
    // The task size is the number of identifiers. There is one tick for each, even when its graph
    // is null, so progress reaches the total.
    monitor.startTask( identifiers.length );
    try {
      for( int i = 0; i < identifiers.length; i++ ) {
        // Cancellation is checked before each graph. The finally block still ends the task on
        // cancel or on an exception.
        if( monitor.isCanceled() ) {
          return;
        }
        // Without a template no detail text is shown.
        if( _sProgressTemplate != null ) {
          // i + 1 shows the first graph as 1 of n.
          monitor.currentDetail( UFormat.format( _sProgressTemplate, Integer.valueOf( i + 1 ),
                                                 Integer.valueOf( identifiers.length ) ) );
        }
        IMethodCfg graph = _graphsProvider.getGraph( identifiers[i] );
        if( graph != null ) {
          _listener.visitGraph( graph, monitor );
        }
        monitor.tick();
      }
    } finally {
      monitor.endTask();
    }
  }
}
