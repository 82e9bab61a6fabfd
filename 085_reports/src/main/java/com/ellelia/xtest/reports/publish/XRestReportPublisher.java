/*
 * Publishes XML reports to a DTP data collector service. isPublishEnabled checks, in order, the
 * "report.dtp.publish" preference, the DTP preferences and the "Team-Share-Results-Upload" license
 * feature. When a check fails it writes a console message keyed by one of the SHOWN_* ids.
 * publishReports validates its inputs and builds PublishData, then asks createClient for an
 * XRestPublisherClient. createClient finds the collector URI in the DTP service registry, and the
 * client posts the report as a multipart request. Whether the report is zipped or sent raw depends
 * on which collector version the registry offered.
 */
package com.ellelia.xtest.reports.publish;

import com.ellelia.xtest.common.api.MessageSeverity;
import com.ellelia.xtest.common.api.console.ConsoleServiceUtil;
import com.ellelia.xtest.common.api.console.IConsole;
import com.ellelia.xtest.common.api.progress.IProgressMonitor;
import com.ellelia.xtest.common.api.progress.ProgressMonitorUtil;
import com.ellelia.xtest.common.console.ConsoleUtil;
import com.ellelia.xtest.common.dtp.DtpException;
import com.ellelia.xtest.common.dtp.DtpPreferences;
import com.ellelia.xtest.common.dtp.IDtpPreferences;
import com.ellelia.xtest.common.dtp.IDtpServiceRegistry;
import com.ellelia.xtest.common.dtp.XRestAuthorizedClient;
import com.ellelia.xtest.common.httpclient.ContentTypes;
import com.ellelia.xtest.common.httpclient.MultipartEntryBuilder;
import com.ellelia.xtest.common.httpclient.ResponseWithContentException;
import com.ellelia.xtest.common.io.ZipUtils;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.problems.SetupProblemsUtil;
import com.ellelia.xtest.common.runner.IdeRuntimeUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.reports.api.IReportInfo;
import com.ellelia.xtest.reports.api.IReportPublisherService;
import com.ellelia.xtest.reports.api.ReportPublishConfig;
import com.ellelia.xtest.reports.api.ReportType;
import com.ellelia.xtest.results.sourcecontrol.SourceControlProcessor;
import com.ellelia.xtest.scontrol.api.IScmService;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;
import com.ellelia.xtest.services.api.license.ILicenseService;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.Properties;
import java.util.concurrent.TimeoutException;

/**
 * Publisher class for publishing report to DTP server.
 */
public class XRestReportPublisher implements IReportPublisherService {

  /**
   * Source of preferences, services and console for every enablement check and publish call.
   */
  private final IParasoftServiceContext _context;

  /**
   * Ids passed to ConsoleUtil.writeMessageOnce alongside each warning, one id per distinct
   * message.
   */
  private static final String SHOWN_DISABLED_MSG = "report_publisher_disabled_msg";
  private static final String SHOWN_NO_DTP_MSG = "report_publisher_no_dtp_msg";
  private static final String SHOWN_NO_DTP_LIC_MSG = "report_publisher_no_dtp_lic_msg";
  private static final String SHOWN_NO_COLLECTOR_MSG = "report_publisher_no_data_collector_msg";

  XRestReportPublisher(IParasoftServiceContext context) {
    _context = context;
  }

  @Override
  public boolean isPublishEnabled() {
    Logger.getLogger().info("XRestReportPublisher - checking enabled state with property: " + "report.dtp.publish");
    
    final Properties settings = _context.getPreferences();
    final String sProperty = settings.getProperty("report.dtp.publish");

    // Boolean.parseBoolean returns false for null or any text other than "true" in any case, so a
    // missing property disables publishing.
    final boolean bEnabled = Boolean.parseBoolean(sProperty);
    Logger.getLogger().info("       enabled state:" + bEnabled);
    
    if (!bEnabled) {
      // Picks the IDE or non-IDE wording of the same warning; both variants are formatted with the
      // property name.
      final boolean bRunInIDE = IdeRuntimeUtil.isIdeControlled(_context);
      final String sMessage = bRunInIDE ? NLS.getFormatted(Messages.SENDING_TO_DTP_DISABLED_IN_IDE, "report.dtp.publish")
          : NLS.getFormatted(Messages.SENDING_TO_DTP_DISABLED, "report.dtp.publish");

      ConsoleUtil.writeMessageOnce(_context, sMessage, SHOWN_DISABLED_MSG);

      return false;
    } else {
      // Runs only once the property is on; it may report a setup problem but never changes the
      // returned result.
      verifySourceControlFlags(_context);
    }

    DtpPreferences dtpPreferences = new DtpPreferences(_context);
    // An empty server URL means DTP is not configured, so the user is warned. A non-empty URL is
    // only logged at debug level, and the method returns false in both cases.
    if (!dtpPreferences.isEnabled()) {
      if (UString.isEmpty(dtpPreferences.getServerUrl())) {         
        ConsoleUtil.writeMessageOnce(_context, Messages.PUBLISH_REPORT_SPECIFIED_BUT_NO_DTP_SERVER, SHOWN_NO_DTP_MSG);
      }
      else{
        Logger.getLogger().debug("DTP not available due to oidc not being ready yet.");
      }
      return false;
    }

    // Checked last, so the license message appears only when both the property and DTP are
    // enabled.
    if (!isLicenseEnabled()) {
      ConsoleUtil.writeMessageOnce(_context, Messages.DTP_PUBLISH_NO_LICENCE, SHOWN_NO_DTP_LIC_MSG);

      return false;
    }

    return true;
  }

  private boolean isLicenseEnabled() {
    final ILicenseService licenseService = ServiceUtil.getLicenseService(_context);

    // A missing license service counts as unlicensed.
    if (licenseService != null && licenseService.isEnabled("Team-Share-Results-Upload")) {
      return true;
    }
    return false;
  }

  private static void verifySourceControlFlags(IParasoftServiceContext context) {
    IScmService scontrolService = ServiceUtil.getService(IScmService.class, context);
    final boolean bReportScontrol = SourceControlProcessor.isShowDetailsFlagOn(context);
    final boolean bScontrolServiceEnabled = scontrolService != null && scontrolService.isEnabled();

    // Only one combination is reported: the SCM service is enabled but the show-details flag is
    // off. The reverse combination passes silently.
    if (bScontrolServiceEnabled && !bReportScontrol) {
      SetupProblemsUtil.reportSourceControlMisconfig(Messages.SCONTROL_SETTINGS_PROBLEM, context);
    }
  }

  @Override
  public void publishReports(IReportInfo reportInfo, ReportPublishConfig publishConfig, IProgressMonitor monitor) throws IOException {
    // The early returns happen before the monitor is touched. A null config is logged, a non-xml
    // transformer returns without logging, and a missing report or file is logged.
    if (publishConfig == null) {
      Logger.getLogger().warn("Null publish info recieved!");
      return;
    }

    final String sTransformerId = publishConfig.getTransformerId();
    // Only reports produced by the "xml" transformer are published; output of any other
    // transformer is ignored.
    if (!("xml".equalsIgnoreCase(sTransformerId))) {
      return;
    }

    if (reportInfo == null) {
      Logger.getLogger().warn("Invalid report to publish");
      return;
    }

    File reportFile = reportInfo.getReportFile();
    if (reportFile == null) {
      Logger.getLogger().warn("Invalid report to publish");
      return;
    }

    // Replaces a null monitor so startTask and endTask below can be called without null checks.
    monitor = ProgressMonitorUtil.nonNull(monitor);
    final IConsole console = ConsoleServiceUtil.getConsoleSafe(_context);
    monitor.startTask(Messages.PUBLISHING_TO_DTP, 1L);
    Logger.getLogger().info("XRestReportPublisher - starting report publish");
    Logger.getLogger().info("       publishing report: " + reportFile);
    Logger.getLogger().info("       publishing report file size: " + reportFile.length());
    
    final PublishData publishData = PublishDataFactory.createData(reportInfo, publishConfig, _context);
    final XRestPublisherClient client = createClient(_context, console);
    // A null client means createClient already logged the cause; this adds a generic failure line
    // on the console.
    if (client != null) {
      // publish catches all of its own exceptions and reports them to the console, so no upload
      // failure propagates from here.
      client.publish(publishData, reportFile, console);
    } else {
      console.writeln(Messages.PUBLISHING_REPORT_FAILED, MessageSeverity.HIGH);
      Logger.getLogger().info("Unable to publish - got null XRestPublisherClient");
    }
    monitor.endTask();
  }  

  /**
   * Returns null when the registry is absent, when neither collector URI exists, or when a
   * DtpException is thrown. Otherwise it writes the target server and project to the console and
   * returns a client carrying the project parameter.
   */
  private static XRestPublisherClient createClient(IParasoftServiceContext context, IConsole console) {
    Logger.getLogger().info("Getting IDtpServiceRegistry");
    final IDtpServiceRegistry registry = ServiceUtil.getService(IDtpServiceRegistry.class, context);
    if (registry == null) {
      Logger.getLogger().warn("Unable to find IDtpServiceRegistry service");
      return null;
    }
    try {
      boolean bSupportingZip = true;
      // The V2 collector is preferred; bSupportingZip records which collector was found and later
      // selects the upload format.
      URI serviceURI = registry.getServiceURI("dataCollectorV2");
      if (serviceURI == null) {
        // fall back to the older collector which does not accept zipped reports
        bSupportingZip = false;
        serviceURI = registry.getServiceURI("dataCollector");
        if (serviceURI == null) {
          Logger.getLogger().warn("No datacollector service URI available, cannot publish to DTP");
          final String sMessage = NLS.getFormatted(Messages.PUBLISHING_REPORT_FAIL_NO_SERVICE, "dataCollector");
          ConsoleUtil.writeMessageOnce(context, sMessage, MessageSeverity.LOW, SHOWN_NO_COLLECTOR_MSG);
          return null;
        }
      }
      // For example, if "dataCollectorV2" resolves, uploads are zipped. If only "dataCollector"
      // resolves, the raw file is sent.
      final String serviceId = bSupportingZip ? "dataCollectorV2" : "dataCollector";
      Logger.getLogger().info("Getting URI for " + serviceId);
      Logger.getLogger().info("        received URI:" + serviceURI);
      final IDtpPreferences prefs = registry.getPreferences();
      final String sServerSpec = prefs.getServerUrl();
      String sProject = UString.getNotNull(prefs.getProject());
      String sUser = prefs.getUser();

      // An empty project name falls back to Messages.DEFAULT_PROJECT, both in the console message
      // and in the mandatory project parameter.
      if ("".equals(sProject)) {
        sProject = Messages.DEFAULT_PROJECT;
      }

      String sMessage = NLS.getFormatted(Messages.PUBLISHING_REPORT, sServerSpec, sProject);
      console.writeln(sMessage);
      Logger.getLogger().info("created XRestPublisherClient");

      Logger.getLogger().info("Authorizing for user " + sUser);
      XRestPublisherClient publisher = new XRestPublisherClient(serviceURI, bSupportingZip, context,  prefs);

      // Registered on the client as a mandatory "project" parameter rather than added to the
      // multipart body in publish.
      publisher.addMandatoryParam("project", sProject);
      return publisher;

    } catch (DtpException dtpe) {
      Logger.getLogger().warn(dtpe);
      final String sFailMessage = NLS.getFormatted(Messages.PUBLISHING_REPORT_FAIL_NO_SERVICE, "dataCollector");
      ConsoleUtil.writeMessageOnce(context, sFailMessage, MessageSeverity.LOW, SHOWN_NO_COLLECTOR_MSG);
      return null;
    }
  }

  @Override
  public ReportType getExpectedReportType() {
    // The publisher reads the report from its file on disk, so it expects a disk report.
    return ReportType.DISK_REPORT;
  }

  /**
   * Authorized client that adds the zip-or-raw choice and the upload step; it posts to _apiURI,
   * inherited from the superclass.
   */
  private static class XRestPublisherClient extends XRestAuthorizedClient {

    private final boolean _bZipSupport;

    public XRestPublisherClient(URI endpointURI, boolean bZip, IParasoftServiceContext context, IDtpPreferences prefs) {
      super(endpointURI, context, prefs);
      _bZipSupport = bZip;
    }

    /**
     * Builds a multipart request with a "file" part and a "tool" part and posts it. Any exception
     * is caught and turned into a HIGH-severity console line, and the elapsed time is always
     * logged.
     */
    private void publish(PublishData publishData, File xmlFile, IConsole console) {
      long start = System.currentTimeMillis();
      try {
        Logger.getLogger().info("Publishing report");
        final String sFileName = publishData.getReportName();
        final String sToolId = publishData.getToolId();
        final MultipartEntryBuilder builder = MultipartEntryBuilder.create();
        if (_bZipSupport) {
          // The report is zipped in memory into a single entry named after the report, and the
          // part is sent with the ZIP content type.
          byte[] aZippedXmlContents = ZipUtils.toZipByteArray(sFileName, xmlFile);
          builder.addBinaryBody("file", aZippedXmlContents, ContentTypes.ZIP_CONTENT_TYPE, sFileName);
        } else {
          builder.addBinaryBody("file", xmlFile, ContentTypes.APPLICATION_OCTET_STREAM, sFileName);
        }
        builder.addTextBody("tool", sToolId);
        postMultipart(_apiURI, builder);
        console.writeln(Messages.PUBLISHING_REPORT_SUCCESS, MessageSeverity.HIGH);
      } catch (TimeoutException toe) {
        String sMessage = NLS.getFormatted(Messages.TIMEOUT_WAS_EXCEEDED, getOperationTimeout());
        String sConsoleMessage = NLS.getFormatted(Messages.PUBLISHING_REPORT_FAILED_REASON, sMessage);
        console.writeln(sConsoleMessage, MessageSeverity.HIGH);
        Logger.getLogger().error(toe);
      } catch (ResponseWithContentException rce) {
        // Uses the message extracted from the server response when there is one; otherwise the
        // generic failure text is shown. This path writes to the console without logging.
        final String sMessage = getMessage(rce);
        if (sMessage != null) {
          String sConsoleMessage = NLS.getFormatted(Messages.PUBLISHING_REPORT_FAILED_REASON, sMessage);
          console.writeln(sConsoleMessage, MessageSeverity.HIGH);
        } else {
          console.writeln(Messages.PUBLISHING_REPORT_FAILED, MessageSeverity.HIGH);
        }
      } catch (Exception exc) {
        console.writeln(Messages.PUBLISHING_REPORT_FAILED, MessageSeverity.HIGH);
        Logger.getLogger().error(exc);
      } finally {
        // Runs on success and on every failure path, so each publish attempt logs its duration.
        long end = System.currentTimeMillis();
        Logger.getLogger().info("Publishing report ended, total time :" + (end - start) + " [ms]");
      }
    }
  }
}
