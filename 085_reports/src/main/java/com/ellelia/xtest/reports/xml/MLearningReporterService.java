/*
 * Streams machine-learning results into an mldata.xml report through MLearningReportWriter, then
 * hands the finished file to the enabled disk-report publishers. openReport picks a name that does
 * not overwrite an older report and creates the session data and the writer, but the writer's
 * report is opened only when the first IMLearningResult arrives. reportResult adds every result to
 * the session data, and only IMLearningResult instances reach the writer. closeReport closes the
 * writer, records telemetry and publishes if the writer has a file. If openReport found no reports
 * directory, both fields stay null and the later calls do nothing.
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
import com.ellelia.xtest.common.telemetry.ITelemetryConstants;
import com.ellelia.xtest.common.telemetry.UTelemetry;
import com.ellelia.xtest.reports.ReportsUtil;
import com.ellelia.xtest.reports.SessionData;
import com.ellelia.xtest.reports.api.IReportInfo;
import com.ellelia.xtest.reports.api.IReportPublisherService;
import com.ellelia.xtest.reports.api.ReportPublishConfig;
import com.ellelia.xtest.reports.api.ReportType;
import com.ellelia.xtest.reports.internal.ReportInfo;
import com.ellelia.xtest.reports.internal.ReportsProfiler;
import com.ellelia.xtest.reports.internal.ReportsService;
import com.ellelia.xtest.reports.internal.mlearning.MLearningReportWriter;
import com.ellelia.xtest.reports.internal.transformers.TransformerUtil;
import com.ellelia.xtest.results.api.IMLearningResult;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultReporterService;
import com.ellelia.xtest.services.api.IControllerInfo;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.util.List;
import java.util.Properties;

/**
 * Saves machine learning results to the XML report.
 */
public class MLearningReporterService implements IResultReporterService {

  private final IParasoftServiceContext _context;
  /**
   * Null until openReport succeeds; reportResult, closeReport and checkReportOpened check it
   * before use.
   */
  private MLearningReportWriter _writer = null;
  private ResultsSessionData _sessionData = null;

  /**
   * Names under which the profiler meters record publishing and per-result writing.
   */
  private static final String METER_PUBLISH_REPORT = "MLearningReporterService.publishReport()"; //NON-NLS-1$
  private static final String METER_REPORT_RESULT = "MLearningReporterService.reportResult()"; //NON-NLS-1$

  /**
   * Constructor.
   * @param context services context
   */
  public MLearningReporterService( IParasoftServiceContext context ) {
    _context = context;
  }

  //---------- IService methods ---------

  @Override
  public String getId() {
    return "MLearningReporter"; //NON-NLS-1$
  }

  //---------- IResultReporterService methods ---------

  @Override
  public void openReport( IControllerInfo controllerInfo ) {
    IConsole console = ConsoleServiceUtil.getConsoleSafe( _context );

    File reportsDir = ReportsUtil.getReportsDirectory( _context );
    if( reportsDir == null ) {
      String sMessage = NLS.getFormatted( Messages.REPORT_LOCATION_NOT_DETERMINE, "mldata.xml",
          "report.location" ); //NON-NLS-1$ //NON-NLS-2$
      console.writeln( sMessage, MessageSeverity.HIGH );
      Logger.getLogger().error( sMessage );
      return;
    }
    File reportFile = new File( reportsDir, "mldata.xml" );
    if( reportFile.exists() ) {
      reportFile = ReportsUtil.getNewFileName( "mldata.xml", reportFile, reportsDir );
    }

    _sessionData = new ResultsSessionData( controllerInfo, _context );
    _writer = new MLearningReportWriter( reportFile, _sessionData, _context );
  }

  @Override
  public void reportResult( IResult result, IProgressMonitor monitor ) {
    // Updated before the type check, so results of every kind count toward the session data.
    if( _sessionData != null ) {
      _sessionData.updateSessionData( new IResult[] { result } );
    }
    if( !(result instanceof IMLearningResult) ) {
      return;
    }

    if( _writer == null ) {
      return;
    }

    // Only machine-learning results written to the report are timed.
    PerformanceMeter meter = ReportsProfiler.getMeter( getClass(), METER_REPORT_RESULT );
    meter.start();
    try {
      // Opens the report on the first machine-learning result; a session without any never opens
      // it.
      checkReportOpened();

      _writer.report( (IMLearningResult)result );
    } finally {
      meter.stop();
    }
  }

  @Override
  public void closeReport( IProgressMonitor monitor ) {
    // Nothing to close or publish when openReport found no reports directory.
    if( _writer == null ) {
      return;
    }

    // An exception from closing or publishing is logged, not passed to the caller.
    try {
      _writer.close();
      File reportFile = _writer.getReportFile();
      // A null file skips both telemetry and publishing.
      if( reportFile != null ) {
        UTelemetry.reportReportDtpPublishDataEvent( _context, ITelemetryConstants.ReportType.MLEARNING );

        publishReport( reportFile, monitor );
      }
    } catch( Exception exc ) {
      Logger.getLogger().error( exc );
    }
  }

  private void checkReportOpened() {
    // Synchronized so two results reported at once cannot both see the writer closed and open it
    // twice.
    synchronized( this ) {
      if( _writer != null && !_writer.isOpened() ) {
        _writer.openReport();
      }
    }
  }

  private void publishReport( File reportFile, IProgressMonitor monitor ) {
    String sReportPath = FileUtil.getCanonicalPath( reportFile );
    ReportsService.printReportInfoOnConsole( _context, "xml".toUpperCase(), sReportPath ); //NON-NLS-1$

    List<IReportPublisherService> publishers = TransformerUtil.getEnabledReportPublishers( _context,
        ReportType.DISK_REPORT );
    if( publishers.isEmpty() ) {
      return;
    }

    // A null monitor is replaced; each publisher gets a 10-unit subtask of the whole task.
    monitor = ProgressMonitorUtil.nonNull( monitor );
    monitor.setDisplayHints( ProgressDisplayHints.doNotShowAtAll() );
    monitor.startTask( "", publishers.size() * 10 ); //NON-NLS-1$

    PerformanceMeter meter = ReportsProfiler.getMeter( getClass(), METER_PUBLISH_REPORT );
    meter.start();
    try {
      Properties sessionPreferences = new Properties();
      SessionData.write( _sessionData, sessionPreferences );
      IReportInfo reportInfo = new ReportInfo( reportFile );
      ReportPublishConfig publishInfo = new ReportPublishConfig( getId(), sessionPreferences );
      // A failing publisher is logged and the rest still run; the finally block stops the meter
      // and ends the task.
      for( IReportPublisherService publisher : publishers ) {
        try {
          publisher.publishReports( reportInfo, publishInfo, monitor.subTask( 10 ) );
        } catch( Throwable thr ) {
          Logger.getLogger().error( thr );
        }
      }
    } finally {
      meter.stop();
      monitor.endTask();
    }
  }
}
