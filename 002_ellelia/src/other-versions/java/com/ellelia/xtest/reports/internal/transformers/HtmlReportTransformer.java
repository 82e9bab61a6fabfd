/*
 * Turns report XML into HTML reports through the XSLT base class and then describes what was
 * produced. Two boolean parameters, coverage_report and report_format_9x, pick one of four
 * stylesheets. getXslStream and getXsltSystemId make the same four-way choice, so the stream and
 * its system id come from one stylesheet. After the transform, createReportGenerationResult
 * collects the main report with its image files, then adds one HTML report with four images for
 * each author that has an id.
 */
package com.ellelia.xtest.reports.internal.transformers;

import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.reports.ISessionData;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.ReportsUtil;
import com.ellelia.xtest.reports.SessionData;
import com.ellelia.xtest.reports.api.IReportGenerationResult;
import com.ellelia.xtest.reports.internal.ImageNameUtil;
import com.ellelia.xtest.reports.internal.ReportInfo;
import com.ellelia.xtest.reports.internal.compatibility.ImageNameCompatibilityUtil;

import java.io.File;
import java.io.InputStream;
import java.util.Properties;

/**
 * Display name and id are used when the transformer is picked. The stylesheet, report extension
 * and result contents are supplied to AbstractXsltReportTransformer through the overridden hooks
 * below.
 */
public class HtmlReportTransformer extends AbstractXsltReportTransformer {

  public HtmlReportTransformer() {
    // The default stylesheet name gets an IDE suffix and ".xsl". For example, with suffix "vs",
    // "/com/ellelia/xtest/reports/xsl/main_html" becomes
    // "/com/ellelia/xtest/reports/xsl/main_html_vs.xsl".
    super(TransformerUtil.getIdeDependentXslName(DEFAULT_REPORT_XSL_FILE_PATH_PART));
  }

  /**
   * @see com.ellelia.xtest.reports.api.IReportTransformerService#getDisplayName()
   */
  public String getDisplayName() {
    return Messages.HTML_TRANSFORMER_NAME;
  }

  /**
   * @see com.ellelia.xtest.reports.api.IReportTransformerService#getId()
   */
  public String getId() {
    return TRANSFORMER_ID;
  }

  /**
   * @see com.ellelia.xtest.reports.internal.transformers.AbstractReportTransformer#getReportExtension(Properties)
   */
  protected String getReportExtension(Properties reportParams) {
    // Always the first entry, "html". The "htm" entry is never produced by this method.
    return HTML_REPORT_EXTENSIONS[0];
  }

  /**
   * @see com.ellelia.xtest.reports.internal.transformers.AbstractXsltReportTransformer#getXslStream(java.util.Properties)
   */
  protected InputStream getXslStream(Properties genParams) {
    // adjust xsl to coverage report type
    final String sCoverageReport = genParams.getProperty("coverage_report");
    // Boolean.parseBoolean gives true only for "true" in any case, so a missing property (null) or
    // any other text counts as false.
    final String sReportFormat9x = genParams.getProperty("report_format_9x");
    final boolean bCoverageReport = Boolean.parseBoolean(sCoverageReport);
    final boolean bReportFormat9x = Boolean.parseBoolean(sReportFormat9x);
    // Choice table: coverage with 9x uses compatibility main_coverage, coverage alone uses
    // main_coverage, 9x alone uses compatibility main_html, and neither falls back to the base
    // class default path.
    if (bCoverageReport) {
      if (bReportFormat9x) {
        return getXslAsStream(TransformerUtil.getIdeDependentXslName(DEFAULT_9x_CVG_REPORT_XSL_FILE_PATH_PART));
      } else {
        return getXslAsStream(TransformerUtil.getIdeDependentXslName(DEFAULT_CVG_REPORT_XSL_FILE_PATH_PART));
      }
    } else {
      if (bReportFormat9x) {
        return getXslAsStream(TransformerUtil.getIdeDependentXslName(DEFAULT_9x_REPORT_XSL_FILE_PATH_PART));
      } else {
        // Only this branch uses getDefaultReportXslFilePath. The other three branches build an
        // IDE-dependent name here.
        return getXslAsStream(getDefaultReportXslFilePath());
      }
    }
  }

  /**
   * @see com.ellelia.xtest.reports.internal.transformers.AbstractXsltReportTransformer#getXsltSystemId(Properties)
   */
  protected String getXsltSystemId(Properties genParams) {
    // adjust xsl to coverage report type
    final String sCoverageReport = genParams.getProperty("coverage_report");
    // These steps must stay branch for branch in step with getXslStream. If only one method
    // changes, the stylesheet is read from one file while its system id names another.
    final String sReportFormat9x = genParams.getProperty("report_format_9x");
    final boolean bCoverageReport = Boolean.parseBoolean(sCoverageReport);
    final boolean bReportFormat9x = Boolean.parseBoolean(sReportFormat9x);
    if (bCoverageReport) {
      if (bReportFormat9x) {
        return getXsltSystemID(null, TransformerUtil.getIdeDependentXslName(DEFAULT_9x_CVG_REPORT_XSL_FILE_PATH_PART));
      } else {
        return getXsltSystemID(null, TransformerUtil.getIdeDependentXslName(DEFAULT_CVG_REPORT_XSL_FILE_PATH_PART));
      }
    } else {
      if (bReportFormat9x) {
        return getXsltSystemID(null, TransformerUtil.getIdeDependentXslName(DEFAULT_9x_REPORT_XSL_FILE_PATH_PART));
      } else {
        return getXsltSystemID(null, getDefaultReportXslFilePath());
      }
    }
  }

  protected IReportGenerationResult createReportGenerationResult( final File reportFile, final Properties transformerParams ) throws ReportException {

    // The session data is read from the same parameters that drive the transform. It supplies the
    // image names below and the list of authors.
    ISessionData sessionData = SessionData.readSessionData( transformerParams );

    File parentFile = reportFile.getParentFile();
    // getParentFile returns null when the path has no directory part, such as a bare
    // "report.html". In that case the result has an empty image array and no developer reports.
    if( parentFile == null ) {
      Logger.getLogger().error( "Unable to find parent dir, report info will be incomplete:" + reportFile );

      ReportInfo managerReportInfo = new ReportInfo( reportFile, new File[ 0 ] );
      ReportGenerationResult result = new ReportGenerationResult( managerReportInfo );
      return result;
    }

    // This absolute directory is the base for every image file and every per-developer report
    // built below.
    String sOutputDir = parentFile.getAbsolutePath();
    final String sReportFormat9x = transformerParams.getProperty( "report_format_9x" );
    final boolean bReportFormat9x = Boolean.parseBoolean( sReportFormat9x );
    
    // Slots 0 to 15 are shared by both formats; the 9x format adds three header images in slots 16
    // to 18, and the default format adds one logo in slot 16.
    File[] aImageFiles;
    // The 9x format needs 19 slots (0 to 18); the default format needs 17 (0 to 16).
    if( bReportFormat9x ) {
      aImageFiles = new File[ 19 ];
      // In 9x format this header image takes slot 18, after the logo and the expand images.
      aImageFiles[ 18 ] = ImageNameCompatibilityUtil.getHeaderImageFile( sOutputDir, sessionData );
      // In 9x format the logo and expand images come from ImageNameCompatibilityUtil, not from
      // ImageNameUtil.
      aImageFiles[ 16 ] = ImageNameCompatibilityUtil.getHeaderLogoImageFile( sOutputDir );
      aImageFiles[ 17 ] = ImageNameCompatibilityUtil.getHeaderExpImageFile( sOutputDir );
    } else {
      aImageFiles = new File[ 17 ];
      aImageFiles[ 16 ] = ImageNameUtil.getHeaderLogoImageFile( sOutputDir );
    }
    // Here the second argument is null. The per-author loop below passes the author's name in this
    // same position.
    aImageFiles[ 0 ] = ImageNameUtil.getCodingStandardsImageFile( sOutputDir, null, sessionData );
    aImageFiles[ 1 ] = ImageNameUtil.getExecTasksImageFile( sOutputDir, null, sessionData );
    aImageFiles[ 2 ] = ImageNameUtil.getExecTestCasesImageFile( sOutputDir, null, sessionData );
    aImageFiles[ 3 ] = ImageNameUtil.getExecutionCoverageImageFile( sOutputDir, null, sessionData );

    aImageFiles[ 4 ] = ImageNameUtil.getFunctionalTasksImageFile( sOutputDir, null, sessionData );
    aImageFiles[ 5 ] = ImageNameUtil.getFunctionalTestCasesImageFile( sOutputDir, null, sessionData );

    aImageFiles[ 6 ] = ImageNameUtil.getGoalsImageFile( sOutputDir, null, sessionData );
    aImageFiles[ 7 ] = ImageNameUtil.getCodeReviewImageFile( sOutputDir, null, sessionData );

    // The memory and time statistics images take no developer argument.
    aImageFiles[ 8 ] = ImageNameUtil.getMemStatisticsImageFile( sOutputDir, sessionData );
    aImageFiles[ 9 ] = ImageNameUtil.getTimeStatisticsImageFile( sOutputDir, sessionData );
    
    aImageFiles[ 10 ] = ImageNameUtil.getCodingStandardsSummaryImageFile( sOutputDir, null, sessionData, true );
    aImageFiles[ 11 ] = ImageNameUtil.getExecutionLineCoverageSummaryImageFile( sOutputDir, null, sessionData, true );
    aImageFiles[ 12 ] = ImageNameUtil.getExecutionDecisionCoverageSummaryImageFile( sOutputDir, null, sessionData, true );
    aImageFiles[ 13 ] = ImageNameUtil.getExecutionSummaryImageFile( sOutputDir, null, sessionData, true );
    aImageFiles[ 14 ] = ImageNameUtil.getFunctionalSummaryImageFile( sOutputDir, null, sessionData, true );
    aImageFiles[ 15 ] = ImageNameUtil.getAPICoverageSummaryImageFile( sOutputDir, null, sessionData, true );
    
    // The manager report pairs the report file with all the shared image slots filled above.
    ReportInfo managerReportInfo = new ReportInfo( reportFile, aImageFiles );

    ReportGenerationResult result = new ReportGenerationResult( managerReportInfo );

    // Each author listed here is a candidate for a separate developer report.
    String[] asDevelopers = sessionData.getAuthors();

    for( String sDeveloper : asDevelopers ) {
      String sAuthorId = sessionData.getAuthorId( sDeveloper );
      // An author with no id is logged and skipped, so getDevelopers on the result can return
      // fewer names than getAuthors.
      if( sAuthorId == null ) {
        Logger.getLogger().error( "No author id found for: " + sDeveloper );
        continue;
      }

      String sNoExtName = FileUtil.getNoExtensionName( reportFile );
      String sDevReportsPrefix = ReportsUtil.getDevReportsPrefix( sNoExtName );

      // For example, with a prefix "P" and an author id "17", the file name is "P17.html", placed
      // in sOutputDir.
      String sDevReportName = sDevReportsPrefix + sAuthorId + "." + HTML_REPORT_EXTENSIONS[ 0 ];

      File devReport = new File( sOutputDir, sDevReportName );

      // A new array is allocated so the array already passed to the manager ReportInfo is not
      // overwritten.
      aImageFiles = new File[ 4 ];
      aImageFiles[ 0 ] = ImageNameUtil.getCodingStandardsImageFile( sOutputDir, sDeveloper, sessionData );
      aImageFiles[ 1 ] = ImageNameUtil.getExecTasksImageFile( sOutputDir, sDeveloper, sessionData );
      aImageFiles[ 2 ] = ImageNameUtil.getFunctionalTasksImageFile( sOutputDir, sDeveloper, sessionData );
      aImageFiles[ 3 ] = ImageNameUtil.getCodeReviewImageFile( sOutputDir, sDeveloper, sessionData );

      ReportInfo devReportInfo = new ReportInfo( devReport, aImageFiles );

      // Entries are keyed by author name, so a repeated name replaces the earlier entry.
      result.addDeveloperReport( sDeveloper, devReportInfo );
    }

    return result;
  }

  /** Extensions of the html report generated by this transformer. */
  public final static String[] HTML_REPORT_EXTENSIONS = new String[] { "html", "htm" };

  /**
   * getReportTransformer in TransformerUtil compares this id with the requested one.
   */
  private final static String TRANSFORMER_ID = "html";

  /**
   * The four path parts carry no suffix or ".xsl"; getIdeDependentXslName adds both.
   */
  public final static String DEFAULT_REPORT_XSL_FILE_PATH_PART = "/com/ellelia/xtest/reports/xsl/main_html";
  public final static String DEFAULT_CVG_REPORT_XSL_FILE_PATH_PART = "/com/ellelia/xtest/reports/xsl/main_coverage";
  /**
   * The two compatibility paths serve the report_format_9x variants.
   */
  public final static String DEFAULT_9x_REPORT_XSL_FILE_PATH_PART = "/com/ellelia/xtest/reports/internal/compatibility/xsl/main_html";
  public final static String DEFAULT_9x_CVG_REPORT_XSL_FILE_PATH_PART = "/com/ellelia/xtest/reports/internal/compatibility/xsl/main_coverage";
}
