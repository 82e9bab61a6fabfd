/*
 * Unless profiling is disabled, runs a daemon scheduler that checks for a command file every 2500
 * ms. When the file is found, it asks each registered statistics service to log its profiler data
 * and then deletes the file. shutdown writes a report of profiler results, memory tables and
 * per-level log counts to the diagnostic collector and debug log. It then stops the scheduler,
 * waiting at most one interval. The static log method writes the same report without stopping
 * anything.
 */
package com.ellelia.xtest.common.profiler;

import com.ellelia.xtest.common.diagnostic.UStatistics;
import com.ellelia.xtest.logging.api.ParasoftLevel;
import com.ellelia.xtest.logging.api.ParasoftLogger;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.diagnostics.IProfilerStatisticsService;
import com.ellelia.xtest.services.api.diagnostics.ServiceDiagnosticCollector;
import com.ellelia.xtest.services.api.diagnostics.TableFormatter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public class ProfilerStatisticsService implements IProfilerStatisticsService
{
  /**
   * Both fields are null when profiling is disabled; isStatisticsThreadWorking checks for this
   * before either is used.
   */
  private final ScheduledExecutorService _executor;
  private final Future<?> _task;
  /**
   * Milliseconds; used as the initial delay, the period, and the upper bound of the wait in
   * shutdown.
   */
  static final int INTERVAL = 2500;

  public ProfilerStatisticsService()
  {
    if( isProfilingDisabled() ) {
      Logger.getLogger().info( "ProfilerDumper disabled by system property." );
      _executor = null;
      _task = null;
    }
    else {
      _executor = Executors.newSingleThreadScheduledExecutor( new ThreadFactory()
      {
        public Thread newThread( Runnable r )
        {
          Thread worker = new Thread( r, "ProfilerStatisticsServiceExecutor" );
          // A daemon thread cannot keep the JVM alive if shutdown is never called.
          worker.setDaemon( true );
          return worker;
        }
      } );
      // The first check runs 2500 ms after construction, then every 2500 ms; if a run throws, the
      // executor suppresses all later runs.
      _task = _executor.scheduleAtFixedRate( new ProfilerDumperTask(), INTERVAL, INTERVAL, TimeUnit.MILLISECONDS );
      Logger.getLogger().info( "Started ProfilerDumper listening thread on command file: " +
        COMMAND_FILE.getAbsolutePath() );
    }
  }

  protected boolean isProfilingDisabled()
  {
    return Profiler.isProfilingDisabled();
  }

  protected String getProfilerLog()
  {
    return Profiler.getProfilerLog();
  }

  @Override
  public void dumpProfilerStatistics()
  {
    Logger.getLogger().info( getProfilerLog() );
  }

  public void shutdown()
  {
    // The report is written before the thread check, so it is produced even when profiling is
    // disabled.
    doLog( getProfilerLog() );

    if( isStatisticsThreadWorking() ) {
      shutdownExecutor();
      try {
        /*
         * It is not necessary to success shutdown tasks in certain time. Implementation is only to suppress thrown
         * exception if needed. Both TRUE or FALSE are possible returned values here.
         */
        _executor.awaitTermination( INTERVAL, TimeUnit.MILLISECONDS );
      }
      catch( InterruptedException e ) {
      }

    }
  }

  private void shutdownExecutor()
  {
    // shutdown blocks new runs; cancel(true) also interrupts a check that is in progress.
    _executor.shutdown();
    _task.cancel( true );
  }

  public void postShutdown()
  {
  }

  boolean isStatisticsThreadWorking()
  {
    // False when disabled (null executor) or once an earlier shutdown has finished terminating.
    return _executor != null && !_executor.isTerminated();
  }

  boolean isDumpStatisticsCommandPresent()
  {
    // Only an existing, writable, empty file counts as the command; a file with content is ignored
    // on every tick.
    return COMMAND_FILE.isFile() && COMMAND_FILE.canWrite() && COMMAND_FILE.length() <= 0;
  }

  public static void log()
  {
    // Same report as shutdown, but it reads the static Profiler log directly and needs no
    // instance.
    doLog( Profiler.getProfilerLog() );
  }

  private static void doLog( String sProfilerLog )
  {
    ServiceDiagnosticCollector.appendMessage( "PROFILER RESULTS", sProfilerLog );
    Logger.getLogger().debug( sProfilerLog );

    Logger.getLogger().debug( UStatistics::getMemoryLog );

    String sMemoryLog = getMemoryLog();
    ServiceDiagnosticCollector.appendMessage( "MEMORY STATISTICS", sMemoryLog );
    Logger.getLogger().debug( "Memory Statistics Profiler" + sMemoryLog );

    String sParasoftLoggerLog = getParasoftLoggerLog();
    ServiceDiagnosticCollector.appendMessage( "LOG ISSUES", sParasoftLoggerLog );
    Logger.getLogger().debug( "Log Issues Profiler" + sParasoftLoggerLog );
  }

  private static String getMemoryLog()
  {
    List<TableFormatter.ITableRow> rows = new ArrayList<TableFormatter.ITableRow>();
    addMemoryMetric( rows, "Current memory", UStatistics.memoryUsage( true ) );
    addMemoryMetric( rows, "Max memory", UStatistics.getMaxMemory() );
    addMemoryMetric( rows, "Total memory", UStatistics.getMaxUsedMemory() );
    String[] headerData = new String[] { "Memory Metric", "Size [MB]" };
    TableFormatter formatter = new TableFormatter( TableFormatter.getRow( headerData ), null, null );
    StringBuilder sb = new StringBuilder();
    sb.append( formatter.format( rows ) );
    sb.append( ServiceDiagnosticCollector.LS );
    return sb.toString();
  }

  private static void addMemoryMetric( List<TableFormatter.ITableRow> rows, String metricName, long bytes )
  {
    long megabytes = toMegabytes( bytes );
    String[] data = new String[] { metricName, String.valueOf( megabytes ) };
    rows.add( TableFormatter.getRow( data ) );
  }

  private static long toMegabytes( long bytes )
  {
    final float MB = 1f / 1000000;
    // Decimal megabytes, rounded: 1,500,000 bytes gives 1.5, rounded to 2; 2,499,999 gives 2.
    return Math.round( bytes * MB );
  }

  private static String getParasoftLoggerLog()
  {
    List<TableFormatter.ITableRow> rows = new ArrayList<TableFormatter.ITableRow>();
    // One row per level, in fixed order from TRACE to FATAL, each counted by the shared logger
    // statistics.
    addLogsCount( rows, ParasoftLevel.TRACE );
    addLogsCount( rows, ParasoftLevel.TIME );
    addLogsCount( rows, ParasoftLevel.DEBUG );
    addLogsCount( rows, ParasoftLevel.INFO );
    addLogsCount( rows, ParasoftLevel.WARN );
    addLogsCount( rows, ParasoftLevel.ERROR );
    addLogsCount( rows, ParasoftLevel.FATAL );
    String[] headerData = new String[] { "Logging Level", "Count" };
    TableFormatter formatter = new TableFormatter( TableFormatter.getRow( headerData ), null, null );
    StringBuilder sb = new StringBuilder();
    sb.append( formatter.format( rows ) );
    sb.append( ServiceDiagnosticCollector.LS );
    return sb.toString();
  }

  private static void addLogsCount( List<TableFormatter.ITableRow> rows, ParasoftLevel level )
  {
    long logsCount = ParasoftLogger.getLoggerStatistics().getCount( level );
    String[] data = new String[] { level.getName(), String.valueOf( logsCount ) };
    rows.add( TableFormatter.getRow( data ) );
  }

  private final class ProfilerDumperTask implements Runnable
  {
    @Override
    public void run()
    {
      try {
        if( isDumpStatisticsCommandPresent() ) {
          Logger.getLogger().info(
            "ProfilerDumper found command file: " + COMMAND_FILE.getAbsolutePath() +
              " - dumping profiler statistics..." );
          // Includes this service if it is registered, so each registered service logs its own
          // profiler log at info level.
          List<IProfilerStatisticsService> services = ServiceUtil.getServices( IProfilerStatisticsService.class );
          for( IProfilerStatisticsService service : services ) {
            service.dumpProfilerStatistics();
          }
          // Deleting the file ends the command; while it remains, every tick repeats the dump.
          COMMAND_FILE.delete();
        }
      }
      catch( Throwable thr ) {
        Logger.getLogger().error( "Cancelling ProfilerDumperTask because of exception:", thr );
        // On any failure the scheduler is shut down, and the rethrow stops the periodic task
        // itself.
        shutdownExecutor();
        throw new RuntimeException( thr );
      }
    }
  }

  /**
   * A relative path, resolved against the process working directory.
   */
  final static File COMMAND_FILE = new File( "xtest_dump_stats.cmd" );

}
