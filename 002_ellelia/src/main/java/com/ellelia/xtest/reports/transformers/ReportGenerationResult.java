/*
 * Holds the outcome of a report run: a manager report, to which both file getters delegate, and
 * developer reports keyed by name that are added after construction.
 */
package com.ellelia.xtest.reports.transformers;

import com.ellelia.xtest.reports.api.IReportGenerationResult;
import com.ellelia.xtest.reports.api.IReportInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Represents results of report generation done by {@link IReportTransformer reports transformers}.
 * Includes reports for developers.
 *
 */
public class ReportGenerationResult implements IReportGenerationResult {

  /**
   * Null here makes both file getters throw.
   */
  private IReportInfo         _managerReport   = null;
  private final Map<String, IReportInfo> _devReports   = new HashMap<>();

  public ReportGenerationResult( IReportInfo managerReport ) {
    _managerReport = managerReport;
  }

  /**
   * A repeated developer name replaces the earlier report.
   */
  public void addDeveloperReport( String sDeveloper, IReportInfo info ) {
    _devReports.put( sDeveloper, info );
  }

  @Override
  public File getReportFile() {
    return _managerReport.getReportFile();
  }

  @Override
  public File[] getAdditionalFiles() {
    return _managerReport.getAdditionalFiles();
  }

  @Override
  public String[] getDevelopers() {
    // Names come out in HashMap order, not the order they were added.
    Set<String> keys = _devReports.keySet();
    return keys.toArray( new String[ keys.size() ] );
  }

  @Override
  public IReportInfo getDeveloperReport( String sDeveloper ) {
    // Unknown names yield null.
    return _devReports.get( sDeveloper );
  }
}
