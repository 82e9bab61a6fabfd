package com.ellelia.xtest.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Reads local settings (properties) files.
 */
public final class LocalSettingsUtil {

  private LocalSettingsUtil() {
    // static helpers only
  }

  /**
   * Loads the settings of a properties file.
   * @throws IOException if the file cannot be read
   */
  public static Properties load(File file) throws IOException {
    Properties properties = new Properties();
    // The stream is closed even when loading fails; the failure still reaches the caller.
    try (InputStream in = new FileInputStream(file)) {
      properties.load(in);
    }
    return properties;
  }
}
