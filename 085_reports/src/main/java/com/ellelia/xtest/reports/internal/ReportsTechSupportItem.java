/*
 * Offers reports as an optional entry in a tech-support package. updateState reads the context
 * preferences to decide whether reports are included. getEntries then collects whichever of three
 * fixed XML report files exist in the reports directory. The flag is instance state, so getEntries
 * reflects the most recent updateState call and returns null until one enables it.
 */
package com.ellelia.xtest.reports.internal;

import com.ellelia.xtest.common.api.techsupport.ITechSupportItem;
import com.ellelia.xtest.common.api.techsupport.TechSupportPackageCreationException;
import com.ellelia.xtest.common.api.techsupport.TechSupportPackageEntry;
import com.ellelia.xtest.reports.ReportsUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Tech support item that creates an entry which contains a reports for the bug submission.
 */
public class ReportsTechSupportItem implements ITechSupportItem {

  /**
   * Set only by updateState and read by getEntries.
   */
  private boolean _bIncludeReports = false;
  
  public void updateState( IParasoftServiceContext context, boolean bSupportEnabled ) {
    // Reset first, so disabled support or a missing preference both leave reports out.
    _bIncludeReports = false;
    if( bSupportEnabled ) {
      Properties properties = context.getPreferences();
      String sValue = properties.getProperty( "techsupport.include.reports" );
      if( sValue != null ) {
        // Boolean.valueOf gives true only for "true" in any case; any other text means false.
        _bIncludeReports = Boolean.valueOf( sValue );
      }
    }
  }

  public TechSupportPackageEntry[] getEntries( IParasoftServiceContext context ) throws TechSupportPackageCreationException {
    if( !_bIncludeReports ) {
      // Returns null when excluded, but an empty array when the reports directory is unknown.
      return null;
    }

    ArrayList<TechSupportPackageEntry> entries = new ArrayList<TechSupportPackageEntry>();
    File reportsDir = ReportsUtil.getReportsDirectory(context);
    if (reportsDir == null) {
      Logger.getLogger().warn("Report location is empty, skipping...");  
      return entries.toArray( new TechSupportPackageEntry[entries.size()] );
    }
    // Fixed file names, added in this order, each only if it exists as a regular file.
    addReport(entries, reportsDir, "report.xml");
    addReport(entries, reportsDir, "coverage.xml");
    addReport(entries, reportsDir, "metrics.xml");
    return entries.toArray(new TechSupportPackageEntry[entries.size()]);
  }

  private static void addReport(List<TechSupportPackageEntry> entries, File reportsDir, String sFileName) {
    File reportFile = new File(reportsDir, sFileName);
    // Missing files and directories with these names are logged at info and skipped, not treated
    // as errors.
    if (!reportFile.exists() || !reportFile.isFile()) {
      Logger.getLogger().info("Report file location: " + reportFile.getPath() + " does not exists or is not a file, skipping...");
    } else {
      entries.add( new TechSupportPackageEntry(reportFile) );
    }
  }

  public String getDisplayName() {
    return Messages.INCLUDE_REPORTS;
  }

  public String getItemKey() {
    return "techsupport.include.reports";
  }
}
