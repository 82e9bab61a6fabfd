/*
 * Adds report files to a tech support package when a preference asks for them. updateState stores
 * that choice in a field, and getEntries reads it, so getEntries returns null until updateState
 * has run with support enabled and the preference set to true. getEntries then looks for three
 * fixed file names in the reports directory, adding each existing file and logging and skipping
 * the rest.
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

public class ReportsTechSupportItem implements ITechSupportItem {

  /**
   * Written only by updateState and read by getEntries.
   */
  private boolean _bIncludeReports = false;

  public ReportsTechSupportItem() {
  }


  @Override
  public void updateState( IParasoftServiceContext ctx, boolean bSupportEnabled ) {
    // Reset first, so disabled support or a missing preference clears an earlier true.
    _bIncludeReports = false;
    if( bSupportEnabled ) {
      Properties properties = ctx.getPreferences();
      String sValue = properties.getProperty( "techsupport.include.reports" ); //$NON-NLS-1$
      if( sValue != null ) {
        // Case-insensitive: only "true" gives true; any other text gives false.
        _bIncludeReports = Boolean.valueOf( sValue );
      }
    }
  }


  @Override
  public TechSupportPackageEntry[] getEntries( final IParasoftServiceContext ctx ) throws TechSupportPackageCreationException {
    if( !_bIncludeReports ) {
      // Null means reports were not requested, unlike the empty array returned when no directory
      // is found.
      return null;
    }

    ArrayList<TechSupportPackageEntry> entries = new ArrayList<TechSupportPackageEntry>();

    final File reportsDir = ReportsUtil.getReportsDirectory( ctx );
    if( reportsDir == null ) {
      Logger.getLogger().warn( "Report location is empty, skipping..." );
      return entries.toArray( new TechSupportPackageEntry[entries.size()] );
    }
    addReport( entries, reportsDir, "report.xml" ); //$NON-NLS-1$
    addReport( entries, reportsDir, "coverage.xml" ); //$NON-NLS-1$
    addReport( entries, reportsDir, "metrics.xml" ); //$NON-NLS-1$
    return entries.toArray( new TechSupportPackageEntry[entries.size()] );
  }


  private static void addReport( List<TechSupportPackageEntry> entries, File reportsDir, String sFileName ) {
    final File file = new File( reportsDir, sFileName );
    // A directory with this name is skipped.
    if( file.exists() && file.isFile() ) {
      entries.add( new TechSupportPackageEntry( file ) );
    }
    else {
      Logger.getLogger().info( "Report file location: " + file.getPath() + " does not exist or is not a file, skipping..." );
    }
  }


  @Override
  public String getDisplayName() {
    return Messages.INCLUDE_REPORTS;
  }


  @Override
  public String getItemKey() {
    // The same key updateState reads from the preferences.
    return "techsupport.include.reports"; //$NON-NLS-1$
  }

}
