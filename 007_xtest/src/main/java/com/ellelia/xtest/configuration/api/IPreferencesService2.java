package com.ellelia.xtest.configuration.api;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Preferences service that also loads the preferences from a settings file.
 */
public interface IPreferencesService2 extends IPreferencesService {

  /**
   * @param file the settings file
   * @return the loaded preferences
   */
  Properties loadPreferences( File file ) throws IOException;

  /**
   * Drops the preferences cached by this service, so they are read again.
   */
  void resetCache();
}
