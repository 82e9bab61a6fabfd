/*
 * Writes a coverage.xml report at the end of a results session and hands the file to the enabled
 * disk-report publishers. openReport only builds the session data for the controller, and
 * reportResult does nothing, because the exported data comes from the coverage session manager.
 * closeReport checks that a coverage service exists and that coverage was registered and
 * collected. It then picks a file name that does not overwrite an older report, asks the manager
 * to export to it with session properties, records a telemetry event and publishes. The session
 * data from openReport is shared by closeReport and publishReport, so openReport is expected to
 * run first.
 */
package com.ellelia.xtest.reports.xml;

import com.ellelia.xtest.common.UURL;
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
import com.ellelia.xtest.coverage.api.ICoverageService;
import com.ellelia.xtest.coverage.api.ICoverageSessionManager;
import com.ellelia.xtest.reports.ReportsUtil;
import com.ellelia.xtest.reports.SessionData;
import com.ellelia.xtest.reports.api.IReportInfo;
import com.ellelia.xtest.reports.api.IReportPublisherService;
import com.ellelia.xtest.reports.api.ReportPublishConfig;
import com.ellelia.xtest.reports.api.ReportType;
import com.ellelia.xtest.reports.internal.ReportInfo;
import com.ellelia.xtest.reports.internal.ReportsProfiler;
import com.ellelia.xtest.reports.internal.ReportsService;
import com.ellelia.xtest.reports.internal.transformers.TransformerUtil;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.results.api.IResultReporterService;
import com.ellelia.xtest.services.api.IControllerInfo;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.net.URL;
import java.util.List;
import java.util.Properties;

/**
 * Saves coverage results to the XML report.
 */
public class CoverageReporterService implements IResultReporterService {

  private final IParasoftServiceContext _context;
  /**
   * Set in openReport; it stays null if the reports directory was unknown then, and is passed as
   * is to SessionData later.
   */
  private ResultsSessionData _sessionData = null;

  /**
   * Constructor.
   * @param context services context
   */
  public CoverageReporterService( IParasoftServiceContext context ) {
    _context = context;
  }

  //---------- IService methods ---------

  @Override
  public String getId() {
    return "CoverageReporter"; //NON-NLS-1$
  }

  //---------- IResultReporterService methods ---------

  @Override
  public void openReport( IControllerInfo controllerInfo ) {
    IConsole console = ConsoleServiceUtil.getConsoleSafe( _context );

    File reportsDir = ReportsUtil.getReportsDirectory( _context );
    // Without a directory the session data is not created; the message names the report file and
    // the setting that decides the location.
    if( reportsDir == null ) {
      String sMessage = NLS.getFormatted( Messages.REPORT_LOCATION_NOT_DETERMINE, "coverage.xml",
          "report.location" ); //NON-NLS-1$ //NON-NLS-2$
      console.writeln( sMessage, MessageSeverity.HIGH );
      Logger.getLogger().error( sMessage );
      return;
    }

    _sessionData = new ResultsSessionData( controllerInfo, _context );
  }

  @Override
  public void reportResult( IResult result, IProgressMonitor monitor ) {}

  @Override
  public void closeReport( IProgressMonitor monitor ) {

    ICoverageService service = ServiceUtil.getService( ICoverageService.class, _context );
    if( service == null ) {
      Logger.getLogger().warn( "Coverage service is not available." ); //NON-NLS-1$
      return;
    }

    ICoverageSessionManager manager = service.getSessionManager();
    // The report is skipped when the manager is missing, has no coverage types, or holds no
    // collected data.
    if( !isCoverageEnabled( manager ) ) {
      return;
    }

    // Looked up again rather than kept from openReport; if it is still unknown no report is
    // written, and nothing is printed here because openReport already reported that case.
    File reportsDir = ReportsUtil.getReportsDirectory( _context );
    if( reportsDir == null ) {
      return;
    }

    String sReportFileName = "coverage.xml"; //NON-NLS-1$
    File reportFile = new File( reportsDir, sReportFileName );
    // An existing coverage.xml is kept; ReportsUtil supplies another name in the same directory.
    if( reportFile.exists() ) {
      reportFile = ReportsUtil.getNewFileName( sReportFileName, reportFile, reportsDir );
    }
    URL reportUrl = UURL.toURL( reportFile.getPath() );

    // Session details are handed to the export as properties.
    Properties sessionInfo = new Properties();
    SessionData.writeReportProperties( _sessionData, sessionInfo, _context );
    manager.exportCoverage( reportUrl, sessionInfo, monitor );

    UTelemetry.reportReportDtpPublishDataEvent( _context, ITelemetryConstants.ReportType.COVERAGE );

    publishReport( reportFile, monitor );
  }

  private void publishReport( File reportFile, IProgressMonitor monitor ) {
    String sReportPath = FileUtil.getCanonicalPath( reportFile );
    ReportsService.printReportInfoOnConsole( _context, "xml".toUpperCase(), sReportPath ); //NON-NLS-1$

    List<IReportPublisherService> publishers = TransformerUtil.getEnabledReportPublishers( _context,
        ReportType.DISK_REPORT );
    if( publishers.isEmpty() ) {
      return;
    }

    // A null monitor is replaced so the calls below need no checks; each publisher gets a 10-unit
    // subtask, so three publishers make a 30-unit task.
    monitor = ProgressMonitorUtil.nonNull( monitor );
    monitor.setDisplayHints( ProgressDisplayHints.doNotShowAtAll() );
    monitor.startTask( "", publishers.size() * 10 ); //NON-NLS-1$

    PerformanceMeter meter = ReportsProfiler.getMeter( getClass(),
        "CoverageReporterService.publishReport()" ); //NON-NLS-1$
    meter.start();
    try {
      Properties sessionPreferences = new Properties();
      SessionData.write( _sessionData, sessionPreferences );
      IReportInfo reportInfo = new ReportInfo( reportFile );
      ReportPublishConfig publishConfig = new ReportPublishConfig( getId(), sessionPreferences );
      // A failing publisher is logged and the loop goes on with the next one.
      for( IReportPublisherService publisher : publishers ) {
        try {
          publisher.publishReports( reportInfo, publishConfig, monitor.subTask( 10 ) );
        } catch( Throwable thr ) {
          Logger.getLogger().error( thr );
        }
      }
    } finally {
      // Runs even if building the session properties throws, so the meter is stopped and the task
      // ended in every case.
      meter.stop();
      monitor.endTask();
    }
  }

  /**
   * Checks if coverage is registered and collected.
   * @param coverageManager coverage session manager
   * @return true if coverage is registered and was collected
   */
  public static boolean isCoverageEnabled( ICoverageSessionManager coverageManager ) {
    if( coverageManager == null ) {
      Logger.getLogger().warn( "No coverage session manager." ); //NON-NLS-1$
      return false;
    }

    // An empty list of coverage types means nothing could have been measured, so the check stops
    // before asking for collected data.
    List<String> cvgTypeIds = coverageManager.getCoverageTypeIds();
    if( cvgTypeIds.size() == 0 ) {
      Logger.getLogger().warn( "No coverage types registered." ); //NON-NLS-1$
      return false;
    }

    if( !coverageManager.containsCoverageInfo() ) {
      Logger.getLogger().debug( "No coverage info collected." ); //NON-NLS-1$
      return false;
    }

    return true;
  }

}
