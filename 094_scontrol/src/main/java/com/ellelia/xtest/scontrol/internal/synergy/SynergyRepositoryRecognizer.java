/*
 * Recognizes a Synergy work area from a local path by reading the first line of its ccmwaid file
 * as a database path. A stored repository description with a matching database path is reused;
 * otherwise a new one with empty credentials is returned and flagged as needing user input.
 * Availability is checked by running the ccm executable with "version".
 */
package com.ellelia.xtest.scontrol.internal.synergy;

import com.ellelia.xtest.common.io.FileUtil;
import com.ellelia.xtest.common.text.UString;
import com.ellelia.xtest.scontrol.AbstractRepositoryRecognizer;
import com.ellelia.xtest.scontrol.api.IScmPreferences;
import com.ellelia.xtest.scontrol.api.RepositoryDescription;
import com.ellelia.xtest.scontrol.internal.synergy.cmd.CCMCommand;
import com.ellelia.xtest.scontrol.util.SourceControlUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SynergyRepositoryRecognizer extends AbstractRepositoryRecognizer {

  SynergyRepositoryRecognizer(IScmPreferences preferences) {
    super(preferences);
  }

  /**
   * Reads the ccmwaid file to get database path.
   */
  @Override
  public RepositoryDescription recognizeRepository(String sPath) {
    RepositoryDescription description = null;
    try {
      File file = new File(sPath);
      File waidFile = SynergyUtil.getWaidFile(file);
      if (waidFile == null) {
        // Without a ccmwaid file the path is not recognized; null is returned, and the finally
        // block still logs it.
        return description;
      }
      List<String> lines = new ArrayList<String>();
      try {
        FileUtil.readFile(waidFile, lines);
      } catch (IOException e) {
        // A read failure is only logged; lines stays empty, which leads to the "Cannot read"
        // warning and a null result.
        Logger.getLogger().warn(e);
      }

      String sDBPath = null;
      if (lines.size() > 0) {
        sDBPath = lines.get(0);
        // A trailing "/db" segment is stripped, e.g. "/ccm/prod/db" becomes "/ccm/prod".
        if (sDBPath.endsWith("/db")) {
          sDBPath = sDBPath.substring(0, sDBPath.length() - 3);
        }
      }

      if (UString.isNonEmptyTrimmed(sDBPath)) {
        description = findDescription(sDBPath);
        if (description == null) {
          description = new RepositoryDescription(
            new SynergyRepositoryProperties(sDBPath, null, null),
            new SynergyRepositoryCredentials("", ""));
          // Only the database path is known here; host and credentials are missing, so the user
          // must supply them.
          description.setUserInputRequired(true);
        }
      } else {
        Logger.getLogger().warn("Cannot read ccmwaid file."); //$NON-NLS-1$
      }
    } finally {
      Logger.getLogger().debug(
        new StringBuilder("recignizeSynergyRepository(").append(sPath).append("): ").append(
          description).toString());
    }
    return description;
  }

  /**
   * Finds stored synergy repository description for database path.
   */
  private RepositoryDescription findDescription(String sDbPath) {
    for (RepositoryDescription desc : getPreferences().getRepositoryDescriptions(
      SynergySourceControlService.KEY)) {
      // The cast expects every description stored under the Synergy key to carry
      // SynergyRepositoryProperties; the first matching database path wins.
      SynergyRepositoryProperties props = (SynergyRepositoryProperties)desc.getRepositoryProperties();
      if (SynergyUtil.equalsDBPaths(sDbPath, props.getDatabasePath())) {
        return desc;
      }
    }
    return null;
  }

  @Override
  public String checkAvailability() {
    String[] asCmd = new String[] { CCMCommand.getCCMExe(getPreferences()), "version" };
    return SourceControlUtil.isCommandAvailable(asCmd);
  }
}
