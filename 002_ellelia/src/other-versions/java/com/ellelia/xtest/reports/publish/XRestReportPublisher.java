/*
 * Publishes XML test reports to a DTP server as a multipart HTTP POST. isPublishEnabled gates
 * publishing by checking the preference flag, DTP availability and the upload license in that
 * order, writing each refusal message through the console. publishReports then builds PublishData
 * with PublishDataFactory and creates an XRestPublisherClient through createClient. It uploads the
 * file through that client. createClient prefers the zip-capable "dataCollectorV2" service and
 * falls back to "dataCollector", and the chosen service decides whether XRestPublisherClient zips
 * the report before sending it. Upload failures are reported on the console and logged rather than
 * thrown.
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
import com.ellelia.xtest.reports.api.ReportPublishInfo;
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
 * Publishes test reports to a DTP server, the reports will be published by doing an HTTP post of
 * an XML report while sending all the mandatory information.
 * Method isPublishEnabled will return false if:
 * <br> -> Publish not enabled from prefs
 * <br> -> DTP service is not enabled
 * <br> -> Publishing results is not licensed
 *
 */
public class XRestReportPublisher implements IReportPublisherService {

  /**
   * Called when report to publish is selected by transformer.
   * Checks if publishing is enabled and DTP is available and licensed. If not, a message will be shown
   * through the console.
   */
  @Override
  public boolean isPublishEnabled( IParasoftServiceContext context ) {
    Logger.getLogger().info( "XRestReportPublisher - checking enabled state with property: " + "report.dtp.publish" ); //$NON-NLS-1$ //$NON-NLS-2$
    Properties settings = context.getPreferences();
    String sProperty = settings.getProperty( "report.dtp.publish" ); //$NON-NLS-1$
    // parseBoolean treats a missing value, or anything other than "true" in any case, as disabled.
    boolean bEnabled = Boolean.parseBoolean( sProperty );
    Logger.getLogger().info( "\t\tenabled state:" + bEnabled ); //$NON-NLS-1$
    if( !bEnabled ) {
      boolean bRunInIDE = IdeRuntimeUtil.isIdeControlled( context );
      // The wording differs when the run is controlled by an IDE, but both messages name the same
      // property.
      String sMessage = bRunInIDE
                        ? NLS.getFormatted( Messages.SENDING_TO_DTP_DISABLED_IN_IDE, "report.dtp.publish" ) //$NON-NLS-1$
                        : NLS.getFormatted( Messages.SENDING_TO_DTP_DISABLED, "report.dtp.publish" ); //$NON-NLS-1$
      ConsoleUtil.writeMessageOnce( context, sMessage, SHOWN_DISABLED_MSG );
      return false;
    }

    // Source control configuration is checked only once publishing is switched on, and a mismatch
    // is reported as a setup problem without stopping the publish.
    verifySourceControlFlags( context );

    DtpPreferences dtpPreferences = new DtpPreferences( context );
    if( !dtpPreferences.isEnabled() ) {
      // An empty server name means DTP was never configured and the user is told. Otherwise only a
      // debug line is logged, since the disabled state there is attributed to OIDC not being ready
      // yet.
      if( UString.isEmpty( dtpPreferences.getServerName() ) ) {
        ConsoleUtil.writeMessageOnce( context, Messages.PUBLISH_REPORT_SPECIFIED_BUT_NO_DTP_SERVER, SHOWN_NO_DTP_MSG );
      } else {
        Logger.getLogger().debug( "DTP not available due to oidc not being ready yet." );
      }
      return false;
    }

    // Check if the user has the right license feature for publishing results.
    if( !isLicenseEnabled( context ) ) {
      ConsoleUtil.writeMessageOnce( context, Messages.DTP_PUBLISH_NO_LICENCE, SHOWN_NO_DTP_LIC_MSG );
      return false;
    }

    return true;
  }

  private boolean isLicenseEnabled( IParasoftServiceContext oServiceContext ) {
    ILicenseService oLicService = ServiceUtil.getLicenseService( oServiceContext );
    // Publishing requires the "Team-Share-Results-Upload" feature, and a missing license service
    // counts as unlicensed.
    if( oLicService != null && oLicService.isEnabled( "Team-Share-Results-Upload" ) ) { //$NON-NLS-1$
      return true;
    }
    return false;
  }

  /**
   * Report an error when scontrol is enabled but details flag is off.
   * 
   * @param context service context
   */
  private static void verifySourceControlFlags( IParasoftServiceContext context ) {
    IScmService oScmService = ServiceUtil.getService( IScmService.class, context );
    boolean bReportScontrol = SourceControlProcessor.isShowDetailsFlagOn( context );
    boolean bScontrolServiceEnabled = oScmService != null && oScmService.isEnabled();

    if( bScontrolServiceEnabled && !bReportScontrol ) {
      SetupProblemsUtil.reportSourceControlMisconfig( Messages.SCONTROL_SETTINGS_PROBLEM, context );
    }
  }

  /**
   * Publishes test report to DTP server using XREST protocol.
   */
  @Override
  public void publishReports( ReportPublishInfo oPublishInfo,
                              IParasoftServiceContext oServiceContext,
                              IProgressMonitor oMonitor ) throws IOException {
    if( oPublishInfo == null ) {
      Logger.getLogger().warn( "Null publish info recieved!" ); //$NON-NLS-1$
      return;
    }
    String sTransformerId = oPublishInfo.getTransformerId();
    // The transformer id is compared case-insensitively, so "XML" also passes, and every other
    // report type is silently skipped.
    if( !"xml".equalsIgnoreCase( sTransformerId ) ) { //$NON-NLS-1$
      // only XML reports can be published
      return;
    }

    IReportInfo reportInfo = oPublishInfo.getReportInfo();
    if( reportInfo == null ) {
      Logger.getLogger().warn( "Invalid report to publish" ); //$NON-NLS-1$
      return;
    }
    File oXmlFile = reportInfo.getReportFile();
    if( oXmlFile == null ) {
      Logger.getLogger().warn( "Invalid report to publish" ); //$NON-NLS-1$
      return;
    }

    // The monitor is replaced with a non-null one before use, and the task has a single unit that
    // ends after the upload attempt whether or not a client was obtained.
    oMonitor = ProgressMonitorUtil.nonNull( oMonitor );
    final IConsole oConsole = ConsoleServiceUtil.getConsoleSafe( oServiceContext );
    oMonitor.startTask( Messages.PUBLISHING_TO_DTP, 1 );
    Logger.getLogger().info( "XRestReportPublisher - starting report publish" ); //$NON-NLS-1$
    Logger.getLogger().info( "\t\tpublishing report: " + oXmlFile );//$NON-NLS-1$
    Logger.getLogger().info( "       publishing report file size: " + oXmlFile.length() ); //$NON-NLS-1$

    PublishData oPublishData = PublishDataFactory.createData( oPublishInfo, oServiceContext );
    XRestPublisherClient oClient = createClient( oServiceContext, oConsole );
    if( oClient != null ) {
      // publish handles its own exceptions, so upload failures leave the monitor to reach endTask.
      oClient.publish( oPublishData, oXmlFile, oConsole );
    }
    else {
      oConsole.writeln( Messages.PUBLISHING_REPORT_FAILED, MessageSeverity.HIGH );
      Logger.getLogger().info( "Unable to publish - got null XRestPublisherClient" ); //$NON-NLS-1$
    }
    oMonitor.endTask();
  }

  /**
   * Creates a client that carries out the requests over HTTP according to XREST protocol.
   */
  private static XRestPublisherClient createClient( IParasoftServiceContext oServiceContext,
                                                    IConsole oConsole ) {
    Logger.getLogger().info( "Getting " + IDtpServiceRegistry.class.getSimpleName() ); //$NON-NLS-1$
    IDtpServiceRegistry dtpRegistry = ServiceUtil.getService( IDtpServiceRegistry.class, oServiceContext );
    if( dtpRegistry == null ) {
      Logger.getLogger().warn( "Unable to find " + IDtpServiceRegistry.class.getSimpleName() + " service" ); //$NON-NLS-1$ //$NON-NLS-2$
      return null;
    }

    try {
      // Services are tried in order: "dataCollectorV2" accepts zipped uploads, while the older
      // "dataCollector" gets the raw XML with zip support switched off. If neither URI exists, the
      // console message is written and null is returned.
      URI oDataCollectorService = dtpRegistry.getServiceURI( "dataCollectorV2" ); //$NON-NLS-1$
      boolean bZipSupport = true;
      if( oDataCollectorService == null ) {
        oDataCollectorService = dtpRegistry.getServiceURI( "dataCollector" ); //$NON-NLS-1$
        if( oDataCollectorService == null ) {
          Logger.getLogger().warn( "No datacollector service URI available, cannot publish to DTP" ); //$NON-NLS-1$
          String sMessage = NLS.getFormatted( Messages.PUBLISHING_REPORT_FAIL_NO_SERVICE, "dataCollector" ); //$NON-NLS-1$
          ConsoleUtil.writeMessageOnce( oServiceContext, sMessage, MessageSeverity.LOW, SHOWN_NO_COLLECTOR_MSG );
          return null; // not found
        } else {
          bZipSupport = false;
        }
      }
      String sServiceId = bZipSupport ? "dataCollectorV2" : "dataCollector"; //$NON-NLS-1$ //$NON-NLS-2$

      Logger.getLogger().info( "Getting URI for " + sServiceId ); //$NON-NLS-1$
      Logger.getLogger().info( "\t\t received URI:" + oDataCollectorService ); //$NON-NLS-1$

      IDtpPreferences prefs = dtpRegistry.getPreferences();
      // The server spec is only used in the console message, e.g. server "dtp" and port 8443 give
      // "dtp:8443".
      String sServerSpec = prefs.getServerName() + ':' + prefs.getPort();
      // Get parasoft DTP project name parameter, replace null to avoid exceptions
      String sProject = UString.getNotNull( prefs.getProject() );
      String sUser = prefs.getUser();

      // Set default project if not set
      if( "".equals( sProject ) ) { //$NON-NLS-1$
        sProject = Messages.DEFAULT_PROJECT;
      }

      // Log to console
      String sMessage = NLS.getFormatted( Messages.PUBLISHING_REPORT, sServerSpec, sProject );
      oConsole.writeln( sMessage );

      Logger.getLogger().info( "created XRestPublisherClient" ); //$NON-NLS-1$
      Logger.getLogger().info( "Authorizing for user " + sUser ); //$NON-NLS-1$

      XRestPublisherClient client = new XRestPublisherClient( oDataCollectorService, bZipSupport, oServiceContext, prefs );
      // The project is added as a mandatory parameter of the new client. Publishing itself happens
      // later through publish.
      client.addMandatoryParam( "project", sProject ); //$NON-NLS-1$
      return client;
    }
    catch( DtpException exc ) {
      // A DtpException while resolving services is treated like a missing collector: the same
      // message is written and null is returned.
      Logger.getLogger().warn( exc );
      String sMessage = NLS.getFormatted( Messages.PUBLISHING_REPORT_FAIL_NO_SERVICE, "dataCollector" ); //$NON-NLS-1$
      ConsoleUtil.writeMessageOnce( oServiceContext, sMessage, MessageSeverity.LOW, SHOWN_NO_COLLECTOR_MSG );
      return null;
    }
  }

  @Override
  public String getExpectedReportType() {
    return "disk_report"; //$NON-NLS-1$
  }

  /**
   * Uploads one report to the data collector endpoint given to the constructor, using the
   * authorization provided by XRestAuthorizedClient.
   */
  private static class XRestPublisherClient extends XRestAuthorizedClient {

    /**
     * Set from which collector service was found: true for "dataCollectorV2", which accepts a
     * zipped file part.
     */
    private final boolean _bZipSupport;

    public XRestPublisherClient( URI oEndpointURI, boolean bDataCollectorSupportingZip, IParasoftServiceContext context,
                                 IDtpPreferences dtpPreferences ) {
      super( oEndpointURI, context, dtpPreferences );
      _bZipSupport = bDataCollectorSupportingZip;
    }

    private void publish( PublishData oPublishData, File oXmlFile, IConsole oConsole ) {
      long lStartTime = System.currentTimeMillis();
      try {
        Logger.getLogger().info( "Publishing report" ); //$NON-NLS-1$

        String sFileName = oPublishData.getReportName();
        String sToolId = oPublishData.getToolId();
        MultipartEntryBuilder multipartBuilder = MultipartEntryBuilder.create();

        // With zip support the whole XML is zipped into memory under the report name. Otherwise
        // the file itself is sent as an octet stream. Both forms use the "file" part name and the
        // same file name.
        if( _bZipSupport ) {
          byte[] aZippedXmlContents = ZipUtils.toZipByteArray( sFileName, oXmlFile );
          multipartBuilder.addBinaryBody( "file", aZippedXmlContents, ContentTypes.ZIP_CONTENT_TYPE, sFileName ); //$NON-NLS-1$
        } else {
          multipartBuilder.addBinaryBody( "file", oXmlFile, ContentTypes.APPLICATION_OCTET_STREAM, sFileName ); //$NON-NLS-1$
        }
        multipartBuilder.addTextBody( "tool", sToolId ); //$NON-NLS-1$

        postMultipart( _apiURI, multipartBuilder );

        oConsole.writeln( Messages.PUBLISHING_REPORT_SUCCESS, MessageSeverity.HIGH );

      }
      catch( TimeoutException toe ) {
        String sMessage = NLS.getFormatted( Messages.TIMEOUT_WAS_EXCEEDED, getOperationTimeout() );
        String sConsoleMessage = NLS.getFormatted( Messages.PUBLISHING_REPORT_FAILED_REASON, sMessage );
        oConsole.writeln( sConsoleMessage, MessageSeverity.HIGH );
        Logger.getLogger().error( toe );
      }
      catch( ResponseWithContentException rce ) {
        // When the server response yields a message, it is embedded in the failure text. Otherwise
        // the generic failure is shown.
        String sMessage = getMessage( rce );
        if( sMessage != null ) {
          String sConsoleMessage = NLS.getFormatted( Messages.PUBLISHING_REPORT_FAILED_REASON, sMessage );
          oConsole.writeln( sConsoleMessage, MessageSeverity.HIGH );
        }
        else {
          oConsole.writeln( Messages.PUBLISHING_REPORT_FAILED, MessageSeverity.HIGH );
        }
      }
      catch( Exception exc ) {
        oConsole.writeln( Messages.PUBLISHING_REPORT_FAILED, MessageSeverity.HIGH );
        Logger.getLogger().error( exc );
      }
      finally {
        // The finally block logs the elapsed milliseconds for success and failure alike.
        long lEndTime = System.currentTimeMillis();
        Logger.getLogger().info( "Publishing report ended, total time :" + (lEndTime - lStartTime) + " [ms]" ); //$NON-NLS-1$ //$NON-NLS-2$
      }
    }
  }

  /**
   * These ids identify each console message to ConsoleUtil.writeMessageOnce, so each distinct
   * refusal or missing-service message has its own id.
   */
  private static final String SHOWN_DISABLED_MSG = "report_publisher_disabled_msg"; //$NON-NLS-1$
  private static final String SHOWN_NO_DTP_MSG = "report_publisher_no_dtp_msg"; //$NON-NLS-1$
  private static final String SHOWN_NO_DTP_LIC_MSG = "report_publisher_no_dtp_lic_msg"; //$NON-NLS-1$
  private static final String SHOWN_NO_COLLECTOR_MSG = "report_publisher_no_data_collector_msg"; //$NON-NLS-1$

}
