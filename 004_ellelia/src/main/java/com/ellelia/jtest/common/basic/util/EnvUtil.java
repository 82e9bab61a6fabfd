package com.ellelia.jtest.common.basic.util;

/**
 * Retrieve environment variable with a system property support. If an environment variable is
 * defined and system property for this environment variable exists system property takes a value
 * from its System.getProperty() call. Otherwise value from System.getEnv() is returned or the
 * default value when such value does not exist.
 */
public class EnvUtil {

  /**
   * Get string from system property or environment. The system property named
   * <code>sName</code> takes precedence over the environment variable of the same name. When
   * neither exists <code>defaultValue</code> is returned.
   * @param sName the system property and environment variable name
   * @param defaultValue value to be returned when neither system property nor environment
   *        variable exists
   * @return a string representing the system property variable, or the environment string if
   *         variable does not exist, or defaultValue if both environment and system property do
   *         not exist.
   */
  public static String getString(String sName, String defaultValue) {
    // The environment lookup runs first and its result becomes the fallback for the property
    // lookup, so a set system property always wins. An empty string counts as a value; only null
    // falls through.
    return getSystemProperty(sName, getEnv(sName, defaultValue));
  }

  /**
   * Counterpart for System.getEnv() that returns <code>defaultValue</code> when requested
   * environment variable does not exist .
   * @param sName a environment name whose value is requested.
   * @param defaultValue value to be returned when requested environment variable does not exist.
   * @return a string representing the environment variable, or defaultValue if variable doesn't
   *         exist.
   */
  public static String getEnv(String sName, String defaultValue) {
    // A null name would make System.getenv throw, so it is treated as "not set" instead.
    if (sName == null) {
      return defaultValue;
    }

    final String sValue = System.getenv(sName);
    return sValue != null ? sValue : defaultValue;
  }

  /**
   * Counterpart for System.getProperty() that returns <code>defaultValue</code> when requested
   * system property does not exist .
   * @param sName a system property name whose value is requested.
   * @param defaultValue value to be returned when requested system property variable is null.
   * @return a string value for system property, or the defaultValue if variable doesn't exist.
   */
  public static String getSystemProperty(String sName, String defaultValue) {
    // System.getProperty throws on a null key, so a null name yields the default rather than an
    // exception.
    if (sName == null) {
      return defaultValue;
    }

    final String sValue = System.getProperty(sName);
    // Only an absent property falls back; a property set to the empty string is returned as is.
    return sValue != null ? sValue : defaultValue;
  }
}
