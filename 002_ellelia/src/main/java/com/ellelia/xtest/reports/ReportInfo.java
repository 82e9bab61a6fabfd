package com.ellelia.xtest.reports;

import com.ellelia.xtest.reports.api.IReportInfo;

import java.io.File;

/**
 * Simple implementation of {@link IReportInfo}.
 */
public class ReportInfo implements IReportInfo {

  private File   _mainReportFile   = null;
  /**
   * Null, not an empty array, when created without additional files.
   */
  private File[] _aAdditionalFiles = null;

  /**
   * Creates information object for report with given main file with no additional files.
   * 
   * @param report - main report file
   */
  public ReportInfo( File report ) {
    this( report, null );
  }

  /**
   * Creates information object for report with given main file and additional files.
   * 
   * @param report - main report file
   * @param aAdditionalFiles - additional report files
   */
  public ReportInfo( File report, File[] aAdditionalFiles ) {
    _mainReportFile = report;
    // Stored without copying; later changes to the caller's array show through.
    _aAdditionalFiles = aAdditionalFiles;
  }

  /*
   * @see com.ellelia.xtest.reports.api.IReportInfo#getReportFile()
   */
  @Override
  public File getReportFile() {
    return _mainReportFile;
  }

  /*
   * @see com.ellelia.xtest.reports.api.IReportInfo#getAdditionalFiles()
   */
  @Override
  public File[] getAdditionalFiles() {
    // Returns the stored array itself, possibly null, so callers must check for null.
    return _aAdditionalFiles;
  }

}
