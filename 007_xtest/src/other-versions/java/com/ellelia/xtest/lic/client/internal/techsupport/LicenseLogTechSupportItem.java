/*
 * Supplies the license validation log to tech support packages and switches that logging on or
 * off, but only when license version 2 is in use. getEntries packages the file from getLogFile,
 * and updateState passes the support flag to enableLogging, which points the license server client
 * at that same file. The file lives in the logging directory, or in the working directory when no
 * logs directory is known.
 */
package com.ellelia.xtest.lic.client.internal.techsupport;

import com.ellelia.xtest.common.api.techsupport.ITechSupportItem;
import com.ellelia.xtest.common.api.techsupport.TechSupportPackageCreationException;
import com.ellelia.xtest.common.api.techsupport.TechSupportPackageEntry;
import com.ellelia.xtest.lic.client.LicenseVersion;
import com.ellelia.xtest.lic.client.internal.validator.network.LicenseServerClientV2;
import com.ellelia.xtest.logging.api.LoggingUtil;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;

/**  
 * Provides license log for technical support.  
 *  
 */ 
public class LicenseLogTechSupportItem implements ITechSupportItem {

  /** Log file name */
  private static final String LOG_FILE_NAME = "xtest.licval.log";

  @Override
  public String getDisplayName() {
    return null;
  }

  @Override
  public String getItemKey() {
    return null;
  }

  @Override
  public TechSupportPackageEntry[] getEntries( IParasoftServiceContext context )
      throws TechSupportPackageCreationException {
    // Under any other license version no entries are added. The caller also gets null when the log
    // file was never created.
    if( !LicenseVersion.isLicenseV2() ) {
      return null;
    }
    File logFile = getLogFile();
    return logFile.exists() ? new TechSupportPackageEntry[] { new TechSupportPackageEntry( logFile ) } : null;
  }

  @Override
  public void updateState( IParasoftServiceContext context, boolean bSupportEnabled ) {
    enableLogging( bSupportEnabled );
  }

  public static void enableLogging( boolean bEnable ) {
    if( LicenseVersion.isLicenseV2() ) {
      if( bEnable ) {
        // This is the same path that getEntries later packages, so what the client writes is what
        // support receives.
        LicenseServerClientV2.enableLogging( getLogFile() );
      } else {
        LicenseServerClientV2.disableLogging();
      }
    }
  }

  public static File getLogFile() {
    File logsDir = LoggingUtil.getLogsDir();
    // With no logs directory the name is relative, so it resolves against the process working
    // directory.
    return (logsDir != null) ? new File( logsDir, LOG_FILE_NAME ) : new File( LOG_FILE_NAME );
  }
}
