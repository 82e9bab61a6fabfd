/*
 * Reads an XSLT stylesheet from a file path and reports the transformer's id, display name and
 * output extension, all set together by customize. customize must run before the other methods,
 * because every field starts out null.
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

  private String _sXslFileName = null;
  private String [] _asExtensions = null;
  private String _sName = null;
  private String _sID = null;

  public ExternalXSLReportTransformer() {
    super(null);
  }

  public void customize(String sXslFileName, String sName, String sID, String [] asExtensions) {
    _sXslFileName = sXslFileName;
    _asExtensions = asExtensions;
    _sName = sName;
    _sID = sID;
  }

  @Override
  protected InputStream getXslStream(Properties params) {
    File xslFile = getXsltFile();
    // A missing path fails fast; a path that exists but cannot be opened, such as a directory,
    // fails in FileInputStream and is rethrown as the same exception type with its cause.
    if (!xslFile.exists()) {
      throw new IllegalArgumentException("File doesn't exist : " + xslFile.getAbsolutePath());
    }
    try {
      return new FileInputStream(xslFile);
    } catch (FileNotFoundException ex) {
      throw new IllegalArgumentException("File doesn't exist : " + xslFile.getAbsolutePath(), ex);
    }
  }

  @Override
  protected String getXsltSystemId(Properties params) {
    File xsltFile = getXsltFile();

    // Only a regular file gets a URL system id; a directory, a missing path or a URL error yields
    // null.
    if (xsltFile.isFile()) {
      try {
        return xsltFile.toURL().toExternalForm();
      }
      catch (MalformedURLException exc) {
        Logger.getLogger().warn("Can not create url for file: " + xsltFile.toString());
      }
    }
    return null;
  }

  public String getId() {
    return _sID;
  }

  public String getDisplayName() {
    return _sName;
  }

  @Override
  public String getReportFileExt() {
    // Only the first extension is used: an empty array throws ArrayIndexOutOfBoundsException and
    // an unset one NullPointerException.
    return _asExtensions[0];
  }

  protected String getXsltFileName() {
    return _sXslFileName;
  }

  protected File getXsltFile() {
    // A new File is built on each call, so a relative name resolves against the current working
    // directory.
    return new File(_sXslFileName);
  }
}
