package com.ellelia.xtest.common.parallel.java;

import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.parallel.ICollectionSynchronizer;
import com.ellelia.xtest.common.parallel.IParallelJob;

/**
 * Runs an array of jobs on the workplace's shared threads; every state change happens while
 * holding the monitor of _jobs, which also guards the jobs through the collection synchronizer.
 */
public final class JavaParallelWorker implements IJavaParallelWorker {

   private final IParallelJob[] _jobs;
   private final JavaParallelWorkplace _workplace;
   private final IProgressMonitor _progress;
   /**
    * Bit set of STARTED, READY, WORKING and FINISHED; once FINISHED is set, refreshState leaves it
    * alone, and only start and cancel assign a state without first checking for it.
    */
   private int _state;
   /**
    * Number of threads currently inside job.work for this worker; counted per worker and compared
    * against the workplace parallelization limit.
    */
   private int _currentThreadCount;
   private int _concurrentMemConsumingJobs;
   /**
    * Round-robin cursor into _jobs so that successive calls spread work over the jobs instead of
    * always picking the first available one.
    */
   private int _nextJobIndex;
   private Throwable _error;

   /**
    * Polling interval for checking condition {@link Object#wait(long)}.
    */
   private static final int WAIT_CHECK_INTERVAL = 100;

   private static final int STARTED = 0x01;
   private static final int READY = 0x02;
   private static final int WORKING = 0x04;
   private static final int FINISHED = 0x08;

   /**
    * Creates a worker for processing a list of jobs in parallel.
    * @param jobs List of jobs to be processed by this worker.
    * @param progress Used for canceling process.
    * @param workplace Owning workplace.
    */
   JavaParallelWorker( IParallelJob[] jobs, IProgressMonitor progress, JavaParallelWorkplace workplace ) {
      _workplace = workplace;
      _state = 0;
      _currentThreadCount = 0;
      _concurrentMemConsumingJobs = 0;

      // Cloned so that later changes to the caller's array cannot change the job set or its length
      // while the cursor walks it.
      _jobs = jobs.clone();
      _nextJobIndex = 0;

      _progress = progress;
      _error = null;
   }

   public void waitToFinish() throws InterruptedException {
      Thread thread = Thread.currentThread();
      // A pool thread must not just block here, or a worker waited on from inside a job could
      // stall with all threads asleep; it helps by doing the work itself.
      if( thread instanceof JavaParallelThread ) {
         while( ( _state & FINISHED ) == 0 ) {
            if( isReadyToWork() ) {
               work();
            }
            else {
               synchronized( _jobs ) {
                  if( ( _state & WORKING ) == 0 ) {
                     // no thread is working on this worker yet,
                     // so wait with timeout to keep checking the state
                     _jobs.wait( WAIT_CHECK_INTERVAL );
                  }
                  else {
                     // a working thread notifies when it is done
                     _jobs.wait();
                  }

                  refreshState();
               }
            }
         }
      }
      else {
         // Foreign threads only sleep; the working pool threads notify on _jobs when the worker
         // reaches FINISHED.
         synchronized( _jobs ) {
            refreshState();

            while( ( _state & FINISHED ) == 0 ) {
               _jobs.wait();
               refreshState();
            }
         }
      }
      // Cancellation takes precedence over a recorded error, so a canceled run reports
      // InterruptedException even if a job failed.
      if( _progress != null && _progress.isCanceled() ) {
         Logger.getLogger().info( "Wait for all threads to finish..." );
         // Gives running jobs up to three seconds to leave work() before the caller continues.
         waitForAllThreadsToFinish( 3000 );
         Logger.getLogger().info( "Wait for all threads to finish done." );
         throw new InterruptedException( "canceled" );
      }
      else if( _error != null ) {
         if( _error instanceof OutOfMemoryError ) {
            // OutOfMemoryError is rethrown as is so callers can react to memory exhaustion; other
            // failures are wrapped.
            throw (OutOfMemoryError)_error;
         }
         else {
            throw new ParallelJobInterruptedException( _error );
         }
      }
   }

   /**
    * Waits for all threads, which processes parallel jobs to finish. 
    * After a cancel, threads may still be working on jobs of this worker,
    * so wait until they are done or the given time has passed.
    * 
    * @param maxWaitTime Time span, in milliseconds, that a thread is to wait.
    */
   private void waitForAllThreadsToFinish( int maxWaitTime ) {
      int waitTime = 0, interval = 20;
      try {
         // Reads the count without the lock, polling every 20 ms; for example, a 3000 ms limit
         // allows at most 150 sleeps.
         while( _currentThreadCount > 0 && waitTime < maxWaitTime ) {
            java.lang.Thread.sleep( interval );
            waitTime += interval;
         }
      }
      catch( InterruptedException ie ) {
         Logger.getLogger().error( ie );
      }
   }

   public void cancel() {
      synchronized( _jobs ) {
         // FINISHED makes work() return early and discard the output of jobs still running.
         _state = STARTED | FINISHED;
         _jobs.notifyAll();
      }
   }

   public void start() {
      synchronized( _jobs ) {
         ICollectionSynchronizer synchronizer = new JavaCollectionSynchronizer( _jobs );

         // Each job is initialized before any state is published, so no thread can pick up a job
         // that has not been initialized.
         for( IParallelJob _job : _jobs ) {
            _job.initialize( synchronizer );
         }

         try {
            if( _progress != null && _progress.isCanceled() ) {
               // STARTED is not set here, unlike the other branches, but FINISHED alone is enough
               // to stop all waiting.
               _state = FINISHED;
            }
            else if( isAnyWorkAvailable() ) {
               _state = READY | STARTED;
            }
            else if( isAllWorkFinished() ) {
               _state = STARTED | FINISHED;
            }
            else {
               _state = STARTED;
            }
         }
         catch( Throwable thr ) {
            Logger.getLogger().error( thr );
            _error = thr;
            _state = FINISHED;
         }
         finally {
            // Wakes callers waiting in waitToFinish, including when start fails.
            _jobs.notifyAll();
         }
      }
   }

   /**
    * Gets current thread count.
    * @return Thread count.
    */
   public int getCurrentThreadCount() {
      return _currentThreadCount;
   }

   public boolean isRunningMemConsumingJob() {
      if( _concurrentMemConsumingJobs > 0 ) {
         return true;
      }
      return false;
   }

   /**
    * Gets the next job that is ready to be processed.
    * @return Job, or <code>null</code> if no job set for processing is ready to run.
    */
   private IParallelJob getNextReadyJob() {
      return getNextReadyJob( true );
   }

   /**
    * Gets the next job that is ready to be processed.
    * @param bPreventParallelHaevyJobs If <code>true</code>, a memory consuming job is skipped while
    *        another memory consuming job is running in the workplace.
    * @return Job to run or <code>null</code> if no job set for processing is ready to run.
    */
   private IParallelJob getNextReadyJob( boolean bPreventParallelHaevyJobs ) {
      // Scans each job at most once, starting at the cursor and wrapping around; returns null when
      // a full cycle finds nothing eligible.
      int stopIndex = _nextJobIndex;
      do {
         IParallelJob job = _jobs[_nextJobIndex];
         _nextJobIndex++;
         if( _nextJobIndex >= _jobs.length ) {
            _nextJobIndex = 0;
         }
         // A memory consuming job is skipped while any worker in the workplace runs one, so at
         // most one such job is started at a time in the usual case.
         if( job.isAvailable() &&
             (!bPreventParallelHaevyJobs
              || !isMemConsumingJob( job )
              || !_workplace.isRunningMemConsumingJob()) ) {
            return job;
         }
      } while( _nextJobIndex != stopIndex );
      return null;
   }

   /**
    * Checks if any of the jobs is ready to process more input.
    * @return <code>true</code> if there is a task available.
    */
   private boolean isAnyWorkAvailable() {
      for( IParallelJob _job : _jobs ) {
         if( _job.isAvailable() ) {
            return true;
         }
      }
      return false;
   }

   /**
    * Checks if there is nothing more to do on all jobs in this worker.
    * @return <code>true</code> if there are no tasks left at all.
    */
   private boolean isAllWorkFinished() {
      for( IParallelJob _job : _jobs ) {
         if( !_job.isFinished() ) {
            return false;
         }
      }
      return true;
   }

   public void work() {
      IParallelJob job = null;
      Object input = null;

      synchronized( _jobs ) {
         // The limit caps threads per worker; returning here lets the calling thread look for
         // another worker.
         if( _error != null ||
             (_state & FINISHED) != 0 ||
             _currentThreadCount >= _workplace.getParallelizationLimit() ) {
            return;
         }

         job = getNextReadyJob();
         if( job == null ) {
            // Nothing to work on - no job is eligible to run now.
            return;
         }

         try {
            // Input is taken under the lock so that two threads never receive the same input.
            input = job.syncInput();
            if( isAnyWorkAvailable() ) {
               _state = STARTED | READY | WORKING;
            }
            else {
               _state = STARTED | WORKING;
            }
         }
         catch( Throwable thr ) {
            Logger.getLogger().error( thr );
            _error = thr;
            // If no other thread is running, no one else would finish the worker, so it is marked
            // FINISHED here and waiters are woken.
            if( _currentThreadCount == 0 ) {
               _state = STARTED | FINISHED;
               _jobs.notifyAll();
            }
            return;
         }
         // Counted only after input was taken, so the decrement after work() always has a matching
         // increment.
         _currentThreadCount++;
         _concurrentMemConsumingJobs += isMemConsumingJob( job ) ? 1 : 0;
      }

      Object output = null;
      // Runs without the lock so jobs can execute in parallel; another thread may set _error in
      // the meantime.
      if( _error == null ) {
         try {
            output = job.work( input, _progress );
         }
         catch( Throwable thr ) {
            Logger.getLogger().error( thr );
            _error = thr;
         }
      }

      synchronized( _jobs ) {
         // Undone before the FINISHED check so the counts stay balanced even when the output is
         // discarded.
         _currentThreadCount--;
         _concurrentMemConsumingJobs -= isMemConsumingJob( job ) ? 1 : 0;

         if( (_state & FINISHED) != 0 ) {
            // Canceled or finished in the meantime; the output is discarded.
            return;
         }

         if( _error == null ) {
            try {
               // Output is merged under the lock, in the order threads finish.
               job.syncOutput( output );
            }
            catch( Throwable thr ) {
               Logger.getLogger().error( thr );
               _error = thr;
            }
         }
         // Only the last running thread decides the next state, so FINISHED is never set while
         // another thread still holds input.
         if( _currentThreadCount == 0 ) {
            try {
               if( _error != null || isAllWorkFinished() ) {
                  _state = STARTED | FINISHED;
                  _jobs.notifyAll();
               }
               else if( isAnyWorkAvailable() ) {
                  _state = READY | STARTED;
                  _jobs.notifyAll();
               }
               else {
                  _state = STARTED;
               }
            }
            catch( Throwable thr ) {
               Logger.getLogger().error( thr );
               _error = thr;
               _state = STARTED | FINISHED;
               _jobs.notifyAll();
            }
         }
      }
   }

   /**
    * Checks if this worker has available tasks.
    * @return <code>true</code> if there is a task available.
    */
   public boolean isReadyToWork() {
      if( (_state & READY) != 0 ) {
         return true;
      }
      return false;
   }

   /**
    * Checks if this worker has finished.
    * @return <code>true</code> if the worker is in the finished state.
    */
   public boolean isFinished() {
      if( (_state & FINISHED) != 0 ) {
         return true;
      }
      return false;
   }

   public boolean isWorking() {
      if( (_state & WORKING) != 0 ) {
         return true;
      }
      return false;
   }

   public void refreshState() {
      synchronized( _jobs ) {
         if( (_state & FINISHED) != 0 ) {
            return;
         }
         boolean allFinished = true;
         for( IParallelJob _job : _jobs ) {
            if( !_job.isFinished() ) {
               allFinished = false;
            }
            // Stops at the first available job, so allFinished may stay true only when no job was
            // available; a finished job is never available in that case.
            if( _job.isAvailable() ) {
               // make it ready as it's not finished
               _state |= READY;
               break;
            }
         }
         // A worker with threads still running is not finished; the last thread to leave work()
         // sets FINISHED itself.
         if( allFinished && _currentThreadCount == 0 ) {
            // all finished
            _state = STARTED | FINISHED;
            _jobs.notifyAll();
         }
      }
   }

   private static boolean isMemConsumingJob( IParallelJob job ) {
      if( job.getPriority() == IParallelJob.JobPriority.MemConsuming ) {
         return true;
      }
      return false;
   }

}
