package com.ellelia.xtest.reports.internal;

import com.ellelia.xtest.reports.api.IReportInfo;

import java.io.File;

/**
 * Simple info about the report
 */
public class ReportInfo implements IReportInfo {

  private File _mainReportFile = null;
  private File[] _aAdditionalFiles = null;

  /**
   * Report with no additional files. getAdditionalFiles then returns null, not an empty array.
   */
  public ReportInfo( File report ) {
    this( report, null );
  }

  public ReportInfo( File report, File[] aAdditionalFiles ) {
    _mainReportFile = report;
    _aAdditionalFiles = aAdditionalFiles;
  }

  @Override
  public File getReportFile() {
    return _mainReportFile;
  }

  @Override
  public File[] getAdditionalFiles() {
    return _aAdditionalFiles;
  }

}
