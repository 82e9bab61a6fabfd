package com.ellelia.xtest.reports.internal.transformers;

import com.icl.saxon.TransformerFactoryImpl;
import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.io.IOUtils;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.common.xml.IResultProvider;
import com.ellelia.xtest.common.xml.XMLUtil;
import com.ellelia.xtest.reports.ReportException;
import com.ellelia.xtest.reports.ReportsUtil;
import com.ellelia.xtest.reports.api.IReportGenerationResult;
import com.ellelia.xtest.reports.api.IReportTransformerService;
import com.ellelia.xtest.reports.api.ReportTransformerConfig;
import com.ellelia.xtest.reports.internal.ReportInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Properties;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;

import org.xml.sax.SAXException;

/**
 * Abstract report transformer that uses XSL transformation on an input XML file
 * to generate report.
 *
 */
public abstract class AbstractXsltReportTransformer implements IReportTransformerService {

  /**
   * xsl file path
   */
  private String _sDefaultReportXslFilePath = null;

  /**
   * Creates an instance of the report generator.
   *
   * @param sDefaultReportXslFilePath path within a jar file leading to a default xsl file.
   */
  protected AbstractXsltReportTransformer( String sDefaultReportXslFilePath ) {
    _sDefaultReportXslFilePath = sDefaultReportXslFilePath;
  }

  /**
   * Gets default xsl file path
   *
   * @return default xsl file path
   */
  protected String getDefaultReportXslFilePath() {
    return _sDefaultReportXslFilePath;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IReportGenerationResult generateReports( File reportXMLFile, ReportTransformerConfig reportTransformerConfig ) throws IOException {

    try {

      // If the configured name is blank, the name falls back to "report", e.g. "report.csv" for
      // the CSV transformer.
      File reportFile = getReportFile( reportTransformerConfig.getsReportOutputDir(), reportTransformerConfig.getReportName() );
      String sExtension = FileUtil.getExtension( reportFile );
      // Both forms are checked because the extension helper may or may not include the dot; an xml
      // report name would otherwise make the output overwrite the input xml report.
      if ( ".xml".equalsIgnoreCase( sExtension ) || "xml".equalsIgnoreCase( sExtension ) ) {

        String sNoExtReportName = FileUtil.getNoExtensionName( reportFile );

        // append the transformer id so the output does not overwrite the xml report
        reportFile = new File( reportFile.getParent(), sNoExtReportName + "_" + getId() + ".xml" );
      }

      // A fresh file name is chosen only when an existing file is read-only; a missing file is
      // left for the transformer to create.
      if ( reportFile.exists() && !FileUtil.canWrite( reportFile ) ) {
        Logger.getLogger().warn( "Default report file " + reportFile + " is not writable" );
        reportFile = ReportsUtil.getFreeFileName( reportFile );
        Logger.getLogger().warn( "Using report file: " + reportFile );
      }

      Properties params = prepareTransformationParameters( reportTransformerConfig );
      return transform( reportXMLFile.getAbsolutePath(), params, reportFile );
    }
    catch ( ReportException re ) {
      Logger.getLogger().error( re );
      throw new IOException( re.getLocalizedMessage() ); //NOPMD
    }
  }

  /**
   * Prepares transformation parameters that are then passed to the transform method.
   * By default the parameters are empty, but this method can be overridden for example by
   * using @see ReportTransformerConfig.getTransformerProperties()
   *
   * @param reportTransformerConfig configuration
   * @return transformation parameters
   */
  protected Properties prepareTransformationParameters( ReportTransformerConfig reportTransformerConfig ) {
    return new Properties();
  }

  /**
   * Creates the target file for the report.
   *
   * @param sReportFilePath the path to the report directory
   * @param sReportName     the name of the report without extension
   * @return file
   */
  protected File getReportFile( String sReportFilePath, String sReportName ) {
    // A null extension yields a bare file name with no dot; an empty or whitespace-only report
    // name becomes "report".
    String sExtension = getReportFileExt();
    if ( UString.isEmptyTrimmed( sReportName ) ) {
      sReportName = "report";
    }
    String sRepFileName = sReportName;
    if ( sExtension != null ) {
      sRepFileName += '.' + sExtension;
    }
    File repFileDir = new File( sReportFilePath );
    // The directory is created before the file is returned so that the transformation can open its
    // output; the result of mkdirs is not checked.
    if ( !repFileDir.isDirectory() ) {
      repFileDir.mkdirs();
    }
    return new File( repFileDir, sRepFileName );
  }

  /**
   * Transforms input data and saves the output to the given file.
   *
   * @param sXmlDocFileName path to the xml source file
   * @param params          additional transformation parameters
   * @param reportFile      output file
   * @return created report generation result
   * @throws ReportException in case any problems occur
   */
  protected IReportGenerationResult transform( String sXmlDocFileName, Properties params, File reportFile ) throws ReportException {
    final TransformerFactory factory = getTransformerFactory();
    final String sName = getDisplayName();
    // The stream is declared outside the try so that the finally block can close it on every path,
    // including a failed lookup.
    InputStream xslStream = null;
    String sReportPath = null;
    try {
      ResultsXSLTVMInitializer initializer = new ResultsXSLTVMInitializer();
      xslStream = getXslStream( params );
      String sSystemId = getXsltSystemId( params );
      IResultProvider provider = getResultProvider();

      // The timer is stopped only if it was started, which is the case once the report path has
      // been set.
      sReportPath = reportFile.getAbsolutePath();
      Logger.getLogger().setTimer( sName + " XSLT Report Transformer: " + reportFile.getAbsolutePath() );
      XMLUtil.xsltTransform( sXmlDocFileName, xslStream, sReportPath, factory, params, sSystemId, provider, initializer );
    }
    catch ( TransformerException | SAXException | ParserConfigurationException e ) {
      Logger.getLogger().error( e );
      throw new ReportException( e );
    }
    catch ( IOException ioe ) {
      throw new ReportException( ioe );
    }
    finally {
      if ( sReportPath != null ) {
        Logger.getLogger().logTimer( sName + " XSLT Report Transformer: " + sReportPath );
      }
      IOUtils.close( xslStream );
    }
    // The result is built only after the stream has been closed and the timer stopped, so
    // overrides see a completed output file.
    return createReportGenerationResult( reportFile, params );
  }

  /**
   * Creates a report generation result with additional data that can be retrieved after report generation.
   *
   * @param reportFile output file
   * @param params     report params
   * @return created report generation result
   * @throws ReportException in case any problems occur
   */
  protected IReportGenerationResult createReportGenerationResult( File reportFile, Properties params ) throws ReportException {
    return new ReportGenerationResult( new ReportInfo( reportFile, null ) );
  }

  /**
   * Gets instance of transformer factory to be used in XSL transformation.
   *
   * @return transformer factory instance to be used
   */
  protected TransformerFactory getTransformerFactory() {
    return new TransformerFactoryImpl();
  }

  /**
   * Gets input stream with xsl stylesheet to be used.
   * By default returns stream associated with sDefaultXslFilePath.
   *
   * @param params additional parameters
   * @return xsl stylesheet input stream
   * @throws ReportException in case any problems occur
   */
  protected InputStream getXslStream( Properties params ) throws ReportException {
    // This may return null when the resource is missing from the class path; the method itself
    // does not check for that.
    return getXslAsStream( getDefaultReportXslFilePath() );
  }

  /**
   * Gets system id for the XSLT to be used.
   * By default returns system id associated with sDefaultXslFilePath, or null
   * if that resource can not be found.
   *
   * @param params additional parameters
   * @return system id associated with xsl to be used
   * @throws ReportException in case any problems occur
   */
  protected String getXsltSystemId( Properties params ) throws ReportException {
    return getXsltSystemID( null, getDefaultReportXslFilePath() );
  }

  /**
   * Gets system id for xslFile.
   * Uses passed default xsl file as a fallback mechanism.
   *
   * @param xslFile            first xsl file to be used
   * @param sDefaultXslFilePath default xsl file to be used if can not find any system id for xslFile
   * @return system id for xlsFile (or for default xsl file if not found)
   */
  protected String getXsltSystemID( File xslFile, String sDefaultXslFilePath ) {
    URL url = null;
    // A given file is preferred over the default resource; a missing file, a directory or an
    // invalid URL falls back to the default path.
    if ( xslFile != null && xslFile.isFile() ) {
      try {
        url = xslFile.toURL();
      }
      catch ( MalformedURLException e ) {
        Logger.getLogger().warn( "Can not create url for file: " + xslFile.toString() );
      }
    }
    if ( url == null ) {
      // The path is resolved through this class, so a path with a leading slash is absolute within
      // the class path.
      url = getClass().getResource( sDefaultXslFilePath );
      if ( url == null ) {
        Logger.getLogger().warn( "Can not find resource: " + sDefaultXslFilePath );
        return null;
      }
    }

    return url.toExternalForm();
  }

  /**
   * Gets resource stream associated with a file contained as resource in the jar file.
   *
   * @param sDefaultXslFilePath xslt file contained within a jar
   * @return xsl file input stream
   */
  protected InputStream getXslAsStream( String sDefaultXslFilePath ) {
    return getClass().getResourceAsStream( sDefaultXslFilePath );
  }

  /**
   * Gets results provider that wraps report output stream.
   *
   * @return provider wrapping report output stream
   */
  protected IResultProvider getResultProvider() {
    // A null provider means no provider wraps the output; subclasses return one, such as a FOP
    // provider, to redirect the result.
    return null;
  }

}
