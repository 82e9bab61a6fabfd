/*
 * Adds the C/C++test rolling log file to a tech support package. getEntries reads the log path
 * from a system property, checks that the file can be read, and returns it as the only package
 * entry. If either step fails, it logs an error and returns an empty array instead of throwing.
 */
package com.ellelia.xtest.cpp.techsupport;

import com.ellelia.xtest.common.api.techsupport.ITechSupportItem;
import com.ellelia.xtest.common.api.techsupport.TechSupportPackageCreationException;
import com.ellelia.xtest.common.api.techsupport.TechSupportPackageEntry;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;

public class CpptestLogsTechSupportItem implements ITechSupportItem {

  private static final String _LOG_FILE_LOCATION_PROPERTY = "cpptest.rolling.log.file"; //$NON-NLS-1$

  @Override
  public String getDisplayName() {
    return "C/C++test log file"; //$NON-NLS-1$
  }

  @Override
  public void updateState(IParasoftServiceContext context, boolean selected) {
    // no state to update
  }

  @Override
  public TechSupportPackageEntry[] getEntries(IParasoftServiceContext context) throws TechSupportPackageCreationException {
    String logFileLocation = System.getProperty(_LOG_FILE_LOCATION_PROPERTY);
    if (logFileLocation == null) {
      Logger.getLogger().error("No log file location is set, cannot create logs tech support item");
      return new TechSupportPackageEntry[0];
    }
    File logFile = new File(logFileLocation);
    // A missing or unreadable file gives an empty array, so the package is still built, just
    // without the log.
    if (!logFile.canRead()) {
      Logger.getLogger().error("Cannot access log file " + logFile + ", logs tech support item cannot be created");
      return new TechSupportPackageEntry[0];
    }
    return new TechSupportPackageEntry[] {
        new TechSupportPackageEntry(logFile)
    };
  }

  @Override
  public String getItemKey() {
    return null;
  }

}
