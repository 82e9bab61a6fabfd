/*
 * Adds the license-validation log file to a tech support package and switches logging of the V2
 * license server client on or off. updateState passes the support flag to enableLogging. Both that
 * path and getEntries act only when LicenseVersion reports license V2.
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

public class LicenseLogTechSupportItem implements ITechSupportItem
{
  private final static String LOG_FILE_NAME = "xtest.licval.log";

  public TechSupportPackageEntry[] getEntries( IParasoftServiceContext aCtx )
    throws TechSupportPackageCreationException
  {
    // Under any other license version no entry is returned.
    if( !LicenseVersion.isLicenseV2() ) {
      return null;
    }
    File logFile = getLogFile();
    // A log file that does not exist yet yields null, not an empty array.
    return logFile.exists() ? new TechSupportPackageEntry[]{new TechSupportPackageEntry( logFile )} : null;
  }

  public void updateState( IParasoftServiceContext aCtx, boolean bSupportEnabled )
  {
    enableLogging( bSupportEnabled );
  }

  public static void enableLogging( boolean bEnable )
  {
    if( LicenseVersion.isLicenseV2() ) {
      if( bEnable ) {
        LicenseServerClientV2.enableLogging( getLogFile() );
      } else {
        LicenseServerClientV2.disableLogging();
      }
    }
  }

  public String getItemKey()
  {
    return null;
  }

  public String getDisplayName()
  {
    return null;
  }

  public static File getLogFile()
  {
    File logsDir = LoggingUtil.getLogsDir();
    // When LoggingUtil gives no logs directory, the name is resolved against the process working
    // directory.
    return logsDir != null ? new File( logsDir, LOG_FILE_NAME ) : new File( LOG_FILE_NAME );
  }

}
