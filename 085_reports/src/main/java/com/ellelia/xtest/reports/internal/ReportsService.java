/*
 * Generates a report from an XML results file with a chosen transformer, prints where it went, and
 * then hands it to each enabled publisher. Both public generateReport overloads lead into the
 * private generateReports. That method resolves the transformer, falling back to a new HTML
 * transformer, and reads session data through a cache keyed by the XML file's absolute path and
 * modification time. It then turns that data into Properties shared by the transformer and publish
 * configs. A publisher that expects a non-disk report type gets the report generated again into
 * its own directory. Profiling and telemetry meters wrap each run, and the timing event is sent
 * from a finally block, so it also goes out when generation throws.
 */
package com.ellelia.xtest.reports.internal;

import com.ellelia.xtest.common.USystem;
import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.ProgressDisplayHints;
import com.ellelia.xtest.common.api.progress.ProgressMonitorUtil;
import com.ellelia.xtest.common.api.telemetry.TelemetryEvent;
import com.ellelia.xtest.common.containers.Pair;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.profiler.PerformanceMeter;
import com.ellelia.xtest.common.runner.IdeRuntimeUtil;
import com.ellelia.xtest.common.telemetry.ITelemetryConstants;
import com.ellelia.xtest.common.telemetry.TelemetryMeter;
import com.ellelia.xtest.common.telemetry.UTelemetry;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.reports.IReportResult;
import com.ellelia.xtest.reports.ISessionData;
import com.ellelia.xtest.reports.ReportsUtil;
import com.ellelia.xtest.reports.SessionData;
import com.ellelia.xtest.reports.api.IReportGenerationResult;
import com.ellelia.xtest.reports.api.IReportPublisherService;
import com.ellelia.xtest.reports.api.IReportTransformerDescription;
import com.ellelia.xtest.reports.api.IReportTransformerService;
import com.ellelia.xtest.reports.api.IReportsService;
import com.ellelia.xtest.reports.api.ReportPublishConfig;
import com.ellelia.xtest.reports.api.ReportTransformerConfig;
import com.ellelia.xtest.reports.api.ReportType;
import com.ellelia.xtest.reports.internal.transformers.HtmlReportTransformer;
import com.ellelia.xtest.reports.internal.transformers.TransformerUtil;
import com.ellelia.xtest.reports.xml.CustomCharacterSet;
import com.ellelia.xtest.reports.xml.XMLReporterService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.diagnostics.IDiagnosableService;
import com.ellelia.xtest.services.api.diagnostics.ServiceDiagnosticCollector;
import com.ellelia.xtest.services.api.license.ILicenseService;
import com.ellelia.xtest.services.api.license.IParasoftLicensedService;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Service that generates reports from results produced during analysis.
 *
 */
public class ReportsService implements IReportsService, IParasoftLicensedService {

  /**
   * Service context used for license, console, telemetry, publisher lookup and storage-directory
   * resolution.
   */
  private final IParasoftServiceContext _context;
  /**
   * Maps an XML file's absolute path to its parsed session data and the lastModified value read
   * just before parsing; entries are only replaced, never removed.
   */
  private final Map<String, Pair<ISessionData, Long>> _sessionDataCache = new HashMap<String, Pair<ISessionData, Long>>();
  /**
   * Created once when the class loads and handed out by getImageProvider.
   */
  private static final ReportsImageProvider _IMAGE_PROVIDER = ReportsImageProvider.getInstance();
  
  /** XSL suffix used for Eclipse. */
  private static final String ECLIPSE_XSL_SUFFIX = "ecl"; 
  /**
   * Returned by getIdeXslSuffix when USystem.isVStudio() is true; every other case gets the
   * Eclipse suffix.
   */
  private static final String VS_XSL_SUFFIX = "vs";

  /**
   * Create report generation service instance.
   * @param context parent context
   */
  public ReportsService(IParasoftServiceContext context) {
    _context = context;

    // Register custom character sets.
    CustomCharacterSet.initCustomCharacterSets();
  }

  @Override
  public boolean isLicenseEnabled(IParasoftServiceContext context) {
    // A missing license service gives false rather than an exception; true needs both a service
    // and the "XML-Report-Generation" feature enabled.
    ILicenseService licenseService = ServiceUtil.getLicenseService(context);
    if (licenseService != null && licenseService.isEnabled("XML-Report-Generation")) {
      return true;
    }
    return false;
  }
  
  @Override
  public File generateReport( IProgressMonitor monitor,
                              String sReporterId,
                              String sTransformerId,
                              File reportXMLFile,
                              String sReportOutputDir )
    throws IOException
  {
    monitor = ProgressMonitorUtil.nonNull(monitor);
    // Passes an empty report name, which generateReports replaces with "report".
    return generateReport(monitor, sReporterId, sTransformerId, reportXMLFile, sReportOutputDir, "");
  }

  @Override
  public File generateReport( IProgressMonitor monitor,
                              String sReporterId,
                              String sTransformerId,
                              File reportXMLFile,
                              String sReportOutputDir,
                              String sReportName)
    throws IOException {
    // Returns the file behind the result's URL; a null URL or one that cannot become a URI is
    // rethrown as IOException.
    IReportResult result = generateReports(monitor, sReporterId, sTransformerId, reportXMLFile, sReportOutputDir, sReportName);
    // Handle result
    try {
      URL generatedReport = result.getGeneratedReport();
      if (generatedReport == null) {
        throw new IOException("Failed to generate report");
      }
      return new File(generatedReport.toURI());
    } catch (URISyntaxException e) {
      throw new IOException(e.getLocalizedMessage());
    }
  }

  /**
   * Produces the disk report first and returns its result whether publishing runs or not. Coverage
   * monitoring mode and the absence of enabled publishers both stop the run before any publishing.
   */
  private IReportResult generateReports( IProgressMonitor monitor,
                                         String sReporterId,
                                         String sTransformerId,
                                         File reportXMLFile,
                                         String sReportDirPath,
                                         String sReportName )
    throws IOException
  {
    monitor = ProgressMonitorUtil.nonNull(monitor);
    // Both meters start before the try, so the finally block can always stop them and report the
    // elapsed time.
    PerformanceMeter meter = ReportsProfiler.getMeter(getClass(), "ReportsService.generateReports()");
    TelemetryMeter telemetryMeter = new TelemetryMeter();
    meter.start();
    telemetryMeter.start();
    try {
      // A null or unrecognised id resolves to a fresh HTML transformer, so generation never fails
      // for lack of a transformer.
      IReportTransformerService transformer = getReportTransformer(sTransformerId);

      File reportDir = new File(sReportDirPath);
      // An existing directory is accepted as is. If mkdirs fails, for example because a plain file
      // already has that path, the run aborts with IOException.
      if (!reportDir.isDirectory() && !reportDir.mkdirs()) {
        throw new IOException("Can not create reports directory: " + sReportDirPath);
      }

      // Blank or whitespace-only names such as "  " become "report".
      if (UString.isEmptyTrimmed(sReportName)) {
        sReportName = "report";
      }

      ISessionData sessionData = getSessionData(reportXMLFile);
      Properties sessionPreferences = new Properties();
      // The session data is flattened into Properties once and reused by every transformer and
      // publish config below.
      SessionData.write(sessionData, sessionPreferences);
      // The first pass always produces a DISK_REPORT in the caller's directory.
      ReportTransformerConfig reportTransformerConfig = new ReportTransformerConfig(sReportDirPath, sReportName, ReportType.DISK_REPORT, sessionPreferences);
      IReportGenerationResult generationResult = transformer.generateReports(reportXMLFile, reportTransformerConfig);
      if (generationResult == null) {
        // The finally block still records telemetry for this failed run.
        throw new IOException("Report generation result not available for transformer " + transformer);
      }

      // The canonical path is used only for the console message; ReportResult keeps the file as
      // returned.
      String sReportPath = FileUtil.getCanonicalPath(generationResult.getReportFile());

      // Note: don't display a path to the XML report if we're in coverage monitoring mode.
      boolean bCoverageMonitoringMode = XMLReporterService.isCoverageMonitoringMode(_context);
      // Printing is skipped only for the transformer with id "xml" while coverage monitoring is
      // on. printReportInfoOnConsole can still suppress the message itself.
      if (!bCoverageMonitoringMode || !"xml".equals(transformer.getId())) {
        printReportInfoOnConsole(_context, transformer.getDisplayName(), sReportPath);
      }
      // Built before the publish branches so every exit returns the same disk-report result.
      IReportResult result = new ReportResult(generationResult.getReportFile(), reportXMLFile);
      // Early exit when coverage monitoring mode is active.
      if (bCoverageMonitoringMode) {
        Logger.getLogger().info("Runtime mode: coverage detected: skipping reports publish.");
        return result;
      }
      List<IReportPublisherService> publishers = TransformerUtil.getEnabledReportPublishers(_context);
      if (publishers.isEmpty()) {
        return result;
      }
      // Record analitics only if there are reporter publishers enabled.
      UTelemetry.reportReportDtpPublishDataEvent(_context, ITelemetryConstants.ReportType.STATIC_UNIT);
      // Hide progress dialog during publish.
      monitor.setDisplayHints(ProgressDisplayHints.doNotShowAtAll());
      // Ten work units per publisher, one subTask(10) each; with 3 publishers the task spans 30
      // units.
      monitor.startTask("", publishers.size() * 10);
      try {
        for (IReportPublisherService publisher : publishers) {
          // Publishers expecting DISK_REPORT get the output from the first pass without
          // regenerating.
          IReportGenerationResult resultToPublish = generationResult;
          ReportType reportType = publisher.getExpectedReportType();
          if (ReportType.DISK_REPORT != reportType) {
            // Resolves to reports storage dir / sanitised build id / publisher simple class name,
            // creating it if missing.
            File publisherDir = getPublisherDirectory(_context, publisher.getClass().getSimpleName(), sessionData.getBuildId());
            if (publisher instanceof IDiagnosableService) {
              // Diagnostics are gathered before this publisher's report is generated.
              ServiceDiagnosticCollector.collect(publisher, _context);
            }
            // For email the directory is emptied, so it holds only the output generated next.
            if (ReportType.EMAIL_REPORT == reportType) {
              // Delete the whole directory contents before storing report for the email publisher.
              IOUtils.emptyDirectory(publisherDir);
            }
            reportTransformerConfig = new ReportTransformerConfig(publisherDir.getAbsolutePath(), sReportName, reportType, sessionPreferences);
            resultToPublish = transformer.generateReports(reportXMLFile, reportTransformerConfig);
          }
          // Carries the caller's ids as given, so a null transformer id stays null here even
          // though a default transformer was used.
          ReportPublishConfig publishConfig = new ReportPublishConfig(sReporterId, sTransformerId, sessionPreferences);
          try{
            // Any Throwable from one publisher is logged, so later publishers still run and the
            // disk result is still returned.
            publisher.publishReports(resultToPublish, publishConfig, monitor.subTask(10));
          }catch(Throwable thr){
            // Protect service execution by catching all exceptions and errors.
            Logger.getLogger().error(thr);
          }
        }
        return result;
      } finally {
        // Ends the publish task even when generation for a publisher throws.
        monitor.endTask(); // ends progress monitor
      }
    } finally {
      meter.stop();
      telemetryMeter.stop();
      // Reports the caller's transformer id, not the resolved transformer's, together with the
      // total elapsed time.
      reportReportGenerateDataTelemetryEvent(sTransformerId, telemetryMeter.getTotalTime());
    }
  }

  private ISessionData getSessionData(File reportXMLFile) {
    // Cache hit needs the same absolute path and an unchanged lastModified; rewriting the file
    // changes the timestamp, so the file is read again and its cache entry replaced.
    String xmlPath = reportXMLFile.getAbsolutePath();
    // File.lastModified returns 0 for a missing file, so it matches an entry stored with 0.
    long lastModified = reportXMLFile.lastModified();
    Pair<ISessionData, Long> sessionInfo = _sessionDataCache.get(xmlPath);
    if (sessionInfo != null && lastModified == sessionInfo.getSecond()) {
      return sessionInfo.getFirst();
    }
    ISessionData sessionData = SessionData.readSessionData(reportXMLFile);
    _sessionDataCache.put(xmlPath, new Pair<ISessionData, Long>(sessionData, lastModified));
    return sessionData;
  }


  private void reportReportGenerateDataTelemetryEvent(String transformerId, long totalTime){
    // One event per generateReports call carrying the transformer id and total time in
    // milliseconds as measured by TelemetryMeter.
    TelemetryEvent event = new TelemetryEvent("xtest.report.generate.data");
    event.addProperty("xtest.report.format", transformerId);
    event.addMetric("xtest.report.generate.time", totalTime);
    UTelemetry.reportEvent(event, _context);    
  }

  
  @Override
  public IReportTransformerDescription[] getAvailableTransformers() {
    // Returns contributed transformers plus the built-in HTML transformer, which is appended only
    // when no contributed one has the same id.
    List<IReportTransformerService> transformersList;
    
    // Get contributed report transformers
    transformersList = ServiceUtil.getServices(IReportTransformerService.class, _context);
    if (transformersList.isEmpty()) {
      // An empty lookup result is swapped for a new ArrayList before the default may be added to
      // it.
      transformersList = new ArrayList<IReportTransformerService>();
    }
    // Check if internal default report transformer is enabled.
    IReportTransformerService defaultReportTransformer = getDefaultReportTransformer();
    boolean bDefaultFound = false;
    for (IReportTransformerService iReportTransformerService : transformersList) {
      if (iReportTransformerService.getId().equals(defaultReportTransformer.getId())) {
        bDefaultFound = true;
        break;
      }
    }
    if (!bDefaultFound) {
      transformersList.add(defaultReportTransformer);
    }

    return transformersList.toArray(new IReportTransformerDescription[transformersList.size()]);
  }

  /**
   * Display message with generated report information in console window.
   * @param sReportType transformer used to generate report
   * @param sReportPath path to generated report
   */
  public static void printReportInfoOnConsole(IParasoftServiceContext context, String sReportType, String sReportPath) {
    // Skips the message only when the display name equals "xml" ignoring case and the run is
    // IDE-controlled; otherwise writes it at HIGH severity.
    boolean bRunInIDE = IdeRuntimeUtil.isIdeControlled(context);
    if ("xml".equalsIgnoreCase(sReportType) && bRunInIDE) {
      return; // we don't want to overwhelm the console
    }
    ConsoleServiceUtil.getConsoleSafe(context).writeln(NLS.getFormatted(Messages.GENERATED_REPORT, sReportType, sReportPath), MessageSeverity.HIGH);
  }

  /**
   * Get report transformer for given transformer ID. Returns default transformer if null or
   * invalid ID is given.
   */
  private IReportTransformerService getReportTransformer(String sTransformerId) {
    // A null id goes straight to the default; an unknown id falls back after the lookup returns
    // null.
    if (sTransformerId == null) {
      return getDefaultReportTransformer();
    }

    IReportTransformerService transformer = TransformerUtil.getReportTransformer(sTransformerId, _context);
    if (transformer == null) {
      transformer = getDefaultReportTransformer();
    }
    return transformer;
  }

  /**
   * Builds a new transformer on each call; nothing is cached, so two calls return distinct
   * objects.
   */
  private synchronized IReportTransformerService getDefaultReportTransformer() {
    return new HtmlReportTransformer(_context);
  }

  private static File getPublisherDirectory(IParasoftServiceContext context, String sPublisher, String sBuildId) {
    File reportsDir = ReportsUtil.getReportsStorageDir(context);
    // Characters invalid in file names are replaced in the build id, so it can serve as a
    // directory name.
    File buildDir = new File(reportsDir, FileUtil.replaceInvalidFileNameChars(sBuildId));
    File publisherDir = new File(buildDir, sPublisher);
    // Created on demand; an existing directory is reused with its contents kept, and only email
    // publishing empties it.
    if (!publisherDir.exists()) {
      publisherDir.mkdirs();
    }
    return publisherDir;
  }
  
  
  public static String getIdeXslSuffix() {
    if( USystem.isVStudio() ) {
      return VS_XSL_SUFFIX;
    }
    return ECLIPSE_XSL_SUFFIX;
  }
  

  /** @return image provider for reports plugin */
  public static ReportsImageProvider getImageProvider() {
    return _IMAGE_PROVIDER;
  }
}
