/*
 * Writes metrics results into an XML report file in the reports directory, then passes that file
 * to the enabled disk-report publishers. The caller drives it in order. openReport picks the file
 * and creates the session data and the writer. reportResult adds every result to the session data
 * but writes only metrics results. closeReport closes the writer and publishes the file. The
 * writer is opened lazily on the first metrics result, under a lock on this object. If the reports
 * directory cannot be found, no writer is created, so later calls write and publish nothing.
 */
package com.ellelia.xtest.reports.xml;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.ProgressDisplayHints;
import com.ellelia.xtest.common.api.progress.ProgressMonitorUtil;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.reports.ReportsUtil;
import com.ellelia.xtest.reports.SessionData;
import com.ellelia.xtest.reports.api.IReportInfo;
import com.ellelia.xtest.reports.api.IReportPublisherService;
import com.ellelia.xtest.reports.api.ReportPublishConfig;
import com.ellelia.xtest.reports.api.ReportType;
import com.ellelia.xtest.reports.internal.ReportInfo;
import com.ellelia.xtest.reports.internal.ReportsProfiler;
import com.ellelia.xtest.reports.internal.ReportsService;
import com.ellelia.xtest.reports.internal.metrics.MetricsReportWriter;
import com.ellelia.xtest.reports.internal.transformers.TransformerUtil;
import com.ellelia.xtest.results.api.IMetricsResult;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultReporterService;
import com.ellelia.xtest.services.api.IControllerInfo;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.util.List;
import java.util.Properties;

/**
 * Creates metrics report.
 * 
 * @see IResultReporterService
 */
public class MetricsReporterService implements IResultReporterService
{

  // member data
  private final IParasoftServiceContext _context;
  /**
   * Created in openReport only when the reports directory is known. While it is null, reportResult
   * writes nothing and closeReport returns at once.
   */
  private MetricsReportWriter           _writer      = null;
  /**
   * Holds every reported result, not only metrics results, and is written into the properties
   * handed to publishers.
   */
  private ResultsSessionData            _sessionData = null;

  // performance meter information
  private static final String           METER_PUBLISH_REPORT = "MetricsReporterService.publishReport()"; //$NON-NLS-1$
  /**
   * Keys passed to ReportsProfiler.getMeter to time publishing and per-result writing.
   */
  private static final String           METER_REPORT_RESULT  = "MetricsReporterService.reportResult()";  //$NON-NLS-1$

  /**
   * Constructor.
   * @param context context of the reporter
   */
  public MetricsReporterService( IParasoftServiceContext context )
  {
    _context = context;
  }

  //////////////////////// interface IResultReporterService

  /**
   * {@inheritDoc}
   */
  @Override
  public String getId()
  {
    return "MetricsReporter";
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public void openReport( IControllerInfo controllerInfo )
  {

    final IConsole console = ConsoleServiceUtil.getConsoleSafe( _context );

    File reportsDir = ReportsUtil.getReportsDirectory( _context );
    if( reportsDir == null ) {
      // The message names the default file and the setting that controls the location. Returning
      // here leaves both fields null, which turns the rest of the session into no-ops.
      String sMessage = NLS.getFormatted( Messages.REPORT_LOCATION_NOT_DETERMINE, "metrics.xml", "report.location" ); //$NON-NLS-1$ //$NON-NLS-2$
      console.writeln( sMessage, MessageSeverity.HIGH );
      Logger.getLogger().error( sMessage );
      return;
    }

    File reportFile = new File( reportsDir, "metrics.xml" ); //$NON-NLS-1$
    if( reportFile.exists() ) {
      // generate different name if the file already exists
      reportFile = ReportsUtil.getNewFileName( "metrics.xml", reportFile, reportsDir ); //$NON-NLS-1$
    }

    // One session data object is shared by the writer and by publishReport, so both see the same
    // accumulated results.
    _sessionData = new ResultsSessionData( controllerInfo, _context );
    _writer = new MetricsReportWriter( reportFile, _sessionData, _context );
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public void reportResult( IResult result, IProgressMonitor monitor )
  {
    // Session data is updated before the type check, so results this reporter does not write still
    // count in the published session properties.
    if( _sessionData != null ) {
      _sessionData.updateSessionData( new IResult[] { result } );
    }
    if( !( result instanceof IMetricsResult ) ) {
      return;
    }
    if( _writer == null ) {
      return;
    }

    PerformanceMeter meter = ReportsProfiler.getMeter( getClass(), METER_REPORT_RESULT );
    meter.start();
    try {
      // The report is opened here rather than in openReport, so a session with no metrics results
      // never opens the writer.
      checkReportOpened();

      IMetricsResult metricsResult = (IMetricsResult)result;
      _writer.report( metricsResult );
    }
    finally {
      meter.stop();
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void closeReport( IProgressMonitor monitor )
  {
    if( _writer == null ) {
      return;
    }
    // Exceptions from closing or publishing are only logged, so closeReport does not throw to its
    // caller.
    try {
      _writer.close();
      File reportFile = _writer.getReportFile();
      // When the writer returns no file, nothing is printed or published.
      if( reportFile != null ) {
        publishReport( reportFile, monitor );
      }
    }
    catch( Exception exc ) {
      Logger.getLogger().error( exc );
    }
  }

  //////////////////////// private methods

  /**
   * Opens report if not opened yet.
   */
  private void checkReportOpened()
  {
    // Holding the lock makes the isOpened check and openReport one step, so two first results
    // arriving together cannot both open the writer.
    synchronized( this ) {
      if( _writer != null ) {
        if( !_writer.isOpened() ) {
          _writer.openReport();
        }
      }
    }
  }

  /**
   * Prints the report path, then gives each enabled disk-report publisher a 10-unit slice of a
   * task sized publishers.size() * 10. For example, three publishers make a 30-unit task. A
   * publisher that throws is logged and the loop moves on to the next one.
   */
  private void publishReport( File reportFile, IProgressMonitor monitor )
  {

    String sReportPath = FileUtil.getCanonicalPath( reportFile );
    ReportsService.printReportInfoOnConsole( _context, "xml".toUpperCase(), sReportPath ); //$NON-NLS-1$

    List<IReportPublisherService> publishers = TransformerUtil.getEnabledReportPublishers( _context, ReportType.DISK_REPORT );
    if( publishers.isEmpty() ) {
      // With no publishers the method returns before the monitor task or the meter is started, so
      // no matching endTask or stop is needed.
      return;
    }
    monitor = ProgressMonitorUtil.nonNull( monitor );
    monitor.setDisplayHints( ProgressDisplayHints.doNotShowAtAll() );
    monitor.startTask( "", publishers.size() * 10 );
    PerformanceMeter meter = ReportsProfiler.getMeter( getClass(), METER_PUBLISH_REPORT );
    meter.start();
    try {
      Properties sessionPreferences = new Properties();
      // A fresh Properties object receives the session data and travels with this reporter's id in
      // the publish config.
      SessionData.write( _sessionData, sessionPreferences );
      IReportInfo reportInfo = new ReportInfo( reportFile );
      ReportPublishConfig publishConfig = new ReportPublishConfig( getId(), sessionPreferences );
      for( IReportPublisherService publisher : publishers ) {
        try {
          publisher.publishReports( reportInfo, publishConfig, monitor.subTask( 10 ) );
        }
        catch( Throwable thr ) {
          Logger.getLogger().error( thr );
        }
      }
    }
    finally {
      meter.stop();
      // Runs in finally so the started task is ended even if building the report info or config
      // throws.
      monitor.endTask();
    }
  }

}
