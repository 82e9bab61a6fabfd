/*
 * Holds the outcome of one report generation: the main report's info and a map from developer name
 * to each developer's report info. The transformer builds it by passing the manager info to the
 * constructor, then calling addDeveloperReport once per author.
 */
package com.ellelia.xtest.reports.internal.transformers;

import com.ellelia.xtest.reports.api.IReportGenerationResult;
import com.ellelia.xtest.reports.api.IReportInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of IReportGenerationResult for multiple developer reports
 * generation result.
 */
public class ReportGenerationResult
implements IReportGenerationResult {

  //////////////////////////////////// Members //////////////////////////////////////////////

  /**
   * Info about manager report and additional files.
   */
  private IReportInfo _managerReport = null;
  
  /**
   * A HashMap, so the order of names returned by getDevelopers is unspecified.
   */
  private final Map<String, IReportInfo> _devReports = new HashMap<String, IReportInfo>();
  
  //////////////////////////////// Constructor(s) ///////////////////////////////////////////

  ReportGenerationResult( IReportInfo managerReport) {
    // getReportFile and getAdditionalFiles both read through this field, so it must be non-null.
    _managerReport = managerReport;
  }
  
  void addDeveloperReport( final String sDeveloper,
                               final IReportInfo info )
  {
    // Adding a name that is already present replaces its earlier info.
    _devReports.put( sDeveloper, info );
  }

  //////////////////////////// API methods - IReportGenerationResult implementation ///////////////////////////////////

  /**
   * {@inheritDoc}
   */
  @Override
  public File getReportFile()
  {
    return _managerReport.getReportFile();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public File[] getAdditionalFiles()
  {
    return _managerReport.getAdditionalFiles();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String[] getDevelopers()
  {
    Set<String> keys = _devReports.keySet();
    return keys.toArray( new String[keys.size()] );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public IReportInfo getDeveloperReport( final String sDeveloper )
  {
    // Returns null for a developer that was never added.
    return _devReports.get( sDeveloper);
  }
}
