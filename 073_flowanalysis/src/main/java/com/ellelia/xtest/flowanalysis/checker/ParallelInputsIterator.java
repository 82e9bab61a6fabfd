package com.ellelia.xtest.flowanalysis.checker;

import com.ellelia.xtest.common.api.IFileTestableInput;
import com.ellelia.xtest.common.api.ITestableInput;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.flowanalysis.analyser.IAggregatedGraphsRepository;
import com.ellelia.xtest.flowanalysis.cfg.IMethodCfg;
import com.ellelia.xtest.flowanalysis.cfg.id.ICfgIdentifier;
import com.ellelia.xtest.flowanalysis.checker.standards.RuleEnforcerRunnersPool;
import com.ellelia.xtest.flowanalysis.common.Parallelizer;
import com.ellelia.xtest.flowanalysis.util.IGraphIterationListener;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Runs the rules over the graphs of the inputs, one input at a time per thread: in parallel (as
 * many threads as the parallel settings allow) or, without the parallel flag, in the calling
 * thread. Each thread uses its own rule runner from the pool.
 */
public class ParallelInputsIterator implements IParallelIterator {

  private final IAggregatedGraphsRepository _graphsRepository;
  private final RuleEnforcerRunnersPool _runnersPool;
  private final IGraphIteratorObserver _observer;
  private final boolean _bRunParallel;

  public ParallelInputsIterator( IAggregatedGraphsRepository graphsRepository, RuleEnforcerRunnersPool runnersPool,
                                 IGraphIteratorObserver observer, boolean bRunParallel ) {
    _graphsRepository = graphsRepository;
    _runnersPool = runnersPool;
    _observer = observer;
    _bRunParallel = bRunParallel;
  }

  @Override
  public void iterateInputs( Collection<ITestableInput> inputs, final IProgressMonitor progress,
                             IParasoftServiceContext serviceContext ) {
    progress.startTask( inputs.size() );
    try {
      // In parallel mode whole inputs are spread over the threads; the sequential loop checks
      // cancellation before each input.
      if( _bRunParallel ) {
        List<Object> jobs = new ArrayList<Object>( inputs );
        new Parallelizer( jobs.iterator(), new Parallelizer.IWorker() {
          @Override
          public void doJob( Object job, String sWorkerName ) {
            // After cancellation the remaining jobs still arrive but are skipped.
            if( !progress.isCanceled() ) {
              analyzeInput( (ITestableInput)job, progress );
            }
          }
        }, serviceContext ).run();
      } else {
        for( Iterator<ITestableInput> it = inputs.iterator(); it.hasNext() && !progress.isCanceled(); ) {
          analyzeInput( it.next(), progress );
        }
      }
    } finally {
      progress.endTask();
    }
  }

  private void analyzeInput( ITestableInput input, IProgressMonitor progress ) {
    ICfgIdentifier[] aIdentifiers = _graphsRepository.retrieveIdentifiers( input );
    if( aIdentifiers == null ) {
      aIdentifiers = new ICfgIdentifier[0];
    }
    _observer.onStart( input, aIdentifiers );
    // The listener belongs to the thread running this input, so one input never sees two
    // listeners.
    IGraphIterationListener listener = _runnersPool.getThreadListener();
    listener.testableInputStarted( input, aIdentifiers.length, progress );
    // The finish calls in the finally block pair with testableInputStarted even when the loop is
    // cancelled or visitGraph throws.
    try {
      for( ICfgIdentifier identifier : aIdentifiers ) {
        if( progress.isCanceled() ) {
          break;
        }
        IMethodCfg graph = _graphsRepository.retrieve( identifier );
        if( graph != null ) {
          listener.visitGraph( graph, progress );
        }
      }
    } finally {
      listener.testableInputFinished( input, progress );
      _observer.onFinished( input, getFile( input ) );
      // Inputs finish on several threads at once, so ticks on the shared monitor are synchronized.
      synchronized( progress ) {
        progress.tick();
      }
    }
  }

  /**
   * Null for inputs that are not files; the observer receives it as is.
   */
  static File getFile( ITestableInput input ) {
    return input instanceof IFileTestableInput ? ( (IFileTestableInput)input ).getFileLocation() : null;
  }
}
