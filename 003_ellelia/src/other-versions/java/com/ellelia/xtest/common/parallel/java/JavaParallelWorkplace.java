package com.ellelia.xtest.common.parallel.java;

import com.ellelia.xtest.common.UStatistics;
import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.common.api.parallel.IParallelWorker;
import com.ellelia.xtest.common.parallel.IParallelJob;
import com.ellelia.xtest.common.parallel.UParallel;
import com.ellelia.xtest.common.progress.depr.IParasoftProgressMonitor;
import com.ellelia.xtest.common.text.UString;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Parallel Workplace is responsible for processing Parallel Jobs alongside
 * the caller thread.
 * <p>Parallel Workplace is effectively a pool of auto-started threads waiting
 * for jobs to execute. It is able to ensure that no more runnables are being
 * executed then physical CPU cores, can limit maximum number of threads used
 * at the same time, allow limiting current parallelization to the minimum of
 * processor cores and parallelization factor for the particular operation.
 */
public final class JavaParallelWorkplace {

  /**
   * Property containing number of available processors (if they cannot be
   * detected by the system and additional advanced CPUs handling is needed).
   */
  public static final String PROPERTY_OS_ARCH_CPUS                = "os.arch.cpus";  //$NON-NLS-1$

  //if memory left on the heap (in percent of max available allocated by JVM) equals or exceeds this limit
  //maximum amount of threads per worker will be unconditionally allowed until limit is reached again
  //VALID RANGE <0; 1>
  @Deprecated
  public static final String PROPERTY_FREE_MEMORY_PERCENT_LIMIT   = "multi.thread.free.memory.percent.limit"; //$NON-NLS-1$

  //A number of threads to spawn per each one physical processor
  @Deprecated
  public static final String PROPERTY_THREADS_PER_PROCESSOR = "THREADS_PER_PROCESSOR"; //$NON-NLS-1$

  //a quarter of the memory left free is still OK
  private static final double DEFAULT_FREE_MEMORY_PERCENT_LIMIT = 0.25;

  //if no threads are ready within this amount of time since hadn't been working...
  //reevaluate number of threads  
  static final int WAITING_JOB_POLL_INTERVAL = 1000;

  //property or environment variable enabling the performance measurements
  private static final String PROPERTY_ENABLE_PERF_MEASUREMENTS = "multi_thread_performance_measurements"; //$NON-NLS-1$

  //class singleton instance
  private static JavaParallelWorkplace INSTANCE;
  
  private boolean _uiFriendly = false;
  private boolean _isShutdown = false;
  private boolean _busyWait = false;
  private int _freeThreads = 0;
  private int _waitCycles = 0;
  private int _nextWorker = 0;

  private double _freeMemoryLimit = DEFAULT_FREE_MEMORY_PERCENT_LIMIT;

  //maximum number of worker threads started within the current workplace
  private int _maxThreads = 0;
  //maximum number of worker threads created for each worker (by default it
  //equals this.availableProcessorCount())
  private int _maxThreadsPerWorker = 0;
  private int _availableProcessorCount = 0;
  private final List<IJavaParallelWorker> _workers = new ArrayList<IJavaParallelWorker>();
  private JavaParallelThread[] _threads = null;
  private IMemoryInfoProvider _memoryInfoProvider = null;
  private PerformanceChecker _performanceChecker = null;

  /**
   * Gets the singleton instance of the parallel workplace.
   *
   * @return Singleton Parallel Workplace instance.
   */
  public static synchronized JavaParallelWorkplace getInstance() {
    if(INSTANCE == null) {
      //create instance on demand
      INSTANCE = new JavaParallelWorkplace();
    }
    return INSTANCE;
  }

  /**
   * Instead of creating instance of this class, call static method
   */
  private JavaParallelWorkplace() {
    _memoryInfoProvider = new JavaMemoryInfoProvider();
    // Both limits start at the processor count, so by default one worker may use every pool
    // thread.
    setMaxThreads(this.getAvailableProcessorCount());
    setParallelizationLimit(this.getAvailableProcessorCount());
  }

  /**
   * Must be called while holding the _workers lock, because it waits on that monitor.
   */
  private void startThreads() {
    // start threads only when first worker starts work 
    if(_threads == null) {
      //threads are created once, and remain idle waiting for a new worker to
      //start
      _threads = new JavaParallelThread[_maxThreads];
      for(int i = 0; i < _maxThreads; i++) {
        _threads[i] = new JavaParallelThread(this);
        _threads[i].start();
      }

      //wait until enough threads are idle to serve a single worker
      try {
        // Blocks the first start until enough pool threads have parked in waitForReadyWorker; the
        // count waited for never exceeds the number of pool threads.
        while(_freeThreads < Math.min(_maxThreadsPerWorker, _threads.length)) {
          _workers.wait();
        }
      } catch(InterruptedException ie) {
        //not interested
        Logger.getLogger().warn(ie);
      }

      // Enable performance checker for automatic measurements if enabled via preference
      if(_bPerformanceMeasurements) {
        _performanceChecker = new PerformanceChecker();
        _performanceChecker.startAnalyzing();
        //notify the parallel framework when the JVM shuts down
        USystem.addShutdownHook(new Runnable() {
          @Override
          public void run() {
            try {
              UParallel.notifyShutDown();
            } catch(Throwable t) {} // Don't risk in shutdown implementation
          }
        });

      }

    }
  }

  /**
   * Define limit for number of parallel threads spawn per Parallel Worker (job).
   * Any value lower or equal to 0 will be interpreted as desire to use
   * maximum number of parallel tasks available - equal to number of processors
   * available
   * <p>New value may be applied immediately even when workers are working,
   * although it is recommended that value is set before starting any.
   *
   * @param parallelLimit How many parallel threads are allowed to be spawn
   * at once per each worker.
   */
  public void setParallelizationLimit(int parallelLimit) {
    // get the number of processors outside of the lock
    final int numProcessors = getAvailableProcessorCount();

    synchronized(_workers) {
      _availableProcessorCount = numProcessors;

      // A limit of 0 or below means one thread per processor, for example 8 processors give 8
      // threads per job.
      if(parallelLimit <= 0) {
        parallelLimit = numProcessors;
      }
      if(_maxThreadsPerWorker != parallelLimit) {
        _maxThreadsPerWorker = parallelLimit;
        Logger.getLogger().debug("Limiting to " + _maxThreadsPerWorker + " threads per job (out of " +
                                 numProcessors + " processors)"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
      }
    }
  }

  /**
   * Define maximum number of threads started for processing jobs in this
   * parallel workplace. Any value lower or equal to 0 will be interpreted
   * as desire to use default (or <b>maximum</b>) number of parallel tasks
   * available - equal to number of processors detected.
   * <p>New value may be applied immediately even when workers are working,
   * although it is recommended that value is set before starting any.
   *
   * @param maxThreads How many threads can be spawn in the workplace at
   * most.
   */
  public void setMaxThreads(int maxThreads) {
    // Takes effect only before the first worker starts, since the pool array is sized from this
    // value once.
    if(maxThreads <= 0) {
      maxThreads = getAvailableProcessorCount();
    }
    _maxThreads = maxThreads;
  }

  /**
   * Defines minimum limit of free memory (as percentage of total runner memory)
   * required after which this instance will limit the number of threads per
   * each worker to the single one.
   * <p>When program runs out of free memory, threads spawned computing heavy
   * jobs may work multiple times slower, collect less meaningful results or
   * even crash the JVM itself.
   *
   * @param iPercentLimit Percentage in range 0-100, 0 disables this check.
   */
  public void setFreeMemoryLimit(int iPercentLimit) {
    // The percentage is stored as a fraction, for example 25 becomes 0.25; 0 turns the memory
    // check off.
    if(iPercentLimit >= 0 && iPercentLimit <= 100) {
      double freeMemoryLimit = iPercentLimit / 100.0;
      if(Double.compare(freeMemoryLimit, _freeMemoryLimit) != 0) {
        _freeMemoryLimit = (iPercentLimit / 100.0);
        Logger.getLogger().debug("Free memory limit for parallel workplace: " + _freeMemoryLimit); //$NON-NLS-1$
      }
    } else {
      Logger.getLogger().warn("Out of range value passed as free memory limit: " + iPercentLimit); //$NON-NLS-1$
    }
  }

  /**
   * Sets the information provider used to request for the memory information
   * about runner.
   *
   * @param provider New provider, cannot be null.
   */
  public void setMemoryInfoProvider(IMemoryInfoProvider provider) {
    _memoryInfoProvider = provider;
  }

  //package private implementation for threads
  boolean isShutdown() {
    return _isShutdown;
  }

  //package private implementation for worker jobs
  int getParallelizationLimit() {
    return _maxThreadsPerWorker;
  }

  /**
   * If set to true, worker threads get a lower priority on multi-processor
   * machines so that the user interface stays responsive.
   *
   * @param friendly If <code>true</code> then use friendly approach
   */
  public void setUserInterfaceFriendly(boolean friendly) {
    _uiFriendly = friendly;
  }

  /**
   * Start processing array of parallel jobs. This interface guaranties that
   * (if additional threads has been started) no more than
   * <b>parallelization factor</b> jobs will be executed simultaneously.
   *
   * @param aRunnables Array of Parallel jobs to be processed.
   * @return Worker processing submitted array of jobs.
   */
  public IParallelWorker start(Runnable[] aRunnables) {
    RunnablesParallelWorker worker = new RunnablesParallelWorker(aRunnables, this);
    return start(worker);
  }

  /**
   * Start processing array of parallel jobs within the given progress monitor.
   *
   * @param jobs Array of Parallel jobs to be processed.
   * @param progress Progress monitor indicating progress of jobs execution.
   * @return Worker processing submitted jobs.
   */
  public IParallelWorker start(IParallelJob[] jobs, IParasoftProgressMonitor progress) {
    JavaParallelWorker worker = new JavaParallelWorker(jobs, progress, this);
    return start(worker);
  }

  //invoked by actual implementations
  private IParallelWorker start(IJavaParallelWorker worker) {
    synchronized(_workers) {
      //lazy-init on demand
      this.startThreads();

      _workers.add(worker);

      //from this point worker *can* start working (but not necessarily has started yet)
      worker.start();

      // With no idle thread and every pool thread taken by a worker, one extra thread is added and
      // bound to this worker, so the pool can grow past _maxThreads.
      if(_freeThreads <= 0) {
        //all threads busy, check if more threads available?
        int busyThreads = 0;
        for(IJavaParallelWorker nextWorker : _workers) {
          busyThreads += nextWorker.getCurrentThreadCount();
        }

        if(busyThreads >= _threads.length) {
          //all threads are used by active workers
          //append additional thread for this worker
          JavaParallelThread[] temp = new JavaParallelThread[_threads.length + 1];
          System.arraycopy(_threads, 0, temp, 0, _threads.length);
          JavaParallelThread thread = new JavaParallelThread(this, worker);
          temp[_threads.length] = thread;
          _threads = temp;
          thread.start();
        }
      } else {
        //some threads are idle -> wake them up to pick up this worker
        _workers.notifyAll();

        try {
          //wait until every idle thread has woken up once before returning
          _waitCycles = _freeThreads;
          while(_waitCycles > 0) {
            _workers.wait();
          }
        } catch(InterruptedException ie) {
          Logger.getLogger().error(ie);
        }
      }
    }

    return worker;
  }

  //invoked by threads
  int getThreadPriorityBase() {
    // The priority is lowered by one only when the UI-friendly flag is set and more than one
    // processor is available.
    return (_uiFriendly && _availableProcessorCount > 1 ? (Thread.NORM_PRIORITY - 1) : Thread.NORM_PRIORITY);
  }

  //invoked by slave threads
  private int getMaxThreadsPerWorker() {
    // When free memory falls below the limit, every worker is held to one thread. For example 100
    // MB free out of 500 MB is 0.2, which is below 0.25.
    if(_freeMemoryLimit > 0) {
      long total = _memoryInfoProvider.totalMemory();
      long free  = _memoryInfoProvider.freeMemory();
      double freeRatio = (double)free / (double)total;
      if(freeRatio < _freeMemoryLimit) {
        //Limiting number of threads per worker for all workers!
        //dismiss all parallel computation while memory is low
        return 1;
      }
    }

    //default setting...
    return _maxThreadsPerWorker;
  }
  
  /**
   * Must run under the _workers lock. It drops finished workers, then scans round robin from
   * _nextWorker for a ready worker that is below its thread limit.
   */
  private IJavaParallelWorker getNextReadyWorker() {
    //always works only with round robin algorithm  (no priorities)
    Iterator<IJavaParallelWorker> iterator = _workers.iterator();
    while(iterator.hasNext()) {
      IJavaParallelWorker worker = iterator.next();
      if(worker.isFinished()) {
        //remove finished workers on demand
        iterator.remove();
      } else {
        worker.refreshState();
      }
    }

    //get next ready worker
    if(_workers.isEmpty()) {
      return null;
    } else {
      int numWorkers = _workers.size();
      int stop = _nextWorker;
      // A start index of 0 or past the end means a full pass from 0; otherwise the scan wraps
      // around and stops when it gets back to its starting index.
      if((stop >= numWorkers) || (stop == 0)) {
        _nextWorker = 0;
        stop = numWorkers;
      }
      do {
        //if out of bounds, reset to 0
        if(_nextWorker >= numWorkers) {
          //wrap-around
          _nextWorker = 0;
        }

        IJavaParallelWorker worker = _workers.get(_nextWorker);
        _nextWorker++;
        if(worker.isReadyToWork()) {
          if(worker.getCurrentThreadCount() < this.getMaxThreadsPerWorker()) {
            return worker;
          }
        } else {
          //process next
        }
      } while(stop != _nextWorker);
    }
    return null;
  }

  //invoked by threads
  IJavaParallelWorker waitForReadyWorker() {
    IJavaParallelWorker worker = null;
    try {
      synchronized(_workers) {
        //wake up all threads currently waiting for this resource
        _workers.notifyAll();

        //if there is more workers waiting than threads working
        //and not as many as _maxThreadsPerWorker threads are working on this one
        while((worker = getNextReadyWorker()) == null && !_isShutdown) {
          //let's sleep for the next turn
          _freeThreads++;
          try {
            //sleep just a reasonable amount of time
            if(!_busyWait && !_workers.isEmpty()) {
              //only one thread polls with a timeout at a time
              _busyWait = true;
              _workers.wait(WAITING_JOB_POLL_INTERVAL);
              _busyWait = false;
            } else {
              _workers.wait();
            }

            if(_waitCycles > 0) {
              _waitCycles--;
              if(_waitCycles == 0) {
                //notify that this was the last thread - let workplace know
                //someone else can continue
                _workers.notifyAll();
              }
            }
          } finally {
            // _freeThreads counts only threads parked inside this loop, so it is decremented on
            // every exit, including an interrupt.
            _freeThreads--;
          }
        }
      }
    } catch(InterruptedException ie) {
      //not interested
      Logger.getLogger().warn(ie);
      worker = null;
    }

    return worker;
  }

  /**
   * Must be invoked when all threads are to be shut down and the instance
   * will no longer be used for parallel processing, but should be finalized.
   * <p>Should be also invoked at the program exit (or when the normal parallel
   * processing finishes) if the workplace is running in a separate thread.
   */
  public void shutdown() {
    // The flag is set before taking the lock; waiting threads see it once notifyAll below wakes
    // them.
    _isShutdown = true;

    //print info if enabled...
    if(_bPerformanceMeasurements) {
      if(_performanceChecker != null) {
        _performanceChecker.analyzeCollectedResults();
      } else {
        Logger.getLogger().info("No performance checker initialized"); //$NON-NLS-1$

        //only when for performance measurements
        Logger.getLogger().info("Max HEAP memory allocation: " + _memoryInfoProvider.totalMemory()); //$NON-NLS-1$
      }
    }

    synchronized(_workers) {
      // Clearing the list and then notifying makes every parked thread find no worker and return
      // null.
      _workers.clear();

      //wake up all sleeping threads to shut down gracefully
      _workers.notifyAll();
    }
  }

  /**
   * The os.arch.cpus property takes precedence over detection. A value of 0 is accepted; a
   * negative or unparsable value is logged and detection is used instead.
   */
  private static int getAvailableProcessorCount() {
    String cpuProperty = System.getProperty(PROPERTY_OS_ARCH_CPUS);
    if(UString.isNonEmpty(cpuProperty)) {
      try {
        int cpus = Integer.parseInt(cpuProperty);
        if(cpus >= 0) {
          return cpus;
        } else {
          Logger.getLogger().warn(PROPERTY_OS_ARCH_CPUS + " cannot be negative (" + cpus + ')'); //$NON-NLS-1$
        }
      } catch(NumberFormatException nfe) {
        Logger.getLogger().warn(nfe);
      }
    }
    return CPUSystemUtil.numProcessors();
  }

  /**
   * Returns information whether one of workers is executing a job that
   * consumes memory heavily.
   *
   * @return <code>true</code> if such job is being executed at the moment,
   * <code>false</code> otherwise.
   */
  boolean isRunningMemConsumingJob() {
    // Walks _workers without taking the lock, so a caller must hold the _workers lock or accept
    // concurrent changes to the list.
    for(IJavaParallelWorker worker : _workers) {
      if(worker.isRunningMemConsumingJob()) {
        return true;
      }
    }
    return false;
  }


  /**
   * Interface which allows to get memory info data about current process.
   */
  public interface IMemoryInfoProvider {
    /**
     * Returns the total amount of memory (in bytes) available to the process
     * which hosts Parallel Workplace.
     *
     * @return Total amount of memory available to the process.
     */
    long totalMemory();

    /**
     * Returns available free memory (in bytes) available to the process
     * which hosts Parallel Workplace.
     *
     * @return Free amount of memory available to the process.
     */
    long freeMemory();
  }

  /**
   * Implementation of <code>IMemoryInfoProvider</code> interface which uses
   * the last memory values recorded by <code>USystem</code>.
   */
  private static final class JavaMemoryInfoProvider implements IMemoryInfoProvider {
    public JavaMemoryInfoProvider() {
      //trigger statistics gathering
      UStatistics.load();
    }

    @Override
    public long totalMemory() {
      return USystem.getLastRecordedTotalMemory();
    }

    @Override
    public long freeMemory() {
      return USystem.getLastRecordedFreeMemory();
    }
  }

  /**
   * Implementation of simple performance checker which will analyze how many
   * threads are working at the same time and the maximum memory allocation.
   * <p>Implementation of this class is working only if the measurements are
   * explicitly enabled via system property or environment variable.
   */
  private final class PerformanceChecker {
    private int _ticks = 0;
    private long _maxMemory = -1;

    //attached thread for processing
    private Thread _measureThread = null;

    //list of pairs: <number of threads working; number of ticks for this case>
    private final Map<SimpleIntWrapper, SimpleIntWrapper> _debugStatistics =
        new TreeMap<SimpleIntWrapper, SimpleIntWrapper>();

    void analyzeCollectedResults() {
      // With no measuring thread or no sample taken there is nothing to report.
      if((_measureThread == null) || (_ticks < 1)) {
        Logger.getLogger().info("No threads measurement info collected"); //$NON-NLS-1$
        return;
      }

      try {
        // The measuring thread exits once _isShutdown is set, so this join waits at most about one
        // sampling interval.
        _measureThread.join();
      } catch(InterruptedException ie) {
        //not interested
        Logger.getLogger().warn(ie);
      }

      Iterator<Map.Entry<SimpleIntWrapper, SimpleIntWrapper>> it =
          _debugStatistics.entrySet().iterator();
      StringBuffer summary = new StringBuffer();
      summary.append("Threads measurement summary:\n"); //$NON-NLS-1$
      while(it.hasNext()) {
        Map.Entry<SimpleIntWrapper, SimpleIntWrapper> entry = it.next();
        SimpleIntWrapper numOfThreads = entry.getKey();
        SimpleIntWrapper numOfTicks = entry.getValue();
        // The share of time is the ticks for one thread count over all ticks, for example 30 of
        // 120 ticks gives 25 percent.
        double timePercent = numOfTicks._value * 100.0 / _ticks;
        long roundTimePercent = Math.round(timePercent);
        summary.append(numOfThreads._value).append(" threads were working for ").append(roundTimePercent). //$NON-NLS-1$
            append(" percent of time\n"); //$NON-NLS-1$
      }

      Logger.getLogger().info(summary.toString());
      if(_maxMemory != -1) {
        Logger.getLogger().info("Max HEAP memory allocation: " + _maxMemory); //$NON-NLS-1$
      }
    }

    void startAnalyzing() {
      //create thread and start it
      _measureThread = new Thread(_measurementRunnable);
      _measureThread.setDaemon(true);
      _measureThread.start();
    }
    
    /**
     * Runnable which is supposed to be started in a separate thread to measure
     * how many threads are working at the same time and store this with
     * the maximum memory allocation.
     */
    private final Runnable _measurementRunnable = new Runnable() {
      @Override
      public void run() {
        try {
          // Seeds an entry for one thread with zero ticks so the summary always lists that row.
          _debugStatistics.put(new SimpleIntWrapper(1), new SimpleIntWrapper(0));
  
          final long MEASURE_POOL_INTERVAL_MILLIS = 50;
          while(!_isShutdown) {
            //perform measuring after some interval (give a chance to the parallel threads)
            try {
              Thread.sleep(MEASURE_POOL_INTERVAL_MILLIS);
            } catch(InterruptedException ie) {
              //not interested
              Logger.getLogger().warn(ie);
            }
  
            if(_threads == null) {
              continue;
            }
  
            //check how much threads are working
            int currentlyWorking = 0;
            for(final JavaParallelThread _thread : _threads) {
              IJavaParallelWorker currentWorker = _thread.getCurrentWorker();
              if((currentWorker != null) && currentWorker.isWorking()) {
                currentlyWorking++;
              }
            }
  
            //do actual work only if some thread in the pool is really working now...
            if(currentlyWorking != 0) {
              _ticks++;
              SimpleIntWrapper threadsWorking = new SimpleIntWrapper(currentlyWorking);
              SimpleIntWrapper timeThreadsWorking = _debugStatistics.get(threadsWorking);
              if(timeThreadsWorking == null) {
                timeThreadsWorking = new SimpleIntWrapper(1);
                _debugStatistics.put(threadsWorking, timeThreadsWorking);
              } else {
                timeThreadsWorking._value++;
              }
  
              // Records the peak of the provider's total-memory figure, not of memory in use.
              long memoryUsage = _memoryInfoProvider.totalMemory();
              _maxMemory = Math.max(_maxMemory, memoryUsage);
            }
          }
        } catch (Throwable thr){
          Logger.getLogger().error("Exception while performing parallel threads measuring", thr); //$NON-NLS-1$
        }

      }
    };

    /**
     * Mutable key class; the count stored as a value is incremented in place, but a key must never
     * be changed after it is inserted.
     */
    private class SimpleIntWrapper implements Comparable {
      public int _value = 0;

      public SimpleIntWrapper(int val) {
        _value = val;
      }

      @Override
      public boolean equals(Object obj) {
        if(obj instanceof SimpleIntWrapper) {
          if(_value == ((SimpleIntWrapper)obj)._value) {
            return true;
          } else {
            return false;
          }
        } else {
          return false;
        }
      }

      @Override
      public int hashCode() {
        return _value;
      }

      @Override
      public int compareTo(Object o) { // implements Comparable
        if(o instanceof SimpleIntWrapper) {
          SimpleIntWrapper compareWith = (SimpleIntWrapper) o;
          int anotherVal = compareWith._value;

          return (_value < anotherVal ? -1 : (_value == anotherVal ? 0 : 1));
        } else {
          // Objects of any other type compare as equal.
          return 0;
        }
      }

      @Override
      public String toString() {
        return new StringBuilder("Wrapped int: ").append(_value).toString(); //$NON-NLS-1$
      }
    }
  }

  //will read actual value from system property or environment variable
  private final boolean _bPerformanceMeasurements = "true".equals(USystem.getPropOrEnv(PROPERTY_ENABLE_PERF_MEASUREMENTS)); //$NON-NLS-1$
}
