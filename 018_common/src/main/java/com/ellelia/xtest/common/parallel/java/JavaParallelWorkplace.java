/*
 * Runs parallel jobs on one shared, lazily created pool of JavaParallelThread threads. A start
 * call wraps the jobs or runnables in a worker and registers it under the monitor of _workers,
 * which guards all pool state: _freeThreads, _waitCycles, _busyWait and the cursor. If no thread
 * is parked and every pool thread is busy, start adds one thread bound to the new worker.
 * Otherwise it wakes the parked threads and waits until each has rechecked the workers. Pool
 * threads pick workers in waitForReadyWorker, round-robin, capped per worker by a limit that drops
 * to one when free memory runs low.
 */
package com.ellelia.xtest.common.parallel.java;

import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.common.api.parallel.IParallelWorker;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.diagnostic.UStatistics;
import com.ellelia.xtest.common.parallel.IParallelJob;
import com.ellelia.xtest.common.parallel.UParallel;
import com.ellelia.xtest.common.text.UString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class JavaParallelWorkplace {

   /**
    * When true and more than one processor is counted, getThreadPriorityBase lowers the base
    * priority of pool threads by one.
    */
   private boolean _uiFriendly = false;
   private boolean _isShutdown = false;
   /**
    * True while one parked thread does the timed poll in waitForReadyWorker, so the other parked
    * threads wait without a timeout.
    */
   private boolean _busyWait = false;
   /**
    * Number of threads parked in waitForReadyWorker, incremented before each wait and decremented
    * in its finally block; start and startThreads read it to decide whether to wait.
    */
   private int _freeThreads = 0;
   /**
    * Set in start to the number of parked threads; each parked thread that wakes counts it down,
    * and reaching zero releases start.
    */
   private int _waitCycles = 0;
   /**
    * Round-robin cursor into _workers, kept between calls so that workers take turns being picked.
    */
   private int _nextWorker = 0;
   /**
    * A fraction from 0 to 1 of free memory over total memory; at 0.25, a ratio below 25% caps each
    * worker at one thread, and 0 turns the check off.
    */
   private double _freeMemoryLimit = DEFAULT_FREE_MEMORY_PERCENT_LIMIT;
   /**
    * Size of the pool that startThreads creates; changes made after the pool exists have no
    * effect, although start may still grow the pool past it.
    */
   private int _maxThreads = 0;
   /**
    * Cap on threads per worker; the memory check in getMaxThreadsPerWorker may lower it to one.
    */
   private int _maxThreadsPerWorker = 0;
   /**
    * Refreshed on each setParallelizationLimit call and used only by getThreadPriorityBase.
    */
   private int _availableProcessorCount = 0;

   /**
    * Also the monitor for all pool bookkeeping; every wait and notify in this class is on this
    * list.
    */
   private final List<IJavaParallelWorker> _workers = new ArrayList<IJavaParallelWorker>();
   /**
    * Null until the first start call; growing the pool replaces it with a copy one slot longer.
    */
   private JavaParallelThread[] _threads = null;

   /**
    * Supplies the numbers for the free-memory check and the peak memory figure in performance
    * reports.
    */
   private IMemoryInfoProvider _memoryInfoProvider = null;
   private PerformanceChecker _performanceChecker = null;

   private static JavaParallelWorkplace INSTANCE;

   /**
    * System property that overrides the processor count; only a non-negative integer is taken.
    */
   public static final String PROPERTY_OS_ARCH_CPUS = "os.arch.cpus";

   /**
    * System property for the threshold on free memory.
    * @deprecated
    */
   @Deprecated
   public static final String PROPERTY_FREE_MEMORY_PERCENT_LIMIT = "multi.thread.free.memory.percent.limit";

   /**
    * @deprecated
    */
   @Deprecated
   public static final String PROPERTY_THREADS_PER_PROCESSOR = "THREADS_PER_PROCESSOR";

   private static final double DEFAULT_FREE_MEMORY_PERCENT_LIMIT = 0.25;

   /**
    * Time that a worker thread may be waiting for the next job.
    */
   static final int WAITING_JOB_POLL_INTERVAL = 1000;

   /**
    * Source of memory figures; only the ratio freeMemory over totalMemory is compared with the
    * limit.
    */
   public interface IMemoryInfoProvider {
      long totalMemory();

      long freeMemory();
   }

   /**
    * Synchronized on the class, so concurrent first calls still create only one instance.
    */
   public static synchronized JavaParallelWorkplace getInstance() {
      if( INSTANCE == null ) {
         INSTANCE = new JavaParallelWorkplace();
      }

      return INSTANCE;
   }

   /**
    * Both the pool size and the per-worker cap start at the processor count, or at the property
    * value when it is set.
    */
   private JavaParallelWorkplace() {
      _memoryInfoProvider = new JavaMemoryInfoProvider();
      setMaxThreads( getAvailableProcessorCount() );
      setParallelizationLimit( getAvailableProcessorCount() );
   }

   /**
    * Starts threads.
    */
   private void startThreads() {
      // The pool is built only on the first call; later calls return at once.
      if( _threads == null ) {
         _threads = new JavaParallelThread[_maxThreads];
         for( int i = 0; i < _maxThreads; i++ ) {
            _threads[i] = new JavaParallelThread( this );
            _threads[i].start();
         }

         try {
            // Requires the caller to hold the monitor of _workers; waits until enough threads are
            // parked before the first job is handed out, never for more than the pool holds.
            while( _freeThreads < Math.min( _maxThreadsPerWorker, _threads.length ) ) {
               _workers.wait();
            }
         }
         catch( InterruptedException ie ) {
            Logger.getLogger().warn( ie );
         }

         // Enabled only when the property or environment value is exactly "true"; the shutdown
         // hook then calls UParallel.notifyShutDown.
         if( _bPerformanceMeasurements ) {
            _performanceChecker = new PerformanceChecker();
            _performanceChecker.startAnalyzing();

            USystem.addShutdownHook( new Runnable() {
               public void run() {
                  try {
                     UParallel.notifyShutDown();
                  }
                  catch( Throwable e ) {
                     // ignore any problems during system shutdown
                  }
               }
            } );
         }
      }
   }

   /**
    * A zero or negative limit means the processor count; with 4 processors, -1 gives 4. The debug
    * line is logged only when the value changes.
    */
   public void setParallelizationLimit( int parallelLimit ) {
      int numProcessors = getAvailableProcessorCount();
      synchronized( _workers ) {
         _availableProcessorCount = numProcessors;
         if( parallelLimit <= 0 ) {
            parallelLimit = numProcessors;
         }
         if( _maxThreadsPerWorker != parallelLimit ) {
            _maxThreadsPerWorker = parallelLimit;
            Logger.getLogger().debug( "Limiting to " + _maxThreadsPerWorker + " threads per job (out of " +
                                      numProcessors + " processors)" );
         }
      }
   }

   /**
    * Zero or negative falls back to the processor count; this only matters before the pool is
    * built.
    */
   public void setMaxThreads( int maxThreads ) {
      if( maxThreads <= 0 ) {
         maxThreads = getAvailableProcessorCount();
      }

      _maxThreads = maxThreads;
   }

   /**
    * Sets threshold of free memory ratio.
    * If ratio of free memory is less than the percent provided, only one thread will be used.
    * @param iPercentLimit New free memory limit in comparison to the maximum HEAP size (<code>-Xmx</code> flag).
    */
   public void setFreeMemoryLimit( int iPercentLimit ) {
      // Only 0 to 100 is accepted; anything else logs a warning and keeps the old limit. For
      // example, 30 becomes 0.3.
      if( iPercentLimit < 0 || iPercentLimit > 100 ) {
         Logger.getLogger().warn( "Out of range value passed as free memory limit: " + iPercentLimit );
      }
      else {
         double freeMemoryLimit = ((double)iPercentLimit) / 100;
         if( Double.compare( freeMemoryLimit, _freeMemoryLimit ) != 0 ) {
            _freeMemoryLimit = iPercentLimit / (double)100;
            Logger.getLogger().debug( "Free memory limit for parallel workplace: " + _freeMemoryLimit );
         }
      }
   }

   public void setMemoryInfoProvider( IMemoryInfoProvider provider ) {
      _memoryInfoProvider = provider;
   }

   /**
    * Checks if no longer able to process jobs because the application has been shut down.
    * @return <code>true</code> if the application has been shut down.
    */
   boolean isShutdown() {
      return _isShutdown;
   }

   /**
    * Gets maximum number of threads that may work on a single worker.
    * @return Number of maximum threads that can process each worker.
    */
   int getParallelizationLimit() {
      return _maxThreadsPerWorker;
   }

   public void setUserInterfaceFriendly( boolean friendly ) {
      _uiFriendly = friendly;
   }

   /**
    * Plain runnables get their own worker type but share the same pool and scheduling.
    */
   public IParallelWorker start( Runnable[] aRunnables ) {
      RunnablesParallelWorker worker = new RunnablesParallelWorker( aRunnables, this );
      return start( worker );
   }

   public IParallelWorker start( IParallelJob[] jobs, IProgressMonitor progress ) {
      JavaParallelWorker worker = new JavaParallelWorker( jobs, progress, this );
      return start( worker );
   }

   /**
    * The whole registration runs under the _workers monitor, so startThreads may wait on it and no
    * pool thread can pick a worker until start has started it.
    */
   private IParallelWorker start( IJavaParallelWorker worker ) {
      synchronized( _workers ) {
         startThreads();

         _workers.add( worker );
         worker.start();

         // No thread is parked, so sum the threads that the workers report as running; for
         // example, a pool of 4 with 4 busy grows to 5, and the extra thread is bound to this
         // worker.
         if( _freeThreads <= 0 ) {
            int busyThreads = 0;
            for( IJavaParallelWorker nextWorker : _workers ) {
               busyThreads += nextWorker.getCurrentThreadCount();
            }

            if( busyThreads >= _threads.length ) {
               JavaParallelThread[] temp = new JavaParallelThread[_threads.length + 1];
               System.arraycopy( _threads, 0, temp, 0, _threads.length );

               final JavaParallelThread thread = new JavaParallelThread( this, worker );
               temp[_threads.length] = thread;
               _threads = temp;
               thread.start();
            }
         }
         else {
            // Wakes every parked thread, then waits, releasing the monitor, until each counts
            // _waitCycles down once, so each parked thread has looked at the worker list after
            // this worker was added.
            _workers.notifyAll();
            try {
               _waitCycles = _freeThreads;
               while( _waitCycles > 0 ) {
                  _workers.wait();
               }
            }
            catch( InterruptedException ie ) {
               Logger.getLogger().error( ie );
            }
         }
      }
      return worker;
   }

   /**
    * Lowered only if the UI-friendly flag is set and more than one processor is counted, leaving a
    * processor for the UI.
    */
   int getThreadPriorityBase() {
      if( _uiFriendly && _availableProcessorCount > 1 ) {
         return Thread.NORM_PRIORITY - 1;
      }
      else {
         return Thread.NORM_PRIORITY;
      }
   }

   /**
    * Gets the expected maximum number of threads of a single worker.
    * @return max threads or 1 depending on the current free memory.
    */
   private int getMaxThreadsPerWorker() {
      // For example, with a limit of 0.25, a total of 1000 and 200 free, the ratio is 0.2, so each
      // worker gets one thread.
      if( _freeMemoryLimit > 0 ) {
         long total = _memoryInfoProvider.totalMemory();
         long free = _memoryInfoProvider.freeMemory();
         double freeRatio = (double)free / total;

         if( freeRatio < _freeMemoryLimit ) {
            return 1;
         }
      }
      return _maxThreadsPerWorker;
   }

   /**
    * The caller must hold the _workers monitor. A first pass drops finished workers and refreshes
    * the rest, so a worker whose jobs have become available turns ready before the scan.
    */
   private IJavaParallelWorker getNextReadyWorker() {
      for( Iterator<IJavaParallelWorker> iterator = _workers.iterator(); iterator.hasNext(); ) {
         IJavaParallelWorker worker = iterator.next();

         if( worker.isFinished() ) {
            iterator.remove();
            continue;
         }

         worker.refreshState();
      }

      if( _workers.isEmpty() ) {
         return null;
      }

      int numWorkers = _workers.size();
      int stop = _nextWorker;
      // A cursor at 0 or beyond the end starts a full scan from 0 to the end; with 3 workers and
      // the cursor at 2, indexes 2, 0 and 1 are checked and the scan stops when the cursor is back
      // at 2.
      if( stop >= numWorkers || stop == 0 ) {
         _nextWorker = 0;
         stop = numWorkers;
      }

      do {
         if( _nextWorker >= numWorkers ) {
            _nextWorker = 0;
         }

         IJavaParallelWorker worker = _workers.get( _nextWorker );
         _nextWorker++;

         // A worker qualifies only if it is ready and has fewer threads than the per-worker cap
         // allowed by memory right now.
         if( worker.isReadyToWork() &&
             worker.getCurrentThreadCount() < getMaxThreadsPerWorker() ) {
            return worker;
         }
      } while( stop != _nextWorker );

      return null;
   }

   /**
    * Called by pool threads; returns null only after shutdown with no ready worker, or after an
    * interrupt. The first notifyAll lets other parked threads rescan, since this thread may have
    * just finished work.
    */
   IJavaParallelWorker waitForReadyWorker() {
      IJavaParallelWorker worker = null;
      try {
         synchronized( _workers ) {
            _workers.notifyAll();

            while( (worker = getNextReadyWorker()) == null && !_isShutdown ) {
               _freeThreads++;
               try {
                  // Only one thread polls with a timeout, to catch workers that turned ready
                  // without a notify; an empty list needs no polling because start notifies.
                  if( _busyWait || _workers.isEmpty() ) {
                     _workers.wait();
                  }
                  else {
                     _busyWait = true;
                     // poll the existing workers for ready jobs
                     _workers.wait( WAITING_JOB_POLL_INTERVAL );
                     _busyWait = false;
                  }

                  // Counts this wake toward the handshake started in start; the last one notifies
                  // so that start can return.
                  if( _waitCycles > 0 ) {
                     _waitCycles--;
                     if( _waitCycles == 0 ) {
                        // wake the thread waiting in start()
                        _workers.notifyAll();
                     }
                  }
               }
               finally {
                  // Keeps the parked count correct even if the wait is interrupted.
                  _freeThreads--;
               }
            }
         }
      }
      catch( InterruptedException ie ) {
         Logger.getLogger().warn( ie );
      }
      return worker;
   }

   /**
    * Sets the flag before clearing and notifying, so every woken thread leaves waitForReadyWorker
    * with null and the measuring thread can end before its results are joined.
    */
   public void shutdown() {
      _isShutdown = true;
      if( _bPerformanceMeasurements ) {
         if( _performanceChecker != null ) {
            _performanceChecker.analyzeCollectedResults();
         }
         else {
            Logger.getLogger().info( "No performance checker initialized" );
            Logger.getLogger().info( "Max HEAP memory allocation: " + _memoryInfoProvider.totalMemory() );
         }
      }

      synchronized( _workers ) {
         _workers.clear();
         _workers.notifyAll();
      }
   }

   /**
    * A negative or unparseable property value is logged and the CPU count of the system is used
    * instead.
    */
   private static int getAvailableProcessorCount() {
      // When the property is not set, fall back to the CPU count of the system.
      String cpuProperty = System.getProperty( PROPERTY_OS_ARCH_CPUS );
      if( UString.isNonEmpty( cpuProperty ) ) {
         try {
            int cpus = Integer.parseInt( cpuProperty );
            if( cpus >= 0 ) {
               return cpus;
            }
            Logger.getLogger().warn( PROPERTY_OS_ARCH_CPUS + " cannot be negative (" + cpus + ')' );
         }
         catch( NumberFormatException nfe ) {
            Logger.getLogger().warn( nfe );
         }
      }
      return CPUSystemUtil.numProcessors();
   }

   /**
    * Read once, when the instance is built, from a system property or an environment variable.
    */
   final private boolean _bPerformanceMeasurements =
      "true".equals( USystem.getPropOrEnv( PROPERTY_ENABLE_PERF_MEASUREMENTS ) );

   /**
    * Loads UStatistics once when created, then returns the figures it recorded last.
    */
   private static final class JavaMemoryInfoProvider implements IMemoryInfoProvider {
      public JavaMemoryInfoProvider() {
         UStatistics.load();
      }

      public long totalMemory() {
         return UStatistics.getLastTotalMemory();
      }

      public long freeMemory() {
         return UStatistics.getLastFreeMemory();
      }
   }

   /**
    * Allows to measure threads and memory usage while performing parallel work.
    * Checking results will be printed to log file right before the work was finished.
    */
   private final class PerformanceChecker {

      /**
       * Number of samples with at least one working thread; the divisor for every percentage in
       * the summary.
       */
      private int _ticks = 0;
      /**
       * -1 means no sample was taken; otherwise the largest totalMemory value seen, reported as
       * the peak heap allocation.
       */
      private long _maxMemory = -1;

      private Thread _measureThread = null;

      /**
       * Maps a count of working threads to the number of samples with that count; the TreeMap
       * orders summary lines by thread count.
       */
      private final Map<SimpleIntWrapper, SimpleIntWrapper> _debugStatistics = new TreeMap<SimpleIntWrapper, SimpleIntWrapper>();

      // Analyzes and prints results from the collected statistics
      void analyzeCollectedResults() {
         // Joins the measuring thread, which ends its loop once _isShutdown is set, before reading
         // the statistics.
         if( _measureThread != null && _ticks >= 1 ) {

            try {
               _measureThread.join();
            }
            catch( InterruptedException ie ) {
               Logger.getLogger().warn( ie );
            }

            Iterator<Map.Entry<SimpleIntWrapper, SimpleIntWrapper>> it = _debugStatistics.entrySet().iterator();

            StringBuffer summary = new StringBuffer();

            summary.append( "Threads measurement summary:\n" );
            while( it.hasNext() ) {
               Map.Entry<SimpleIntWrapper, SimpleIntWrapper> entry = it.next();

               SimpleIntWrapper numOfThreads = entry.getKey();
               SimpleIntWrapper numOfTicks = entry.getValue();

               // For example, 30 samples with 2 working threads out of 120 samples gives 25
               // percent.
               double timePercent = (numOfTicks._value * 100.0) / _ticks;

               long roundTimePercent = Math.round( timePercent );

               summary.append( numOfThreads._value ).append( " threads were working for " ).append( roundTimePercent ).append( " percent of time" )
                  .append( "\n" );
            }

            Logger.getLogger().info( summary.toString() );

            if( _maxMemory != -1 ) {
               Logger.getLogger().info( "Max HEAP memory allocation: " + _maxMemory );
            }
         }
         else {
            Logger.getLogger().info( "No threads measurement info collected" );
         }
      }

      // Activates measurement process
      void startAnalyzing() {
         _measureThread = new Thread( _measurementRunnable );
         // A daemon thread, so the measuring loop never keeps the JVM alive on its own.
         _measureThread.setDaemon( true );
         _measureThread.start();
      }

      private final Runnable _measurementRunnable = new Runnable() {
         public void run() {
            try {
               //Fake initial value to pretend we start always from a busy state
               _debugStatistics.put( new SimpleIntWrapper( 1 ), new SimpleIntWrapper( 0 ) );

               while( !_isShutdown ) {
                  try {
                     // Samples every 50 ms until shutdown.
                     Thread.sleep( 50 );
                  }
                  catch( InterruptedException ie ) {
                     Logger.getLogger().warn( ie );
                  }

                  if( _threads == null ) {
                     //Threads not initialized yet
                     continue;
                  }

                  // A thread counts as working when its current worker has the WORKING flag set.
                  int currentlyWorking = 0;
                  for( JavaParallelThread _thread : _threads ) {
                     IJavaParallelWorker currentWorker = _thread.getCurrentWorker();
                     if( currentWorker != null && currentWorker.isWorking() ) {
                        currentlyWorking++;
                     }
                  }

                  //Now check how many threads were working and increment the ticks using a map
                  if( currentlyWorking != 0 ) {
                     _ticks++;

                     SimpleIntWrapper threadsWorking = new SimpleIntWrapper( currentlyWorking );
                     SimpleIntWrapper timeThreadsWorking = _debugStatistics.get( threadsWorking );
                     // Map values are counters changed in place; keys are never changed once
                     // inserted.
                     if( timeThreadsWorking == null ) {
                        timeThreadsWorking = new SimpleIntWrapper( 1 );
                        _debugStatistics.put( threadsWorking, timeThreadsWorking );
                     }
                     else {
                        timeThreadsWorking._value++;
                     }

                     long memoryUsage = _memoryInfoProvider.totalMemory();
                     _maxMemory = Math.max( _maxMemory, memoryUsage );
                  }
               }
            }
            catch( Throwable thr ) {
               // print exception info to logs and avoid breaking the execution if this debug task fails
               Logger.getLogger().error( "Exception while performing parallel threads measuring", thr );
            }
         }
      };

      /**
       * Mutable integer wrapper used as statistics key and counter.
       */
      @SuppressWarnings("unchecked")
      private class SimpleIntWrapper implements Comparable {

         //Value to be used in calculations etc.
         public int _value = 0;

         /**
          * Create wrapper out of specified value.
          * 
          * @param val  Value of the wrapper.
          */
         public SimpleIntWrapper( int val ) {
            _value = val;
         }

         /**
          * Equality and hash both use _value only, in line with compareTo.
          */
         public boolean equals( Object obj ) {
            if( obj instanceof SimpleIntWrapper ) {
               if( _value == ((SimpleIntWrapper)obj)._value ) {
                  return true;
               }
               else {
                  return false;
               }
            }
            else {
               return false;
            }
         }

         public int hashCode() {
            return _value;
         }

         @Override
         public int compareTo( Object o ) {
            if( o instanceof SimpleIntWrapper ) {
               SimpleIntWrapper compareWith = (SimpleIntWrapper)o;

               int anotherVal = compareWith._value;
               return _value < anotherVal ? -1 : (_value == anotherVal ? 0 : 1);
            }
            else {
               // Any other object compares as equal.
               return 0;
            }
         }

         public String toString() {
            return "Wrapped int: " + _value;
         }
      }
   }

   /**
    * If true will activate parallel threaded performance measurements and reporting for performance checks.
    */
   private static final String PROPERTY_ENABLE_PERF_MEASUREMENTS = "multi_thread_performance_measurements";

   /**
    * Checked by a worker picking its next job, so that a memory-consuming job waits while any
    * worker in the workplace is running one.
    */
   boolean isRunningMemConsumingJob() {
      for( IJavaParallelWorker worker : _workers ) {
         if( worker.isRunningMemConsumingJob() ) {
            return true;
         }
      }
      return false;
   }
}
