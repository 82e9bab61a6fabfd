/*
 * Runs a sequence of jobs on a number of threads chosen from preferences. The constructor picks
 * the thread count, and run then starts that many JobStream threads. Each thread pulls jobs
 * through the synchronized getNextJob and hands them to the shared IWorker. run returns after
 * joining every thread. Jobs are handed out in iterator order but may finish in any order.
 */
package com.ellelia.xtest.flowanalysis.common;

import com.ellelia.xtest.common.api.ISystemService;
import com.ellelia.xtest.flowanalysis.common.dev.UTLoggerWrapper;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseService;

import java.util.Iterator;
import java.util.Properties;

public class Parallelizer {
  private int _iCurrentJob = 0;
  private int _iMaxWorkers = 0;
  /**
   * This iterator is shared by all streams and is read only inside getNextJob, so hasNext and next
   * happen as one step per thread.
   */
  private Iterator<Object> _jobs = null;
  private IWorker _iWorker = null;

  private static final String MODE_KEY = "parallel.mode";
  private static final String MAX_WORKERS_KEY = "parallel.max_threads";
  private static final String DOTTEST_MAX_WORKERS_KEY = "com.ellelia.xtest.common.parallelmax_threads";

  public interface IWorker {
	void doJob(Object job, String sWorkerName);
  }

  public Parallelizer(Iterator<Object> jobs, IWorker worker, IParasoftServiceContext context) {
	Properties config = context.getPreferences();
	
    _jobs = jobs;
    _iWorker = worker;

    // A value under this key decides the count outright, and the mode, processor-count and license
    // rules below are all skipped.
    String sDottestMaxWorkers = config.getProperty(DOTTEST_MAX_WORKERS_KEY);
    
    if (sDottestMaxWorkers != null) {
      try {
        _iMaxWorkers = Integer.parseInt(sDottestMaxWorkers);
      } catch (NumberFormatException exc) {
        Logger.INSTANCE.error(exc);
        _iMaxWorkers = 1; // When in doubt run single threaded
      }
    }else{
        
    	String sMode = config.getProperty(MODE_KEY);
    
	    // In Manual mode, an absent or unparsable count leaves 0, which the processor fallback
	    // below replaces. Any mode other than Manual or Disabled also reaches that fallback.
	    if ("Manual".equalsIgnoreCase(sMode)) {
	      String sMaxWorkers = config.getProperty(MAX_WORKERS_KEY);
	      
	      if (sMaxWorkers != null) {
	        try {
	          _iMaxWorkers = Integer.parseInt(sMaxWorkers);
	        } catch (NumberFormatException exc) {
	          Logger.INSTANCE.error(exc);
	        }
	      }
	    } else if ("Disabled".equalsIgnoreCase(sMode)) {
	      _iMaxWorkers = 1;
	    }
	
	    if (_iMaxWorkers <= 0) {
	      _iMaxWorkers = URuntime.availableProcessors();
	    }
	
	    if (_iMaxWorkers <= 0) {
	      _iMaxWorkers = 1; // When in doubt run single threaded
	    }
	    
	    ISystemService systemService = ServiceUtil.getService(ISystemService.class, context);
	    // The license limit is applied only when not controlled by an IDE
	    if (systemService == null || !systemService.isIdeControlled()) {
    		ILicenseService license = ServiceUtil.getLicenseService(context);
    		if (license != null) {
    			int licenseLimit = license.getLimit("Max-Parallel-Jobs-Value");
    			// A negative limit leaves the count alone; otherwise the limit caps it, so 8
    			// processors with a limit of 2 give 2 workers.
    			if (licenseLimit >=0) {
    	            if (_iMaxWorkers > licenseLimit) {
    	                Logger.INSTANCE.info("Applying workers license limit to: " + licenseLimit);
    	                _iMaxWorkers = licenseLimit;
    	            }
    			}
    		} else {
	            // Without a license service the count is capped at 4, so 8 processors become 4
	            // while 2 stay 2.
	            UTLoggerWrapper.warn(Logger.INSTANCE, "Cannot acquire license service while applying max workers license limit, setting that limit to: 4");
	            if (_iMaxWorkers > 4) {
	            	_iMaxWorkers = 4;
	            }

    		}
	    }

    }

    UTLoggerWrapper.debug(Logger.INSTANCE, "Parallelizer: using " + _iMaxWorkers + " parallel jobs");
  }

  public void run() {
    JobStream[] aJobStreams = new JobStream[_iMaxWorkers];

    for (int i = 0; i < aJobStreams.length; i++) {
      aJobStreams[i] = new JobStream("[Stream " + (i + 1) + '/' + aJobStreams.length + ']');
      aJobStreams[i].start();
    }

    // Joins start only after every thread is running, so the streams work concurrently. An
    // interrupted join is logged and the remaining threads are still joined.
    for (int i = 0; i < aJobStreams.length; i++) {
      try {
        aJobStreams[i].join();
      } catch (InterruptedException exc) {
        Logger.INSTANCE.error(exc);
      }
    }
  }

  public int getMaxWorkers() {
    return _iMaxWorkers;
  }

  /**
   * Synchronized on this Parallelizer so no two streams receive the same job. It returns null once
   * the iterator is exhausted, which ends each stream's loop.
   */
  private synchronized JobInfo getNextJob() {
    if (_jobs.hasNext()) {
      _iCurrentJob++;

      JobInfo jobInfo = new JobInfo();
      jobInfo._job = _jobs.next();
      jobInfo._sJobId = "[Job " + _iCurrentJob + ']';

      return jobInfo;
    } else {
      return null;
    }
  }

  private class JobStream extends Thread {
    private String _sName = null;

    JobStream(String sName) {
      _sName = sName;
    }

    @Override
    public void run() {
      try {
        for (JobInfo job = getNextJob(); job != null; job = getNextJob()) {
          // The worker name joins the stream and job ids, for example "[Stream 2/4][Job 7]".
          _iWorker.doJob(job.getJob(), _sName + job.getJobId());
        }
      } catch (Throwable thr) {
        Logger.INSTANCE.error(thr);
      }
    }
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

}
