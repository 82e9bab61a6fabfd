/*
 * Polls the working directory for a command file and, when one appears, asks every registered
 * profiler statistics service to dump the profiler log, then deletes the file. The constructor
 * starts one daemon thread that runs the check every INTERVAL ms, unless the disable property is
 * set, in which case the executor and task stay null. shutdown first writes the profiler and
 * memory logs through log() and then stops the executor, waiting up to one interval for a running
 * check to end. dumpProfilerStatistics writes at info level, while log() writes at debug level and
 * also feeds the diagnostic collector.
 */
package com.ellelia.xtest.common.profiler;

import com.ellelia.xtest.common.UStatistics;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.diagnostics.IProfilerStatisticsService;
import com.ellelia.xtest.services.api.diagnostics.ServiceDiagnosticCollector;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class ProfilerStatisticsService implements IProfilerStatisticsService
{
  private final ScheduledExecutorService _executor;
  private final Future<?>                _task;                 

  public ProfilerStatisticsService()
  {
    // With the property true, both fields stay null, so isStatisticsThreadWorking reports false
    // and shutdown skips every executor call.
    if( Profiler.isProfilingDisabled() ) {
      Logger.getLogger().info( "ProfilerDumper disabled by system property." );
      _executor = null;
      _task = null;
    } else {
      _executor = Executors.newSingleThreadScheduledExecutor( new ThreadFactory(){
        public Thread newThread( Runnable r )
        {
          Thread worker = new Thread( r, "ProfilerStatisticsServiceExecutor" );
          // A daemon thread cannot keep the JVM alive by itself.
          worker.setDaemon( true );
          return worker;
        }} );
      // The first check runs 2500 ms after construction and then every 2500 ms; the relative file
      // name is resolved against the current working directory.
      _task = _executor.scheduleAtFixedRate( new ProfilerDumperTask(), 
                                             INTERVAL, 
                                             INTERVAL, 
                                             TimeUnit.MILLISECONDS );
      Logger.getLogger().info( new StringBuilder( "Started ProfilerDumper listening thread on command file: " ).
        append( COMMAND_FILE.getAbsolutePath() ).toString() );
    }
  }

  @Override
  public void dumpProfilerStatistics()
  {
    // The log holds one table per named profiler plus the default one; a profiler whose table
    // printer returns false adds an empty string.
    final String sProfilerLog = Profiler.getProfilerLog();
    Profiler.getProfilerLogger().info( sProfilerLog );
  }

  @Override
  public void shutdown()
  {
    // The logs are written even when no polling thread was ever started.
    log();
    if( isStatisticsThreadWorking() ){
      shutdownExecutor();
      // try to give finish to the in-work tasks
      try{
        // Waits at most 2500 ms; an interrupt ends the wait silently and shutdown returns.
        _executor.awaitTermination(INTERVAL, TimeUnit.MILLISECONDS);
      }catch( InterruptedException e ){
      }
    }
  }

  private void shutdownExecutor()
  {
    _executor.shutdown();
    // cancel(true) interrupts a check that is in progress.
    _task.cancel(true);
  }

  @Override
  public void postShutdown()
  {
    // no-op
  }

  boolean isStatisticsThreadWorking()
  {
    if (_executor != null && !_executor.isTerminated()) {
      return true;
    } else {
      return false;
    }
  }

  public static void log(){
    final String sProfilerLog = Profiler.getProfilerLog();
    ServiceDiagnosticCollector.appendMessage("PROFILER RESULTS", sProfilerLog);
    Profiler.getProfilerLogger().debug( sProfilerLog );
    
    // The memory log is supplied as a method reference, so it is built only when the logger
    // evaluates it.
    Logger.getLogger().debug( UStatistics::getMemoryLog );
  }
  
  /**
   * Check period of the {@link #COMMAND_FILE} file creation.
   */
  static final int INTERVAL = 2500;

  /**
   * This runnable class checks the existence of the {@link #COMMAND_FILE} file each {@value #INTERVAL} ms. 
   * If the file is found, it dumps profiler statistics.
   */
  private final class ProfilerDumperTask implements Runnable {
    @Override
    public void run()
    {
      try {
        if( checkCommandFile() ) {
          Logger.getLogger().info( new StringBuilder( "ProfilerDumper found command file: " ).
            append( COMMAND_FILE.getAbsolutePath() ).
            append( " - dumping profiler statistics..." ).
            toString() );
          // This includes this service itself, so its own dump is written too.
          List<IProfilerStatisticsService> services = ServiceUtil.getServices( IProfilerStatisticsService.class );
          for( IProfilerStatisticsService service : services ) {
            service.dumpProfilerStatistics();
          }
          // Deleting the file stops the same request from firing again on the next tick; while the
          // file remains, each tick dumps again.
          COMMAND_FILE.delete();
        }
      } catch( Throwable thr ) {
        // Stops polling for good; the rethrow also suppresses later runs of a fixed-rate task.
        Logger.getLogger().error( "Cancelling ProfilerDumperTask because of exception:", thr );
        shutdownExecutor();
        throw new RuntimeException( thr );
      }
    }
    
    private boolean checkCommandFile(){
      // Only an existing, writable, empty regular file counts, so a 3-byte file never triggers a
      // dump.
      if(COMMAND_FILE.isFile() && 
          COMMAND_FILE.canWrite() && 
          COMMAND_FILE.length() <= 0 ){
        return true;
      }
      return false;
    }
  }

  final static File COMMAND_FILE = new File( "xtest_dump_stats.cmd" );

}
