/*
 * Turns a ReportPublishInfo into the PublishData that the publisher sends, choosing a builder from
 * the reporter id. Most branches decode the session parameters with SessionData.readSessionData.
 * They derive the tool id through getParasoftTool, which maps any controller id outside
 * PARASOFT_ANALYZER_IDS to "xtest". The main report gets a generated XML name with host, user and
 * session tag. Coverage and metrics reports share a name made from the report file and build id.
 * Unknown reporters use the file name, the current time and the running analyzer's id.
 */
package com.ellelia.xtest.reports.publish;

import com.ellelia.xtest.analyzers.api.IAnalyzerInfo;
import com.ellelia.xtest.analyzers.api.IAnalyzerService;
import com.ellelia.xtest.common.SystemInfoUtil;
import com.ellelia.xtest.common.api.variables.IVariablesResolver;
import com.ellelia.xtest.common.preferences.GeneralPreferences;
import com.ellelia.xtest.common.variables.VariablesResolverUtil;
import com.ellelia.xtest.reports.ISessionData;
import com.ellelia.xtest.reports.ReportSettings;
import com.ellelia.xtest.reports.ReportsUtil;
import com.ellelia.xtest.reports.SessionData;
import com.ellelia.xtest.reports.api.ReportPublishInfo;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.util.Properties;

/**
 * Creates a PublishData object that can be published to DTP
 * instances, the actual object is created based on the reporter id
 * that this publish info corresponds to.
 */
final class PublishDataFactory {

  private PublishDataFactory() {}


  /**
   * Reporter ids are compared exactly and case-sensitively, so any other spelling or a null id
   * goes to createUnrecognizedData.
   */
  public static PublishData createData( ReportPublishInfo oPublishInfo, IParasoftServiceContext context ) {
    String sReporterId = oPublishInfo.getReporterId();
    if( "transformerReporter".equals( sReporterId ) ) { //$NON-NLS-1$
      return createMainReportData( oPublishInfo, context );
    }
    else if( "CoverageReporter".equals( sReporterId ) ) { //$NON-NLS-1$
      return createCoverageData( oPublishInfo );
    }
    else if( "MetricsReporter".equals( sReporterId ) ) { //$NON-NLS-1$
      return createMetricsData( oPublishInfo );
    }
    else {
      return createUnrecognizedData( oPublishInfo );
    }
  }

  private static PublishData createMainReportData( ReportPublishInfo oPublishInfo, IParasoftServiceContext oContext ) {
    Properties props = oPublishInfo.getSessionParameters();
    IVariablesResolver varResolver = VariablesResolverUtil.getGlobalVariablesResolver();
    // ReportSettings is built here only so ReportsUtil.getSessionTag can resolve the session tag
    // against the current settings and global variables.
    ReportSettings reportSettings = new ReportSettings( oContext, varResolver );
    ISessionData sessionData = SessionData.readSessionData( props );
    long lSessionStartTime = sessionData.getSessionStartTime();
    String sSessionTag = ReportsUtil.getSessionTag( sessionData.getSessionTag(), reportSettings );
    String sControllerId = sessionData.getControllerId();
    String sToolId = getParasoftTool( sControllerId );
    String sHostName = SystemInfoUtil.getHostName();
    String sUserName = GeneralPreferences.getDefaultUserName();
    Logger.getLogger().info( "       controller id: " + sControllerId ); //$NON-NLS-1$
    Logger.getLogger().info( "       publishing tool id: " + sToolId ); //$NON-NLS-1$
    Logger.getLogger().info( "       publishing host name: " + sHostName ); //$NON-NLS-1$
    Logger.getLogger().info( "       publishing user name: " + sUserName ); //$NON-NLS-1$
    // The report name combines host, session start time, the "xml" extension, session tag and
    // user, so the name varies with those values, including the session start time.
    String sXmlReportName = ReportsUtil.generateReportName( sHostName, lSessionStartTime, "xml", sSessionTag, sUserName ); //$NON-NLS-1$
    return new PublishData( sXmlReportName, sToolId, null, lSessionStartTime, sSessionTag,
                            sHostName, sUserName );
  }

  private static PublishData createCoverageData( ReportPublishInfo oPublishInfo ) {
    return createDefaultData( oPublishInfo );
  }

  private static PublishData createMetricsData( ReportPublishInfo oPublishInfo ) {
    return createDefaultData( oPublishInfo );
  }

  /**
   * The name is the report file name plus "_" and the build id, e.g. "coverage.xml" with build
   * "b42" gives "coverage.xml_b42". Tag, host and user stay null.
   */
  private static PublishData createDefaultData( ReportPublishInfo oPublishInfo ) {
    File oReportFile = oPublishInfo.getReportInfo().getReportFile();
    Properties props = oPublishInfo.getSessionParameters();

    ISessionData sessionData = SessionData.readSessionData( props );
    long lSessionStartTime = sessionData.getSessionStartTime();
    String sAnalyzer = sessionData.getControllerId();
    String sTool = getParasoftTool( sAnalyzer );

    return new PublishData( oReportFile.getName() + "_" + sessionData.getBuildId(), //$NON-NLS-1$ 
                            sTool, null, lSessionStartTime, null, null, null );
  }

 
  /**
   * Creates a PublishData based on the report's name, the current
   * time and the id of the available analyzer.
   */
  private static PublishData createUnrecognizedData( ReportPublishInfo oPublishInfo ) {
    File oReportFile = oPublishInfo.getReportInfo().getReportFile();
    // The tool id stays "" when no analyzer service or analyzer info is available. The start time
    // is the moment of publishing rather than a session time, since no session data is read here.
    IAnalyzerService oAnalyzerService = ServiceUtil.getService( IAnalyzerService.class );
    String sTool = ""; //$NON-NLS-1$
    if( oAnalyzerService != null ) {
      IAnalyzerInfo oAnalyzerInfo = oAnalyzerService.getAnalyzerInfo();
      if( oAnalyzerInfo != null ) {
        sTool = oAnalyzerInfo.getId();
      }
    }
    return new PublishData( oReportFile.getName(), sTool, null, System.currentTimeMillis(), null, null, null );
  }

  /**
   * Returns the controller id only on an exact match in PARASOFT_ANALYZER_IDS, e.g. "jtest" gives
   * "jtest", while "other" or null gives "xtest".
   */
  private static String getParasoftTool( String sControllerId ) {
    for( String sTool : PARASOFT_ANALYZER_IDS ) {
      if( sTool.equals( sControllerId ) ) {
        return sControllerId;
      }
    }
    return "xtest"; //$NON-NLS-1$
  }

  private static final String[] PARASOFT_ANALYZER_IDS = {
    "jtest", "c++test", "dottest", "soatest", "virtualize" //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
  };
}
