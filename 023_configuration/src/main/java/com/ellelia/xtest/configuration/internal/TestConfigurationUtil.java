package com.ellelia.xtest.configuration.internal;

import java.util.Properties;

/**
 * Utility methods for handling test configurations.
 *
 */
public final class TestConfigurationUtil {

  /** Utility class. No implementation. */
  private TestConfigurationUtil() {
    // empty
  }

  /**
   * Copies properties from <tt>source</tt> to <tt>target</tt> properties.<br>
   * Properties can be marked as uninheritable by {@link TestConfiguration#isUninheritableProperty(String)}.<br>
   * This method checks for if properties are marked as uninheritable before copying.
   * 
   * @param source
   *          source
   * @param target
   *          target
   * @param bCopyUninheritable
   *          <tt>true</tt> to indicate copying of "uninheritable" properties
   */
  public static void copyProperties(Properties source, Properties target, boolean bCopyUninheritable) {
    // With uninheritable keys allowed, the whole source is copied as is. Otherwise keys are
    // filtered one by one, and existing target values are overwritten only for the keys that are
    // copied.
    if (bCopyUninheritable) {
      target.putAll(source);
      return;
    }

    for (Object key : source.keySet()) {
      // Assumes every key is a String; any other key type would throw ClassCastException.
      String sKey = (String)key;
      if (!TestConfiguration.isUninheritableProperty(sKey)) {
        target.setProperty(sKey, source.getProperty(sKey));
      }
    }
  }

}
