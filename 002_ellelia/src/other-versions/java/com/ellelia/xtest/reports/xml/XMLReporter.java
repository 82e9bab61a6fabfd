/*
 * Holds the state of one partial xml report across a run. openReport creates a ReportsGenerator
 * and the PartialReportGenerationInfo that collects fragments. reportResult writes each result as
 * a fragment, and generateReport assembles the final xml file from them. patchHistory updates the
 * statistics history from the same generation info. reportResult and closeReport warn and return
 * when openReport has not run, while generateReport requires openReport to have run first.
 */
package com.ellelia.xtest.reports.xml;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.ProgressMonitorUtil;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.xml.XMLException;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.internal.ReportsProfiler;
import com.ellelia.xtest.reports.xml.storage.StatisticsHistoryUtil;
import com.ellelia.xtest.results.api.IResult;
import com.ellelia.xtest.services.api.IControllerInfo;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;

class XMLReporter {
  
  private final IParasoftServiceContext _context;
  /**
   * Set by openReport; _generator is the field checked to tell whether openReport has run.
   */
  private PartialReportGenerationInfo _generationInfo = null;
  private ReportsGenerator _generator = null;
  
  XMLReporter( IParasoftServiceContext context ) {
    _context = context;
  }
  
  /**
   * This method should normally be called before reportResult.
   */
  public void openReport( IControllerInfo controllerInfo ){
    // Each call replaces the generator and the generation info, which starts a new report.
    PerformanceMeter meter = ReportsProfiler.getMeter(getClass(), "XMLReporter.openReport()" );
    meter.start();
  
    try {
      _generator = new ReportsGenerator( _context, ServiceUtil.getLicenseService( _context ) );
      _generationInfo = new PartialReportGenerationInfo( _generator, controllerInfo );
    }
    finally {
      meter.stop();
    }
  }
  
  /**
   * Writes the given result as an xml report fragment.
   * @param result - result to report
   */
  public void reportResult( IResult result ){
    if ( _generator == null ) { 
      Logger.getLogger().warn( "reportResult called but openReport was not called" );
      return;
    }
    
    PerformanceMeter meter =
        ReportsProfiler.getMeter( getClass(), "XMLReporter.reportResult()" );
    meter.start();
    try {
      // A failed fragment is logged and skipped, so later results are still reported.
      ReportsGenerator.generateXmlReportFragment( _generationInfo, new IResult[]{result} );
    } catch( ReportException re ) {
      Logger.getLogger().error( re );
    } finally {
      meter.stop();
    }
    
  }
  
  /**
   * This method should normally be called after calls to reportResult.
   */
  public void closeReport( IProgressMonitor monitor ){
    if ( _generator == null ) { 
      Logger.getLogger().warn( "reportResult called but openReport was not called" );
      return;
    }
    
    generateReport(ProgressMonitorUtil.nonNull(monitor));
  }

  /**
   * Finalizes xml report generation.
   */
  public File generateReport( IProgressMonitor monitor ){
    IConsole console = ConsoleServiceUtil.getConsoleSafe( _context );
    
    PerformanceMeter meter = ReportsProfiler.getMeter(getClass(),
        "XMLReporterService.generateReport()" );
    try{      
      meter.start();
      File generatedXmlReport = _generator.generateXmlReport( monitor, _generationInfo );
      return generatedXmlReport;
      
    } catch( ReportException re ) {
      console.writeln( Messages.GENERATING_XML_REPORT_FAILED, MessageSeverity.HIGH );
      Logger.getLogger().error( re );
    } catch( XMLException xmle ) {
      console.writeln(Messages.GENERATING_XML_REPORT_FAILED, MessageSeverity.HIGH);
      Logger.getLogger().error(xmle);
    } finally {
      meter.stop();
    }
    return null;
  }

  /**
   * A failure is only logged, so a history problem does not interrupt closing the report.
   */
  public void patchHistory() {
    try {
      StatisticsHistoryUtil.patchReportingHistory(_context, _generationInfo);
    } catch (ReportException e) {
      Logger.getLogger().error( e );
    }
  }
}
