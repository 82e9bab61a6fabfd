package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.analyser.IAggregatedGraphsRepository;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.checker.standards.RuleEnforcerRunnersPool;
import com.ellelia.xtest.flowanalysis.common.Parallelizer;
import com.ellelia.xtest.flowanalysis.util.IGraphIterationListener;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs the rules over the graphs of the inputs with the graphs of each input spread over the
 * threads the parallel settings allow; each thread uses its own rule runner from the pool.
 */
public class ParallelGraphsIterator implements IParallelIterator {

  private final IAggregatedGraphsRepository _graphsRepository;
  private final RuleEnforcerRunnersPool _runnersPool;
  private final IGraphIteratorObserver _observer;

  public ParallelGraphsIterator( IAggregatedGraphsRepository graphsRepository, RuleEnforcerRunnersPool runnersPool,
                                 IGraphIteratorObserver observer ) {
    _graphsRepository = graphsRepository;
    _runnersPool = runnersPool;
    _observer = observer;
  }

  @Override
  public void iterateInputs( Collection<ITestableInput> inputs, final IProgressMonitor progress,
                             IParasoftServiceContext serviceContext ) {
    progress.startTask( inputs.size() );
    try {
      for( final ITestableInput input : inputs ) {
        // Cancellation is checked before each input and again in each job; endTask still runs
        // through the finally block.
        if( progress.isCanceled() ) {
          return;
        }
        ICfgIdentifier[] aIdentifiers = _graphsRepository.retrieveIdentifiers( input );
        // A null from the repository counts as no graphs, so the observer still gets onStart and
        // onFinished for the input.
        if( aIdentifiers == null ) {
          aIdentifiers = new ICfgIdentifier[0];
        }
        _observer.onStart( input, aIdentifiers );
        // Records which pool listeners saw this input, so each gets testableInputStarted once and
        // only those get testableInputFinished. Keys are compared by identity, so listeners that
        // are equal but distinct stay apart.
        final Map<IGraphIterationListener, Boolean> started =
          new IdentityHashMap<IGraphIterationListener, Boolean>();
        final int count = aIdentifiers.length;
        List<Object> jobs = new ArrayList<Object>();
        for( ICfgIdentifier identifier : aIdentifiers ) {
          jobs.add( identifier );
        }
        new Parallelizer( jobs.iterator(), new Parallelizer.IWorker() {
          @Override
          public void doJob( Object job, String sWorkerName ) {
            if( progress.isCanceled() ) {
              return;
            }
            IGraphIterationListener listener = _runnersPool.getThreadListener();
            // Workers of the same input run concurrently and share this map.
            synchronized( started ) {
              if( started.put( listener, Boolean.TRUE ) == null ) {
                // The count is the number of graphs of the whole input, not of those this thread
                // visits.
                listener.testableInputStarted( input, count, progress );
              }
            }
            IMethodCfg graph = _graphsRepository.retrieve( (ICfgIdentifier)job );
            if( graph != null ) {
              listener.visitGraph( graph, progress );
            }
          }
        }, serviceContext ).run();
        // Runs in the calling thread after run returns.
        for( IGraphIterationListener listener : started.keySet() ) {
          listener.testableInputFinished( input, progress );
        }
        _observer.onFinished( input, ParallelInputsIterator.getFile( input ) );
        progress.tick();
      }
    } finally {
      progress.endTask();
    }
  }
}
