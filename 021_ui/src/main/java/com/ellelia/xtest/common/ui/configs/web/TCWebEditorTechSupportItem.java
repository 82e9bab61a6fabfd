/*
 * Collects the web editor's log files for a tech-support package, one entry per regular file
 * directly inside the tce logs directory, each named by its file name. getEntries returns null
 * when there is no logs directory, and an empty array when the directory cannot be listed.
 * Subdirectories are left out, updateState ignores its input, and the key and display name are
 * null.
 */
package com.ellelia.xtest.common.ui.configs.web;

import com.ellelia.xtest.common.api.techsupport.ITechSupportItem;
import com.ellelia.xtest.common.api.techsupport.TechSupportPackageCreationException;
import com.ellelia.xtest.common.api.techsupport.TechSupportPackageEntry;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TCWebEditorTechSupportItem implements ITechSupportItem {

  public TCWebEditorTechSupportItem() {
  }

  public TechSupportPackageEntry[] getEntries(IParasoftServiceContext context)
                                                                              throws TechSupportPackageCreationException {
    File tcWebEditorLogsDir = TCWebEditorSettings.getTceLogsDir();
    if (tcWebEditorLogsDir == null) {
      return null;
    }

    List<TechSupportPackageEntry> techSupportEntries = new ArrayList<TechSupportPackageEntry>();
    // listFiles gives null when the directory does not exist or cannot be read; the result is then
    // an empty array.
    File[] tcWebEditorLogFiles = tcWebEditorLogsDir.listFiles();
    if (tcWebEditorLogFiles != null) {
      for (File tcWebEditorLogFile : tcWebEditorLogFiles) {
        if (tcWebEditorLogFile != null && tcWebEditorLogFile.isFile()) {
          // Rebuilt from the directory and the name, which gives the same path as the listed file.
          File logFile = new File(tcWebEditorLogsDir, tcWebEditorLogFile.getName());
          techSupportEntries.add(new TechSupportPackageEntry(logFile, tcWebEditorLogFile.getName()));
        }
      }
    }

    final TechSupportPackageEntry[] aResult = techSupportEntries.toArray(new TechSupportPackageEntry[techSupportEntries.size()]);
    return aResult;

  }

  public void updateState(IParasoftServiceContext context, boolean bSupportEnabled) {
    // do nothing
  }

  @Override
  public String getItemKey() {
    return null;
  }

  @Override
  public String getDisplayName() {
    return null;
  }

}
