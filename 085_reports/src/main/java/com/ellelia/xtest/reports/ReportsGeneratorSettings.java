package com.ellelia.xtest.reports;

import java.io.File;

/**
 * Data class holding settings given to its reports generator.
 */
public class ReportsGeneratorSettings {
  /**
   * Either file may be null; the class keeps whatever the caller passes without checks.
   */
  private File _xslReportFile = null;
  private File _xslCvgReportFile = null;
  /**
   * Graphs and QualiFix processing default to true, but the only constructor always overwrites
   * both fields.
   */
  private boolean _bGenerateGraphs = true;
  private boolean _bProcessQFixes = true;

  /**
   * Constructor.
   * 
   * @param xslReportFile
   *          xsl transformation file used to generate results report
   * @param xslCvgReportFile
   *          xsl transformation file used to generate coverage report
   * @param bGenerateGraphs
   *          defines whether graphs should be generated
   * @param bProcessQFixes
   *          defines whether QualiFix should process errors
   */
  public ReportsGeneratorSettings(File xslReportFile, File xslCvgReportFile, boolean bGenerateGraphs,
      boolean bProcessQFixes) {
    _xslReportFile = xslReportFile;
    _xslCvgReportFile = xslCvgReportFile;
    _bGenerateGraphs = bGenerateGraphs;
    _bProcessQFixes = bProcessQFixes;
  }

  /**
   * Returns xsl transformation file for results report.
   * 
   * @return xsl transformation file for results report.
   */
  public File getXslReportFile() {
    return _xslReportFile;
  }

  /**
   * Returns xsl transformation file for coverage report.
   * 
   * @return xsl transformation file for coverage report.
   */
  public File getXslCvgReportFile() {
    return _xslCvgReportFile;
  }

  /**
   * @return true if graphs should be generated.
   */
  public boolean getGenerateGraphs() {
    return _bGenerateGraphs;
  }

  /**
   * @return true if QualiFix should process errors
   */
  public boolean getProcessQFixes() {
    return _bProcessQFixes;
  }
}
