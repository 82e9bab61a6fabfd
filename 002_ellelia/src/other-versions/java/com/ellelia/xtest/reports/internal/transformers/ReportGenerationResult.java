/*
 * Holds the outcome of one report generation: a manager report plus a map from developer name to
 * that developer's report. Transformers in this package build it with the package-private
 * constructor and addDeveloperReport. Callers read it through IReportGenerationResult, and
 * getReportFile and getAdditionalFiles delegate to the manager report.
 */
package com.ellelia.xtest.reports.internal.transformers;

import com.ellelia.xtest.reports.api.IReportGenerationResult;
import com.ellelia.xtest.reports.api.IReportInfo;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ReportGenerationResult implements IReportGenerationResult {

  private IReportInfo _managerReport = null;
  /**
   * HashMap keeps no insertion order, and putting the same developer again replaces the earlier
   * entry.
   */
  private final Map<String, IReportInfo> _devReports = new HashMap<String, IReportInfo>();

  ReportGenerationResult( IReportInfo managerReport ) {
    _managerReport = managerReport;
  }

  void addDeveloperReport( String sDeveloper, IReportInfo info ) {
    _devReports.put( sDeveloper, info );
  }
  
  public File getReportFile() {
    return _managerReport.getReportFile();
  }

  public File[] getAdditionalFiles() {
    return _managerReport.getAdditionalFiles();
  }

  public String[] getDevelopers() {
    Set<String> keys = _devReports.keySet();
    // The array is sized to the key count, and its order follows HashMap iteration.
    return keys.toArray( new String[ keys.size() ] );
  }

  public IReportInfo getDeveloperReport( String sDeveloper ) {
    // Returns null for a developer that was never added.
    return _devReports.get( sDeveloper );
  }

}
