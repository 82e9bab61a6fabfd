package com.ellelia.xtest.cpp.util.process;

import com.ellelia.xtest.cpp.util.Logger;
import com.ellelia.xtest.cpp.util.license.ULicense;
import com.ellelia.xtest.cpp.util.string.UString;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.license.ILicenseService;

import java.util.Iterator;
import java.util.Properties;

/**
 * Runs jobs from a shared iterator on a fixed number of threads; each thread pulls the next job
 * until the iterator is exhausted.
 */
public class Parallelizer {

  public interface IWorker {
    public void doJob( Object job, String sJobName );
  }

  private int _iCurrentJob = 0;

  private int _iMaxWorkers = 0;

  private Iterator<Object> _jobs = null;

  private IWorker _iWorker = null;

  public Parallelizer( Iterator<Object> jobs, IWorker worker, IParasoftServiceContext context ) {

    Properties config = context.getPreferences();
    _jobs = jobs;
    _iWorker = worker;

    // Get number of worker threads from configuration
    /*
     * mode: CPU dependent, Disabled, Manual max_threads: n
     */
    String sMode = config.getProperty(MODE_KEY);

    // "Manual" uses parallel.max_threads; a missing, unparsable or non-positive value falls
    // through to the per-processor default below.
    if( "Manual".equalsIgnoreCase(sMode) ) {
      String sMaxWorkers = config.getProperty(MAX_WORKERS_KEY);
      if( sMaxWorkers != null ) {
        try {
          _iMaxWorkers = Integer.parseInt(sMaxWorkers);
        }
        catch( NumberFormatException exc ) {
          Logger.getLogger().error(exc);
        }
      }
    }
    else if( "Disabled".equalsIgnoreCase(sMode) ) {
      // Any other mode, including a missing one, leaves the count at 0 so the processor count is
      // used.
      _iMaxWorkers = 1;
    }

    if( _iMaxWorkers <= 0 ) {
      // no valid manual setting - use one worker per available processor
      _iMaxWorkers = Runtime.getRuntime().availableProcessors();
    }

    if( _iMaxWorkers <= 0 ) {
      // fall back to a single worker
      _iMaxWorkers = 1;
    }

    ILicenseService license = ULicense.getLicenseService(context);
    if( license != null ) {
      // A limit of 0 forces zero workers, so run() starts no threads and no job is executed.
      int licenseLimit = license.getLimit("Max-Parallel-Jobs-Value");
      if( licenseLimit >= 0 ) {
        // a negative limit means no limit
        if( _iMaxWorkers > licenseLimit ) {
          Logger.getLogger().info("Applying workers license limit to: " + licenseLimit);
          _iMaxWorkers = licenseLimit;
        }
      }
    }
    else {
      // limit number of workers when we could not read license
      Logger.getLogger().warn(
                              "Cannot acquire license service while applying max workers license limit, setting that limit to: 4");
      // Without a license service the count is set to 4 outright, which can also raise it above
      // the earlier configured value.
      _iMaxWorkers = 4;
    }

    // The system property takes precedence over the environment variable of the same name.
    String legacyParallelJobsValue = System.getProperty("CPPTEST_PARALLEL_JOBS"); // $NON-NLS-1$
    if( UString.isEmptyString(legacyParallelJobsValue) ) {
      // backward compatibility - if legacy parallel jobs & new preference parallel
      // enabled - get value from env
      legacyParallelJobsValue = System.getenv("CPPTEST_PARALLEL_JOBS"); // $NON-NLS-1$
    }

    if( !UString.isEmptyStringTrimmed(legacyParallelJobsValue) ) {
      // apply old property from env if that was set
      Logger.getLogger().info("Legacy parallel jobs limit is set with CPPTEST_PARALLEL_JOBS=" + legacyParallelJobsValue);
      int legacyMaxJobs = -1;
      try {
        // Numeric values only lower the count; zero or negative values are ignored.
        legacyMaxJobs = Integer.valueOf(legacyParallelJobsValue);
      }
      catch( NumberFormatException ignored ) {
        // "true" or "ON" keeps -1 (no legacy cap); any other non-numeric text caps the count at
        // one job.
        if( !"true".equalsIgnoreCase(legacyParallelJobsValue) && //$NON-NLS-1$
            !"ON".equalsIgnoreCase(legacyParallelJobsValue) ) { //$NON-NLS-1$
          // Not explicitly enabled -- assume disabled, i.e. a single job.
          legacyMaxJobs = 1;
        }
      }

      if( legacyMaxJobs > 0 ) {
        if( _iMaxWorkers > legacyMaxJobs ) {
          Logger.getLogger().info("Applying workers legacy limit to: " + legacyMaxJobs);
          _iMaxWorkers = Math.min(_iMaxWorkers, legacyMaxJobs);
        }
      }
    }

    Logger.getLogger().debug("Parallelizer: using " + _iMaxWorkers + " parallel jobs"); // $NON-NLS-1$ // $NON-NLS-2$
  }

  public void run() {
    // One thread per worker; with zero workers the joins below return immediately.
    JobStream[] aJobStreams = new JobStream[_iMaxWorkers];

    for( int i = 0; i < aJobStreams.length; ++i ) {
      aJobStreams[i] = new JobStream('[' + "Stream " + (i + 1) + '/' + aJobStreams.length + ']'); //$NON-NLS-1$
      aJobStreams[i].start();
    }

    for( int i = 0; i < aJobStreams.length; ++i ) {
      try {
        aJobStreams[i].join();
      }
      catch( Exception exc ) {
        Logger.getLogger().error(exc);
      }
    }
  }

  /**
   * Synchronized because every stream thread pulls from the same iterator and shares the job
   * counter.
   */
  private synchronized JobInfo getNextJob() {
    JobInfo jobInfo = null;

    if( _jobs.hasNext() ) {
      _iCurrentJob++;
      jobInfo = new JobInfo();
      jobInfo._job = _jobs.next();
      // Job numbers start at 1 and follow the order jobs were handed out, e.g. "[Job 3]".
      jobInfo._sJobId = '[' + "Job " + _iCurrentJob + ']'; //$NON-NLS-1$
    }

    return jobInfo;
  }

  private static class JobInfo {
    String _sJobId = null;

    Object _job = null;

    String getJobId() {
      return _sJobId;
    }

    Object getJob() {
      return _job;
    }
  }

  private class JobStream extends Thread {
    private String _sName = null;

    JobStream( String sName ) {
      _sName = sName;
    }

    public void run() {
      try {
        for( JobInfo job = getNextJob(); job != null; job = getNextJob() ) {

          _iWorker.doJob(job.getJob(), _sName + job.getJobId());
        }
      }
      catch( Throwable thr ) {
        Logger.getLogger().error(thr);
      }
    }
  }

  public final static String MAX_WORKERS_KEY = "parallel.max_threads"; //$NON-NLS-1$

  public final static String MODE_KEY = "parallel.mode"; //$NON-NLS-1$

  /**
   * Legacy jobs limit from system property or environment variable. Use {@link #MAX_WORKERS_KEY} and {@link #MODE_KEY}
   * preferences instead.
   */
  private static final String _CPPTEST_PARALLEL_JOBS = "CPPTEST_PARALLEL_JOBS";
}
