/*
 * Generates a report by applying an XSL stylesheet whose path is read from the report preferences
 * of the service context, instead of a bundled stylesheet. The inherited transform flow calls
 * getXslStream and getXsltSystemId to open that file and runs the transformation with USarif and
 * USast set up around it. Afterwards, createReportGenerationResult collects the per-author reports
 * written next to the main output. Each method queries the preferences itself. A blank or missing
 * stylesheet setting raises TransformationSetupException before the transformation starts.
 */
package com.ellelia.xtest.reports.internal.transformers;

import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.nls.NLS;
import com.ellelia.xtest.common.preferences.PreferencesServiceUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.reports.ISessionData;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.ReportsUtil;
import com.ellelia.xtest.reports.SessionData;
import com.ellelia.xtest.reports.api.IReportGenerationResult;
import com.ellelia.xtest.reports.internal.ReportInfo;
import com.ellelia.xtest.reports.internal.USarif;
import com.ellelia.xtest.reports.internal.USast;
import com.ellelia.xtest.reports.preferences.IReportPreferences;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Properties;

/**
 * Implementation for custom, user-specified XSL file for generating the report.
 *  
 */
public class CustomXSLReportTransformer extends AbstractHtmlReportTransformer {

  /**
   * Returned by getId; the base class appends it to an xml output name, so results.xml becomes
   * results_custom.xml and does not overwrite the xml report.
   */
  private static final String TRANSFORMER_ID = "custom";

  public final static String XML_FILE_EXTENSION = "xml";

  public CustomXSLReportTransformer( IParasoftServiceContext context ) {
    // No default stylesheet path is passed, since the stylesheet comes from the preferences
    // through the overrides below.
    super( context, null );
  }

  @Override
  protected InputStream getXslStream( Properties props ) throws ReportException {
    // getXSLFile already rejects an empty setting and a nonexistent path, so the catch below
    // covers a path that cannot be opened for reading, such as a directory.
    File file = getXSLFile();
    try {
      return new FileInputStream( file );
    }
    catch ( FileNotFoundException e ) {
      throw new TransformationSetupException( Messages.SPECIFIED_XSL_FILE_DOESNT_EXIST );
    }
  }

  @Override
  protected IReportGenerationResult createReportGenerationResult( File reportFile, Properties params ) throws ReportException {
    // Session data is read back from the transformation parameters, and its author list drives the
    // search for per-developer reports.
    ISessionData sessionData = SessionData.readSessionData( params );

    File parentFile = reportFile.getParentFile();
    String sOutputDir = parentFile.getAbsolutePath();

    ReportGenerationResult result = new ReportGenerationResult( new ReportInfo( reportFile, null ) );
    String[] asDevelopers = sessionData.getAuthors();

    for ( String sDeveloper : asDevelopers ) {

      String sAuthorId = sessionData.getAuthorId( sDeveloper );

      if ( sAuthorId == null ) {
        Logger.getLogger().error( "No author id found for: " + sDeveloper );
      }
      else {
        // Each per-author name is the dev-reports prefix for the main report's base name, followed
        // by the author id and the main report's extension, in the main report's directory.
        String sDevReportName = ReportsUtil.getDevReportsPrefix( FileUtil.getNoExtensionName( reportFile ) ) +
            sAuthorId + "." + FileUtil.getExtension( reportFile );

        File devReport = new File( sOutputDir, sDevReportName );
        // Only files that the stylesheet actually produced are added. Authors with no output file
        // are skipped silently, while authors with no id are only logged.
        if ( devReport.exists() ) {
          ReportInfo devReportInfo = new ReportInfo( devReport, null );
          result.addDeveloperReport( sDeveloper, devReportInfo );
        }
      }
    }

    return result;
  }

  /**
   * Gets extension for the report file format based on the
   * user selected file type.
   * @return extension corresponding to the report file format (without dot)
   */
  @Override
  public String getReportFileExt() {
    // Called by getReportFile in the base class to build the output name; a null value leaves the
    // report name without an extension.
    IReportPreferences reportPreferences = PreferencesServiceUtil.getPreferences( IReportPreferences.class, _context );
    return reportPreferences.getCustomFormatterFileExtension();
  }

  /**
   * Gets the file name of the XSL file to transform.
   * @return xsl file
   * @throws TransformationSetupException if no file is specified or it does not exist
   */
  private File getXSLFile() throws TransformationSetupException {

    IReportPreferences reportPreferences = PreferencesServiceUtil.getPreferences( IReportPreferences.class, _context );
    String sXslFileName = reportPreferences.getCustomFormatterXslFile();

    if ( UString.isEmpty( sXslFileName ) ) {

      //no file specified!
      throw new TransformationSetupException( Messages.NO_CUSTOM_XSL_FILE_SPECIFIED );
    }

    // A relative setting resolves against the process working directory, as java.io.File does.
    File file = new File( sXslFileName );
    if ( !file.exists() ) {
      throw new TransformationSetupException( NLS.getFormatted( Messages.SPECIFIED_XSL_FILE_DOESNT_EXIST, new Object[] { sXslFileName } ) );
    }

    return file;
  }

  @Override
  protected String getXsltSystemId( Properties params ) throws ReportException {

    IReportPreferences reportPreferences = PreferencesServiceUtil.getPreferences( IReportPreferences.class, _context );
    String sXslFileName = reportPreferences.getCustomFormatterXslFile();

    if ( UString.isEmpty( sXslFileName ) ) {
      throw new TransformationSetupException( Messages.NO_CUSTOM_XSL_FILE_SPECIFIED );
    }

    File xslFile = new File( sXslFileName );

    // Unlike getXSLFile, which only checks that the path exists, this requires a regular file. A
    // malformed URL is logged and the method falls through to return a null system id.
    if ( xslFile.isFile() ) {
      try {
        return xslFile.toURL().toExternalForm();
      }
      catch ( MalformedURLException e ) {
        Logger.getLogger().warn( "Can not create url for file: " + xslFile.toString() );
      }
    }
    else {
      throw new TransformationSetupException( NLS.getFormatted( Messages.SPECIFIED_XSL_FILE_DOESNT_EXIST,
                                                                new Object[] { sXslFileName } ) );
    }

    return null;
  }

  @Override
  protected IReportGenerationResult transform( String sXmlDocFileName, Properties params, File reportFile ) throws ReportException {

    // Both helpers are set up with this context only for the length of the transformation and torn
    // down in finally, so a failed transformation still cleans them up.
    USarif.initialize( _context );
    USast.initialize( _context );
    try {
      return super.transform( sXmlDocFileName, params, reportFile );
    }
    finally {
      USarif.cleanup();
      USast.cleanup();
    }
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
  public String getDisplayName() {
    // This name also labels the timer messages that the base transform logs.
    return Messages.CUSTOM_XSL_TRANSFORMER_NAME;
  }
}
