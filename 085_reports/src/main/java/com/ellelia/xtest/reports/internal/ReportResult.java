package com.ellelia.xtest.reports.internal;

import com.ellelia.xtest.reports.IReportResult;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Pairs a generated report with the XML report it was produced from.
 */
public class ReportResult implements IReportResult {

  private File _report = null;
  private File _reportXMLFile = null;

  public ReportResult( File resultFile, File reportXMLFile ) {
    _report = resultFile;
    _reportXMLFile = reportXMLFile;
  }

  /**
   * Returns URL for generated report.
   * 
   * @return url to the generated report
   */
  @Override
  public URL getGeneratedReport() {
    // Logs and returns null if the file path cannot be turned into a URL. A null file makes this
    // call throw instead.
    try {
      return _report.toURI().toURL();
    }
    catch( MalformedURLException e ) {
      Logger.getLogger().error( e );
      return null;
    }
  }

  /**
   * Returns URL to source xml report used to generate final report.
   * 
   * @return url to the generated xml report
   */
  @Override
  public URL getGeneratedXMLReport() {
    try {
      return _reportXMLFile.toURI().toURL();
    }
    catch( MalformedURLException e ) {
      Logger.getLogger().error( e );
      return null;
    }
  }

}
