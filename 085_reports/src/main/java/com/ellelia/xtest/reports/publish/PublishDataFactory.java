/*
 * Builds the PublishData for a report, choosing the path by the reporter id in the publish config.
 * The main report path reads session data from the session parameters, resolves the session tag,
 * collects the host and user name, logs them and generates an xml report name. Coverage and
 * metrics reports share a default path that names the report after its file plus the build id. Any
 * other reporter uses the file name, the running analyzer id and the current time.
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
import com.ellelia.xtest.reports.api.IReportInfo;
import com.ellelia.xtest.reports.api.ReportPublishConfig;
import com.ellelia.xtest.services.api.IParasoftServiceContext;
import com.ellelia.xtest.services.api.ServiceUtil;

import java.io.File;
import java.util.Properties;

final class PublishDataFactory {

   /**
    * Only these controller ids are kept as the tool id; getParasoftTool replaces any other id,
    * null included, with a fixed fallback.
    */
   private static final String[] PARASOFT_ANALYZER_IDS = { "jtest", "c++test", "dottest", "soatest",
   "virtualize" };

   public static PublishData createData(
      IReportInfo reportInfo, 
      ReportPublishConfig publishConfig, 
      IParasoftServiceContext context ) 
   {
      // The literals are compared on the left, so a null reporter id raises no exception and falls
      // through to the unrecognized branch.
      String sReporterId = publishConfig.getReporterId();
      if( "transformerReporter".equals( sReporterId ) ) {
         return createMainReportData( publishConfig, context );
      } else if( "CoverageReporter".equals( sReporterId ) ) {
         return createCoverageData( reportInfo, publishConfig );
      } else if( "MetricsReporter".equals( sReporterId ) ) {
         return createMetricsData( reportInfo, publishConfig );
      } else {
         return createUnrecognizedData( reportInfo );
      }
   }

   private PublishDataFactory() {
      // prevents instantiation     
   }

   private static PublishData createMainReportData( 
      ReportPublishConfig publishConfig, 
      IParasoftServiceContext context ) 
   {
      Properties sessionPreferences = publishConfig.getSessionParameters();
      IVariablesResolver resolver = VariablesResolverUtil.getGlobalVariablesResolver();
      // The settings object is used only to resolve the session tag from the raw tag stored in the
      // session data.
      ReportSettings settings = new ReportSettings( context, resolver );

      ISessionData sessionData = SessionData.readSessionData( sessionPreferences );

      long lSessionStartTime = sessionData.getSessionStartTime();
      String sSessionTag = ReportsUtil.getSessionTag( sessionData.getSessionTag(), settings );
      String sControllerId = sessionData.getControllerId();
      String sToolId = getParasoftTool( sControllerId );
      String sHostName = SystemInfoUtil.getHostName();
      String sUserName = GeneralPreferences.getDefaultUserName();

      Logger.getLogger().info( "       controller id: " + sControllerId );
      Logger.getLogger().info( "       publishing tool id: " + sToolId );
      Logger.getLogger().info( "       publishing host name: " + sHostName );
      Logger.getLogger().info( "       publishing user name: " + sUserName );

      // The arguments are host, start time, the "xml" extension, tag and user, in the order
      // generateReportName takes them.
      String sXmlReportName = ReportsUtil
            .generateReportName( sHostName, lSessionStartTime, "xml", sSessionTag, sUserName );

      // Only the main report fills in the tag, host and user; the other paths leave them null.
      return new PublishData( sXmlReportName, sToolId, null, lSessionStartTime, sSessionTag,
         sHostName, sUserName );
   }

   private static PublishData createCoverageData( 
      IReportInfo reportInfo, 
      ReportPublishConfig publishConfig ) 
   {
      return createDefaultData( reportInfo, publishConfig );
   }

   private static PublishData createMetricsData( 
      IReportInfo reportInfo, 
      ReportPublishConfig publishConfig ) 
   {
      return createDefaultData( reportInfo, publishConfig );
   }

   /**
    * reportInfo must have a report file, or getName throws. Example: a file coverage.xml with
    * build id b42 gives the name coverage.xml_b42, and a null build id is appended as the text
    * null.
    */
   private static PublishData createDefaultData( 
      IReportInfo reportInfo, 
      ReportPublishConfig publishConfig ) 
   {
      File reportFile = reportInfo.getReportFile();
      Properties sessionPreferences = publishConfig.getSessionParameters();
      ISessionData sessionData = SessionData.readSessionData( sessionPreferences );

      long lSessionStartTime = sessionData.getSessionStartTime();
      String sAnalyzer = sessionData.getControllerId();
      String sTool = getParasoftTool( sAnalyzer );

      // report name is built from the report file name and the build id
      return new PublishData( reportFile.getName() + "_" + sessionData.getBuildId(), sTool, null,
         lSessionStartTime, null, null, null );
   }

   /**
    * No session data is read here, so the time is the current time in milliseconds. The tool id
    * stays "" when the analyzer service or its info is unavailable.
    */
   private static PublishData createUnrecognizedData( IReportInfo reportInfo ) {
      File reportFile = reportInfo.getReportFile();
      IAnalyzerService infoService = ServiceUtil.getService( IAnalyzerService.class );
      String sId = "";
      if( infoService != null ) {
         IAnalyzerInfo analyzerInfo = infoService.getAnalyzerInfo();
         if( analyzerInfo != null ) {
            sId = analyzerInfo.getId();
         }
      }
      return new PublishData( reportFile.getName(), sId, null,
         System.currentTimeMillis(), null, null, null );
   }

   /**
    * Example: "soatest" is returned unchanged, while "abc" or null gets the fallback id.
    */
   private static String getParasoftTool( String sAnalyzer ) {
      for( String parasoftTool : PARASOFT_ANALYZER_IDS ) {
         if( parasoftTool.equals( sAnalyzer ) ) {
            return sAnalyzer;
         }
      }
      return "xtest";
   }
}
