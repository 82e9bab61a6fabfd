package com.ellelia.xtest.common.parallel.java;

import com.ellelia.xtest.common.parallel.ICollectionSynchronizer;
import com.ellelia.xtest.common.parallel.IParallelJob;
import com.ellelia.xtest.common.progress.depr.ICancelable;
import com.ellelia.xtest.common.progress.depr.IParasoftProgressMonitor;

/**
 * Implements a parallel worker for the Java implementation.
 * 
 */
public final class JavaParallelWorker implements IJavaParallelWorker, ICancelable
{
  private int                             _state;
  private int                             _currentThreadCount;
  private int                             _concurrentMemConsumingJobs;
  private int                             _nextJobIndex;
  private Throwable                       _error;
  private final IParallelJob[]            _jobs;
  private final JavaParallelWorkplace     _workplace;
  private final IParasoftProgressMonitor  _progress;
  
  private static final int WAIT_CHECK_INTERVAL = 100;
  
  /** Process just started, needs input data synchronization for available jobs */
  private static final int STARTED              = 0x1;
  /** Listed jobs are ready to be processed */
  private static final int READY                = 0x2;
  /** Jobs are currently being processed in separate threads */
  private static final int WORKING              = 0x4;
  /** All jobs in list are finished */
  private static final int FINISHED             = 0x8;
  

  /**
   * Constructor.
   * 
   * @param aJobs Non empty set of jobs to run.
   * @param aProgress Progress monitor passed along to each job. Can be null.
   * @param aWorkplace Workplace this worker runs in.
   */
  JavaParallelWorker( IParallelJob[] aJobs, IParasoftProgressMonitor aProgress, JavaParallelWorkplace aWorkplace )
  {
    _workplace = aWorkplace;
    _state = 0;
    _currentThreadCount = 0;
    _concurrentMemConsumingJobs = 0;
    // The array is copied so changes by the caller do not affect the job list; _jobs also serves
    // as the lock for all state below.
    _jobs = aJobs.clone();
    _nextJobIndex = 0;
    _progress = aProgress;
    _error = null;
  }

  
  /**
   * @see com.ellelia.xtest.common.api.parallel.IParallelWorker#waitToFinish()
   */
  public void waitToFinish() throws InterruptedException
  {
    // A parallel thread that only blocked could hold a pool slot the jobs need, so it helps run
    // them instead.
    if ( Thread.currentThread() instanceof JavaParallelThread )
    {
      /* Inside a parallel thread: instead of only blocking, help processing 
       * this worker's jobs whenever some of them are ready.
       */
      while( (_state & FINISHED) == 0 )
      {
        if ( isReadyToWork() )
        {
          this.work();
        }
        else
        {
          synchronized( _jobs )
          {
            /* Poll periodically while no job is being processed,
             * otherwise wait for a notification.
             */
            if((_state & WORKING) == 0){
              _jobs.wait(WAIT_CHECK_INTERVAL);
            }else{
              _jobs.wait();
            }
            refreshState();
          }
        }
      }
    }
    else
    {
      synchronized( _jobs )
      {
        refreshState();
        while( (_state & FINISHED) == 0 )
        {
          _jobs.wait();
          refreshState();
        }
      }
    }
    
    /* Just canceled? */
    if( (_progress != null) && _progress.isCanceled() )
    {
      Logger.getLogger().info("Wait for all threads to finish...");
      // Running jobs get at most about 3 seconds to finish before the cancel is reported.
      waitForAllThreadsToFinish(3000);
      Logger.getLogger().info("Wait for all threads to finish done.");
      throw new InterruptedException( "canceled" );
    }
    
    /* An error occurred? 
     * Checking OOM error to prevent swallowing it.
     */
    if ( _error != null )
    {
      // OutOfMemoryError is rethrown as is so callers do not hide it inside a wrapper.
      if(_error instanceof OutOfMemoryError){
        throw (OutOfMemoryError)_error; 
      }else{
        throw new ParallelJobInterruptedException( _error );
      }
    }
  }
  
  /**
   * Waits until no job threads are running or the given time elapses.
   * 
   * @param maxWaitTime maximum time to wait in milliseconds
   */
  private void waitForAllThreadsToFinish( int maxWaitTime) {
    int waitTime = 0;
    int interval = 20;
    try {
      // _currentThreadCount is read here without holding the lock, so the value may be stale by up
      // to one check interval.
      while(_currentThreadCount > 0 && waitTime < maxWaitTime){
        Thread.sleep(interval);
        waitTime += interval;
      }
    }
    catch(InterruptedException ie){
      Logger.getLogger().error(ie);
    }
  }


  /**
   * @see com.ellelia.xtest.common.progress.depr.ICancelable#cancel()
   */
  public void cancel()
  {
    synchronized( _jobs )
    {
      // Cancel marks the worker finished so waiters return and work() starts no new jobs.
      _state = STARTED | FINISHED;
      if( _progress != null )
      {
        _progress.removeCancelListener( this );
      }
      _jobs.notifyAll();
    }
  }


  /**
   * @see com.ellelia.xtest.common.api.parallel.IParallelWorker#start()
   */
  public void start()
  {
    synchronized( _jobs )
    {
      ICollectionSynchronizer synchronizer = new JavaCollectionSynchronizer( _jobs );
      // Every job gets the synchronizer before any state is computed from them.
      for( IParallelJob job : _jobs )
      {
        job.initialize( synchronizer );
      }

      try
      {
        if( (_progress != null) && _progress.isCanceled() )
        {
          _state = FINISHED;
        }
        else if( isAnyWorkAvailable() )
        {
          _state = READY | STARTED;
        }
        else if( isAllWorkFinished() )
        {
          _state = STARTED | FINISHED;
        }
        else
        {
          _state = STARTED;
        }
      }
      catch( Throwable thr )
      {
        Logger.getLogger().error( thr );
        _error = thr;
        _state = FINISHED;
      }
      finally
      {
        _jobs.notifyAll();
      }
      // The cancel listener is registered only while work is still pending; every path to FINISHED
      // removes it.
      if( (_progress != null) && ((_state & FINISHED) == 0) )
      {
        _progress.addCancelListener( this );
      }
    }
  }

  /**
   * @see com.ellelia.xtest.common.parallel.java.IJavaParallelWorker#getCurrentThreadCount()
   */
  public int getCurrentThreadCount()
  {
    return _currentThreadCount;
  }
  
  public boolean isRunningMemConsumingJob() {
    if(_concurrentMemConsumingJobs > 0){
      return true;
    }
    return false;
  }
  
  /**
   * Method should be called only from a synchronized block for _jobs!!!
   * Get next available job ready to be processed, or null if nothing left. This
   * method assumes that new job will be started in the next step.
   * 
   * @return next not started job or null.
   */
  private IParallelJob getNextReadyJob()
  {
    return getNextReadyJob( true );
  }
  
  private IParallelJob getNextReadyJob( boolean bPreventParallelHaevyJobs )
  {
    // Round-robin search starting after the last chosen job, stopping after one full pass.
    final int stopIndex = _nextJobIndex;
    do{
      IParallelJob job = _jobs[_nextJobIndex];
      _nextJobIndex++;
      if(_nextJobIndex >= _jobs.length){
        _nextJobIndex = 0;
      }
      
      // check if job is available
      if(job.isAvailable()){
        // check if it is not MemConsuming job
        if(!bPreventParallelHaevyJobs || !isMemConsumingJob(job) || !_workplace.isRunningMemConsumingJob()){
          return job;
        }      
      }
    }
    while(_nextJobIndex != stopIndex);
  
    // return not started job or null
    return null;
  }

  private boolean isAnyWorkAvailable()
  {
    for( IParallelJob job : _jobs )
    {
      if( job.isAvailable() )
      {
        return true;
      }
    }
    return false;
  }

  private boolean isAllWorkFinished()
  {
    for( IParallelJob job : _jobs )
    {
      if( !job.isFinished() )
      {
        return false;
      }
    }
    return true;
  }

  /**
   * @see com.ellelia.xtest.common.api.parallel.IParallelWorker#work()
   */
  public void work()
  {
    IParallelJob   job = null;
    Object    input;
    synchronized( _jobs )
    {
      // No new job starts after an error, after finishing, or once the workplace thread limit is
      // reached.
      if((_error != null) || ((_state & FINISHED) != 0) || (_currentThreadCount >=_workplace.getParallelizationLimit())){   
        return;
      }
      job = getNextReadyJob();

      if( job == null )
      {
        return;
      }
      try
      {
        // Input is read under the lock; the job itself runs outside it so other threads can take
        // jobs meanwhile.
        input = job.syncInput();
        if( isAnyWorkAvailable() )
        {
          _state = STARTED | READY | WORKING;
        }
        else
        {
          _state = STARTED | WORKING;
        }
      }
      catch( Throwable thr )
      {
        Logger.getLogger().error( thr ); 
        _error = thr;
        // Only the last running thread ends the worker; otherwise the threads still running finish
        // it on exit.
        if( _currentThreadCount == 0 )
        {
          _state = STARTED | FINISHED;
          if( _progress != null )
          {
            _progress.removeCancelListener( this );
          }
          _jobs.notifyAll();
        }
        return;
      }
      _currentThreadCount++;
      _concurrentMemConsumingJobs += isMemConsumingJob(job) ? 1 : 0;
    }
    
    Object   output = null;
    try
    {
      // Another thread may have failed since this job was picked, in which case the job is
      // skipped.
      if ( _error == null )
      {
        output = job.work( input, _progress );
      }
    }
    catch( Throwable thr )
    {
      Logger.getLogger().error( thr );
      _error = thr;
    }

    synchronized( _jobs )
    {
      _currentThreadCount--;
      _concurrentMemConsumingJobs -= isMemConsumingJob(job) ? 1 : 0;
      // After cancel, output is thrown away and the state is left alone.
      if( (_state & FINISHED) != 0 )
      {
        return;
      }

      try
      {
        if ( _error == null )
        {
          job.syncOutput( output );
        }
      }
      catch( Throwable thr )
      {
        Logger.getLogger().error( thr );
        _error = thr;
      }
      // Only the last thread to leave works out the next state, so FINISHED is never set while
      // jobs still run.
      if( _currentThreadCount == 0 )
      {
        try
        {
          if( ( (_error != null) || isAllWorkFinished() ) )
          {
            _state = STARTED | FINISHED;
            if( _progress != null )
            {
              _progress.removeCancelListener( this );
            }
            _jobs.notifyAll();
          }
          else if( isAnyWorkAvailable() )
          {
            _state = READY | STARTED;
            _jobs.notifyAll();
          }
          else
          {
            _state = STARTED;
          }
        }
        catch( Throwable thr )
        {
          Logger.getLogger().error( thr );
          _error = thr;
          _state = STARTED | FINISHED;
          if( _progress != null )
          {
            _progress.removeCancelListener( this );
          }
          _jobs.notifyAll();
        }
      }
    }
  }

  /**
   * @see com.ellelia.xtest.common.parallel.java.IJavaParallelWorker#isReadyToWork()
   */
  public boolean isReadyToWork()
  {
    if( (_state & READY) != 0 )
    {
      return true;
    }
    return false;
  }

  /**
   * @see com.ellelia.xtest.common.parallel.java.IJavaParallelWorker#isFinished()
   */
  public boolean isFinished()
  {
    if( (_state & FINISHED) != 0 )
    {
      return true;
    }
    return false;
  }

  
  public boolean isWorking() 
  {
    if( (_state & WORKING) != 0 )
    {
      return true;
    }
    return false;
  }
  
  /**
   * @see com.ellelia.xtest.common.parallel.java.IJavaParallelWorker#refreshState()
   */
  public void refreshState()
  {
    synchronized( _jobs )
    {
      if( (_state & FINISHED) != 0 )
      {
        return;
      }
      boolean allFinished = true;
      for( IParallelJob job : _jobs )
      {
        if( !job.isFinished() )
        {
          allFinished = false;
        }
        if( job.isAvailable() )
        {
          // READY is added but never cleared here; work() and the last thread reset it.
          _state |= (READY);
          break;
        }
      }
      // The loop stops at the first available job, but such a job cannot be finished, so
      // allFinished is still correct in that case.
      if( allFinished && (_currentThreadCount == 0) )
      {
        _state = STARTED | FINISHED;
        if( _progress != null )
        {
          _progress.removeCancelListener( this );
        }
        _jobs.notifyAll();
      }
    }
  }

  private static boolean isMemConsumingJob(IParallelJob job){
    if(job.getPriority() == IParallelJob.JobPriority.MemConsuming)
      return true;
    
    return false;
  }
}
