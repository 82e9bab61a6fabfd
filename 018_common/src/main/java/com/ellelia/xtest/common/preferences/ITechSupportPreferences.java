package com.ellelia.xtest.common.preferences;

import java.io.File;

/**
 * Preferences of the technical support archives.
 */
public interface ITechSupportPreferences extends IPreferences {

  /**
   * Identifier of this preference kind; it is distinct from the general and configuration
   * identifiers.
   */
  String PREFERENCES_ID = "techsupport.preferences.id"; //$NON-NLS-1$

  /** @return whether technical support data is collected */
  boolean isEnabled();

  /** @return whether an archive is created when the program exits */
  boolean isCreationOnExitEnabled();

  /** @return the folder the archives are written to */
  File getPackagesDirectoryPath();

  /**
   * @return the suffix of the single archive (one archive overwritten on each run), <code>null</code> when each run
   *         writes a new numbered archive
   */
  String getSingleModeSuffix();
}
