package com.ellelia.xtest.common.preferences;

import java.io.File;

/**
 * Preferences of the technical support archives.
 */
public interface ITechSupportPreferences extends IPreferences {

  /** @return whether technical support data is collected */
  boolean isEnabled();

  /** @return whether an archive is created when the program exits */
  boolean isCreationOnExitEnabled();

  /** @return the folder the archives are written to */
  File getPackagesDirectoryPath();
}
