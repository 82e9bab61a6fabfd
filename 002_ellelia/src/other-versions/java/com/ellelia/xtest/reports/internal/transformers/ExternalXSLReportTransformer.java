/*
 * Lets one XSLT report transformer be set up at runtime with a stylesheet path, display name, ID
 * and extensions. customize must run before use, because every getter and stream method reads the
 * fields it sets. Each call rebuilds a File from the stored path and uses it for both the
 * stylesheet stream and its system ID.
 */
package com.ellelia.xtest.reports.internal.transformers;

import com.ellelia.xtest.reports.ReportSettings;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.Properties;

public class ExternalXSLReportTransformer extends AbstractXsltReportTransformer {

  /**
   * XSL file name.
   */
  private String _sXslFileName = null;

  /**
   * Report file extensions.
   */
  private String[] _asExtensions = null;

  /**
   * Report name.
   */
  private String _sName = null;

  /**
   * ID.
   */
  private String _sID = null;

  public ExternalXSLReportTransformer() {
    super( null );
  }

  /**
   * Stores the arguments as given; the extensions array is not copied.
   */
  public void customize( String sXslFileName, String sName, String sID, String[] asExtensions ) {
    _sXslFileName = sXslFileName;
    _asExtensions = asExtensions;
    _sName = sName;
    _sID = sID;
  }

  /**
   * The existence check gives a clear message; the catch still covers paths that exist but cannot
   * be opened, such as directories. The caller owns and must close the stream.
   */
  protected InputStream getXslStream( ReportSettings reportSettings, int reportType ) {
    File file = getXsltFile();
    if ( !file.exists() ) {
      throw new IllegalArgumentException( "File doesn't exist : " + file.getAbsolutePath() );
    }
    try {
      return new FileInputStream( file );
    }
    catch ( FileNotFoundException ex ) {
      throw new IllegalArgumentException( "File doesn't exist : " + file.getAbsolutePath(), ex );
    }
  }

  /**
   * A missing file or a directory yields null rather than an exception; a failed URL conversion is
   * only logged.
   */
  protected String getXsltSystemId( ReportSettings reportSettings, int reportType ) {
    File xslFile = getXsltFile();
    if ( xslFile.isFile() ) {
      try {
        return xslFile.toURL().toExternalForm();
      }
      catch ( MalformedURLException e ) {
        Logger.getLogger().warn( "Can not create url for file: " + xslFile.toString() );
        return null;
      }
    }

    return null;
  }

  @Override
  public String getId() {
    return _sID;
  }

  @Override
  public String getDisplayName() {
    return _sName;
  }

  @Override
  protected String getReportExtension( Properties props ) {
    // Only the first extension is used, so an empty array throws ArrayIndexOutOfBoundsException.
    return _asExtensions[0];
  }

  protected String getXsltFileName() {
    return _sXslFileName;
  }

  /**
   * A relative path resolves against the current working directory.
   */
  protected File getXsltFile() {
    return new File( _sXslFileName );
  }
}
