/*
 * Picks one of four XSL stylesheets from two boolean transform parameters and, once the HTML is
 * written, describes what was produced. That result holds the main report with its chart and logo
 * images, plus one report per session author with that author's images. getXslStream and
 * getXsltSystemId make the same choice branch for branch, so the stream that is read and its
 * system id name the same stylesheet. createReportGenerationResult reads the session data and the
 * 9.x flag from the same parameters used for the transformation.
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
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Transforms XML results into HTML reports.
 */
public class HtmlReportTransformer extends AbstractHtmlReportTransformer {

  //////////////////////////////////// Constants ////////////////////////////////////////////

  /**
   * All acceptable HTML report file extensions.
   */
  public static final String [] HTML_REPORT_EXTENSIONS = new String [] { "html", "htm" }; //$NON-NLS-1$ //$NON-NLS-2$

  /**
   * Default report transformer's id.
   */
  private static final String TRANSFORMER_ID = "html"; //$NON-NLS-1$

  /**
   * Default report XSL file path part.
   */
  public static final String DEFAULT_REPORT_XSL_FILE_PATH_PART = "/com/ellelia/xtest/reports/xsl/main_html"; //$NON-NLS-1$

  /**
   * Default report XSL file path for coverage report generation.
   */
  public static final String DEFAULT_CVG_REPORT_XSL_FILE_PATH_PART = "/com/ellelia/xtest/reports/xsl/main_coverage"; //$NON-NLS-1$

  /**
   * Default report XSL file path for 9.x versions compatible report generation.
   */
  public static final String DEFAULT_9x_REPORT_XSL_FILE_PATH_PART = "/com/ellelia/xtest/reports/internal/compatibility/xsl/main_html"; //$NON-NLS-1$

  /**
   * Default report XSL file path for coverage 9.x versions compatible report generation.
   */
  public static final String DEFAULT_9x_CVG_REPORT_XSL_FILE_PATH_PART = "/com/ellelia/xtest/reports/internal/compatibility/xsl/main_coverage"; //$NON-NLS-1$

  //////////////////////////////// Constructor(s) ///////////////////////////////////////////

  /**
   * Constructs an HTML report transformer used in this local context.
   */
  public HtmlReportTransformer( IParasoftServiceContext context ) {
    // The main_html path part goes through TransformerUtil.getIdeDependentXslName before it
    // reaches the base class, the same treatment the other three path parts get in the selection
    // methods.
    super( context, TransformerUtil.getIdeDependentXslName( DEFAULT_REPORT_XSL_FILE_PATH_PART ) );
  }

  //////////////////////// API methods - implementation of the IReportTransformer ///////////

  /**
   * {@inheritDoc}
   */
  @Override
  public String getDisplayName() {
    // The display name is a localized string that Messages fills in when that class is loaded.
    return Messages.HTML_TRANSFORMER_NAME;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getId() {
    return TRANSFORMER_ID;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getReportFileExt() {
    // Output always uses "html", even though HTML_REPORT_EXTENSIONS also accepts "htm".
    return "html"; //$NON-NLS-1$
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected InputStream getXslStream( final Properties params ) {
    // A missing property yields null, and Boolean.parseBoolean(null) is false, so both flags
    // default to off; only a case-insensitive "true" turns a flag on ("TRUE" is on, "yes" is off).
    String sCoverageReport = params.getProperty( "coverage_report" ); //$NON-NLS-1$
    String sReportFormat9x = params.getProperty( "report_format_9x" ); //$NON-NLS-1$
    boolean bCoverageReport = Boolean.parseBoolean( sCoverageReport );
    boolean bReportFormat9x = Boolean.parseBoolean( sReportFormat9x );
    // Coverage with 9.x uses the compatibility main_coverage, coverage alone uses main_coverage,
    // 9.x alone uses the compatibility main_html, and neither uses the base class default path.
    if( bCoverageReport ) {
      if( bReportFormat9x ) {
        return getXslAsStream( TransformerUtil.getIdeDependentXslName( DEFAULT_9x_CVG_REPORT_XSL_FILE_PATH_PART ) );
      }
      else {
        return getXslAsStream( TransformerUtil.getIdeDependentXslName( DEFAULT_CVG_REPORT_XSL_FILE_PATH_PART ) );
      }
    }
    else {
      if( bReportFormat9x ) {
        return getXslAsStream( TransformerUtil.getIdeDependentXslName( DEFAULT_9x_REPORT_XSL_FILE_PATH_PART ) );
      }
      else {
        // With neither flag set, the path comes from getDefaultReportXslFilePath rather than from
        // DEFAULT_REPORT_XSL_FILE_PATH_PART directly.
        return getXslAsStream( getDefaultReportXslFilePath() );
      }
    }
  }

  //////////////////////// Protected methods - helpers /////////////////////////////////////

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getXsltSystemId( final Properties transformParams ) {
    // This must stay in step with getXslStream branch for branch; if either changes alone, the
    // system id describes a different stylesheet from the one streamed.
    String sCoverageReport = transformParams.getProperty( "coverage_report" ); //$NON-NLS-1$
    String sReportFormat9x = transformParams.getProperty( "report_format_9x" ); //$NON-NLS-1$
    boolean bCoverageReport = Boolean.parseBoolean( sCoverageReport );
    boolean bReportFormat9x = Boolean.parseBoolean( sReportFormat9x );
    if( bCoverageReport ) {
      if( bReportFormat9x ) {
        return getXsltSystemID( null, TransformerUtil.getIdeDependentXslName( DEFAULT_9x_CVG_REPORT_XSL_FILE_PATH_PART ) );
      }
      else {
        return getXsltSystemID( null, TransformerUtil.getIdeDependentXslName( DEFAULT_CVG_REPORT_XSL_FILE_PATH_PART ) );
      }
    }
    else {
      if( bReportFormat9x ) {
        return getXsltSystemID( null, TransformerUtil.getIdeDependentXslName( DEFAULT_9x_REPORT_XSL_FILE_PATH_PART ) );
      }
      else {
        return getXsltSystemID( null, getDefaultReportXslFilePath() );
      }
    }
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected IReportGenerationResult createReportGenerationResult( final File reportFile, final Properties params )
    throws ReportException
  {
    // Session data supplies the author list and the author ids, and ImageNameUtil takes it to
    // build every image file name below.
    ISessionData sessionData = SessionData.readSessionData( params );

    File parentFile = reportFile.getParentFile();
    // getParentFile returns null when the path has no parent part, e.g. a bare "report.html". In
    // that case an error is logged and a result with no images and no developer reports is
    // returned.
    if( parentFile == null ) {
      Logger.getLogger().error( "Unable to find parent dir, report info will be incomplete:" + reportFile ); //$NON-NLS-1$
      ReportInfo managerReportInfo = new ReportInfo( reportFile, new File[0] );
      ReportGenerationResult result = new ReportGenerationResult( managerReportInfo );

      return result;
    }
    // The absolute parent path is the directory for every image and developer report listed below.
    String sOutputDir = parentFile.getAbsolutePath();
    // The extension-less report name is the base that ReportsUtil turns into the developer report
    // prefix.
    String sReportName = FileUtil.getNoExtensionName( reportFile );

    // A null developer argument requests the overall, manager-level image for each chart. The 17
    // entries below, plus the header images, become the additional files in this order.
    List<File> imageFiles = new ArrayList<File>();
    imageFiles.add( ImageNameUtil.getCodingStandardsImageFile( sOutputDir, null, sessionData ) );
    imageFiles.add( ImageNameUtil.getExecTasksImageFile( sOutputDir, null, sessionData ) );
    imageFiles.add( ImageNameUtil.getExecTestCasesImageFile( sOutputDir, null, sessionData ) );
    imageFiles.add( ImageNameUtil.getExecutionCoverageImageFile( sOutputDir, null, sessionData ) );
    imageFiles.add( ImageNameUtil.getFunctionalTasksImageFile( sOutputDir, null, sessionData ) );
    imageFiles.add( ImageNameUtil.getFunctionalTestCasesImageFile( sOutputDir, null, sessionData ) );
    imageFiles.add( ImageNameUtil.getGoalsImageFile( sOutputDir, null, sessionData ) );
    imageFiles.add( ImageNameUtil.getCodeReviewImageFile( sOutputDir, null, sessionData ) );
    // Memory and time statistics images take no developer argument, so they exist only at manager
    // level.
    imageFiles.add( ImageNameUtil.getMemStatisticsImageFile( sOutputDir, sessionData ) );
    imageFiles.add( ImageNameUtil.getTimeStatisticsImageFile( sOutputDir, sessionData ) );
    imageFiles.add( ImageNameUtil.getCodingStandardsSummaryImageFile( sOutputDir, null, sessionData, true ) );
    imageFiles.add( ImageNameUtil.getExecutionLineCoverageSummaryImageFile( sOutputDir, null, sessionData, true ) );
    imageFiles.add( ImageNameUtil.getExecutionDecisionCoverageSummaryImageFile( sOutputDir, null, sessionData, true ) );
    imageFiles.add( ImageNameUtil.getExecutionSummaryImageFile( sOutputDir, null, sessionData, true ) );
    imageFiles.add( ImageNameUtil.getFunctionalSummaryImageFile( sOutputDir, null, sessionData, true ) );
    imageFiles.add( ImageNameUtil.getChangeSummaryImageFile( sOutputDir, null, sessionData, true ) );
    imageFiles.add( ImageNameUtil.getAPICoverageSummaryImageFile( sOutputDir, null, sessionData, true ) );

    // The 9.x flag is parsed the same way as in the stylesheet selection, so the header images
    // listed match the stylesheet that was used.
    String sReportFormat9x = params.getProperty( "report_format_9x" ); //$NON-NLS-1$
    boolean bReportFormat9x = Boolean.parseBoolean( sReportFormat9x );

    // 9.x mode adds three compatibility header images, for 20 files in all; otherwise one
    // ImageNameUtil logo is added, for 18.
    if( bReportFormat9x ) {
      imageFiles.add( ImageNameCompatibilityUtil.getHeaderImageFile( sOutputDir, sessionData ) );
      imageFiles.add( ImageNameCompatibilityUtil.getHeaderLogoImageFile( sOutputDir ) );
      imageFiles.add( ImageNameCompatibilityUtil.getHeaderExpImageFile( sOutputDir ) );
    }
    else {
      imageFiles.add( ImageNameUtil.getHeaderLogoImageFile( sOutputDir ) );
    }

    File[] aImageFiles = imageFiles.toArray( new File[imageFiles.size()] );

    // The manager report info is created before the developer loop because each developer report
    // is attached to this result.
    ReportInfo managerReportInfo = new ReportInfo( reportFile, aImageFiles );
    ReportGenerationResult result = new ReportGenerationResult( managerReportInfo );

    // An author without an id is logged and skipped, so that author never appears in
    // getDevelopers.
    for( String sDeveloper : sessionData.getAuthors() ) {
      String sAuthorId = sessionData.getAuthorId( sDeveloper );
      if( sAuthorId == null ) {
        Logger.getLogger().error( "No author id found for: " + sDeveloper ); //$NON-NLS-1$
        continue;
      }
      // The file name is the prefix, the author id and a fixed ".html"; for id "7" it is the
      // prefix followed by "7.html". The file sits in the same output directory as the main
      // report.
      String sDevReportName = ReportsUtil.getDevReportsPrefix( sReportName ) + sAuthorId + ".html"; //$NON-NLS-1$
      File devReport = new File( sOutputDir, sDevReportName );

      // Each developer gets only four per-author charts plus the same header images as the manager
      // report, so header file paths repeat across every ReportInfo.
      List<File> devImageFiles = new ArrayList<File>();
      devImageFiles.add( ImageNameUtil.getCodingStandardsImageFile( sOutputDir, sDeveloper, sessionData ) );
      devImageFiles.add( ImageNameUtil.getExecTasksImageFile( sOutputDir, sDeveloper, sessionData ) );
      devImageFiles.add( ImageNameUtil.getFunctionalTasksImageFile( sOutputDir, sDeveloper, sessionData ) );
      devImageFiles.add( ImageNameUtil.getCodeReviewImageFile( sOutputDir, sDeveloper, sessionData ) );

      if( bReportFormat9x ) {
        devImageFiles.add( ImageNameCompatibilityUtil.getHeaderImageFile( sOutputDir, sessionData ) );
        devImageFiles.add( ImageNameCompatibilityUtil.getHeaderLogoImageFile( sOutputDir ) );
        devImageFiles.add( ImageNameCompatibilityUtil.getHeaderExpImageFile( sOutputDir ) );
      }
      else {
        devImageFiles.add( ImageNameUtil.getHeaderLogoImageFile( sOutputDir ) );
      }

      File[] aDevImageFiles = devImageFiles.toArray( new File[devImageFiles.size()] );

      ReportInfo devReportInfo = new ReportInfo( devReport, aDevImageFiles );
      // Entries are keyed by author name, so a repeated name replaces the earlier entry.
      result.addDeveloperReport( sDeveloper, devReportInfo );
    }
    return result;
  }
}
