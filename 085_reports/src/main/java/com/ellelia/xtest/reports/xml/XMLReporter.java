/*
 * Adapts report generation to an open, report, close sequence. openReport creates the
 * ReportsGenerator and the PartialReportGenerationInfo that every later call uses. reportResult
 * writes an XML fragment for each result as it arrives. closeReport or generateReport then builds
 * the final XML report file, and patchHistory updates the statistics history from the same
 * generation info. Each step is timed with a PerformanceMeter.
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
   * Set only by openReport; later calls rely on it being present.
   */
  private PartialReportGenerationInfo _generationInfo = null;
  private ReportsGenerator _generator = null;

  /**
   * XML reporter constructor
   */
  XMLReporter(IParasoftServiceContext context) {
    _context = context;
  }

  public void openReport(IControllerInfo controllerInfo) {
    PerformanceMeter meter = ReportsProfiler.getMeter(this.getClass(), "XMLReporter.openReport()"); //$NON-NLS-1$
    meter.start();
    try {
      _generator = new ReportsGenerator(_context, ServiceUtil.getLicenseService(_context));
      _generationInfo = new PartialReportGenerationInfo(_generator, controllerInfo);
    } finally {
      meter.stop();
    }
  }

  public void reportResult(IResult result) {
    // Results reported before openReport are dropped with a warning.
    if (_generator == null) {
      Logger.getLogger().warn("reportResult called but openReport was not called"); //$NON-NLS-1$
      return;
    }
    PerformanceMeter meter = ReportsProfiler.getMeter(this.getClass(), "XMLReporter.reportResult()"); //$NON-NLS-1$
    meter.start();
    try {
      // Each result becomes its own fragment right away, wrapped in a one-element array.
      ReportsGenerator.generateXmlReportFragment(_generationInfo, new IResult[] { result });
    } catch (ReportException re) {
      Logger.getLogger().error(re);
    } finally {
      meter.stop();
    }
  }

  public void closeReport(IProgressMonitor monitor) {
    // This check uses the same warning text as reportResult.
    if (_generator == null) {
      Logger.getLogger().warn("reportResult called but openReport was not called"); //$NON-NLS-1$
      return;
    }
    this.generateReport(ProgressMonitorUtil.nonNull(monitor));
  }

  /**
   * Returns the generated report file, or null if generation failed. It reads _generator without
   * checking it, so openReport must have run first.
   */
  public File generateReport(IProgressMonitor monitor) {
    IConsole console = ConsoleServiceUtil.getConsoleSafe(_context);
    PerformanceMeter meter = ReportsProfiler.getMeter(this.getClass(), "XMLReporterService.generateReport()"); //$NON-NLS-1$
    try {
      meter.start();
      return _generator.generateXmlReport(monitor, _generationInfo);
    } catch (ReportException re) {
      // Both failure types show the same console message at HIGH severity and are also logged.
      console.writeln(Messages.GENERATING_XML_REPORT_FAILED, MessageSeverity.HIGH);
      Logger.getLogger().error(re);
    } catch (XMLException xmle) {
      console.writeln(Messages.GENERATING_XML_REPORT_FAILED, MessageSeverity.HIGH);
      Logger.getLogger().error(xmle);
    } finally {
      meter.stop();
    }
    return null;
  }

  @SuppressWarnings("deprecation")
  public void patchHistory() {
    try {
      // Uses the generation info created by openReport, so the history patch applies to the report
      // session that is open.
      StatisticsHistoryUtil.patchReportingHistory(_context, _generationInfo);
    } catch (ReportException e) {
      Logger.getLogger().error(e);
    }
  }

}
