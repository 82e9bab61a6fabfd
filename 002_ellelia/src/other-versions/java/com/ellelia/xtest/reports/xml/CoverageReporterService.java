/*
 * Produces an XML coverage report once, at session close, and passes it to the enabled disk-report
 * publishers. Individual results are ignored. openReport only checks that a reports directory
 * exists and creates session data, and closeReport does the real work. At close it looks up the
 * coverage service, confirms through isCoverageEnabled that coverage types are registered and data
 * was collected, and picks an unused file name. The session manager then exports coverage there
 * together with the session properties, and the file is published.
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
import com.ellelia.xtest.coverage.api.ICoverageService;
import com.ellelia.xtest.coverage.api.ICoverageSessionManager;
import com.ellelia.xtest.reports.ReportsUtil;
import com.ellelia.xtest.reports.SessionData;
import com.ellelia.xtest.reports.api.IReportInfo;
import com.ellelia.xtest.reports.api.IReportPublisherService;
import com.ellelia.xtest.reports.api.ReportPublishInfo;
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
 * Creates coverage report in "xml" format.
 *
 * @see IResultReporterService
 */
public class CoverageReporterService implements IResultReporterService
{
  private final IParasoftServiceContext  _context;

  /**
   * Stays null when openReport finds no reports directory. closeReport looks up the directory
   * again and returns when it is missing.
   */
  private ResultsSessionData             _sessionData = null;

  /**
   * Constructor.
   * @param context context of the reporter
   */
  public CoverageReporterService( IParasoftServiceContext context )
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
    return "CoverageReporter";
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public void openReport( IControllerInfo controllerInfo )
  {
    // directory for results report might not be created yet
    final IConsole console = ConsoleServiceUtil.getConsoleSafe( _context );
    
    File reportsDir = ReportsUtil.getReportsDirectory( _context );
    if( reportsDir == null ) {
      String sMessage = NLS.getFormatted( Messages.REPORT_LOCATION_NOT_DETERMINE, "coverage.xml", "report.location" ); //$NON-NLS-1$ //$NON-NLS-2$
      console.writeln( sMessage, MessageSeverity.HIGH );
      Logger.getLogger().error( sMessage );
      return;
    }
    // Session data is created only after the directory check passes.
    _sessionData = new ResultsSessionData( controllerInfo, _context );
  }

  /** 
   * {@inheritDoc}
   */
  @Override
  public void reportResult( IResult result, IProgressMonitor monitor )
  {
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void closeReport( IProgressMonitor monitor )
  {
    // Each early return below ends the session with no report file and nothing published. A
    // missing service is logged as a warning here. The other checks either log inside
    // isCoverageEnabled or return silently.
    ICoverageService coverageService = ServiceUtil.getService( ICoverageService.class, _context );
    if( coverageService == null ) {
      Logger.getLogger().warn( "Coverage service is not available." );
      return;
    }
    ICoverageSessionManager coverageManager = coverageService.getSessionManager();
    if( !isCoverageEnabled( coverageManager ) ) {
      return;
    }

    // The directory is looked up again here instead of being kept from openReport.
    File reportsDir = ReportsUtil.getReportsDirectory( _context );
    if( reportsDir == null ) {
      return;
    }
    
    String sReportFileName = "coverage.xml";
    File reportFile = new File( reportsDir, sReportFileName );
    // An existing coverage.xml is left in place, and ReportsUtil.getNewFileName supplies another
    // name in the same directory.
    if (reportFile.exists()) {
      reportFile = ReportsUtil.getNewFileName(sReportFileName, reportFile, reportsDir);
    }
    // The export takes a URL, so the chosen file path is converted to one first.
    URL reportUrl = UURL.toURL( reportFile.getPath() );
    Properties sessionInfo = new Properties();
    // The exported file gets its properties from SessionData.writeReportProperties, which also
    // takes the context. Publishing uses SessionData.write instead.
    SessionData.writeReportProperties( _sessionData, sessionInfo, _context );
    coverageManager.exportCoverage( reportUrl, sessionInfo, monitor );

    // The monitor used for the export is passed on to publishing.
    publishReport(reportFile, monitor);
  }

  /**
   * Prints the canonical path, then gives each publisher enabled for "disk_report" a 10-unit
   * subtask of a task sized publishers.size() * 10. For example, two publishers make 20 units.
   * Each publisher failure is logged separately, so the remaining publishers still run.
   */
  private void publishReport( File reportFile, IProgressMonitor monitor )
  {
    String sReportPath = FileUtil.getCanonicalPath( reportFile );
    ReportsService.printReportInfoOnConsole(_context, "xml".toUpperCase(), sReportPath ); //$NON-NLS-1$
    
    List<IReportPublisherService> publishers = TransformerUtil.getEnabledReportPublishers( _context, "disk_report"); //$NON-NLS-1$
    // Returning here skips starting the monitor task and the meter, so there is nothing to end.
    if(publishers.isEmpty()) {
      return;
    }
    
    monitor = ProgressMonitorUtil.nonNull( monitor );
    monitor.setDisplayHints( ProgressDisplayHints.doNotShowAtAll() );
    monitor.startTask( "", publishers.size()*10 );
    PerformanceMeter meter = ReportsProfiler.getMeter( getClass(), "CoverageReporterService.publishReport()" );
    meter.start();
    try {
      Properties sessionPreferences = new Properties();
      SessionData.write( _sessionData, sessionPreferences );
      IReportInfo reportInfo = new ReportInfo( reportFile );
      // The publish info bundles this reporter's id, the report file and the serialized session
      // properties. Each publisher receives it together with the context.
      ReportPublishInfo publishInfo = new ReportPublishInfo( getId(), reportInfo, sessionPreferences );
      for( IReportPublisherService publisher : publishers ) {
        try {
          publisher.publishReports( publishInfo, _context, monitor.subTask( 10 ) );
        }
        catch( Throwable thr ) {
          Logger.getLogger().error( thr );
        }
      }
    }
    finally {
      // Runs in finally so the meter and task started above are always closed, even if building
      // the publish info throws.
      meter.stop();
      monitor.endTask();
    }
  }

  /**
   * Answers if there is coverage enabled.
   */
  public static boolean isCoverageEnabled( ICoverageSessionManager coverageManager )
  {
    if( coverageManager == null ) {
      Logger.getLogger().warn( "No coverage session manager." );
      return false;
    }
    List<String> cvgTypeIds = coverageManager.getCoverageTypeIds();
    // An empty type list ends the check before the manager is asked about collected info.
    if( cvgTypeIds.size() == 0 ) {
      Logger.getLogger().warn( "No coverage types registered." );
      return false;
    }
    if( !coverageManager.containsCoverageInfo() ) {
      Logger.getLogger().debug( "No coverage info collected." );
      return false;
    }
    return true;
  }

}
