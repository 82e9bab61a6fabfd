package com.ellelia.xtest.cpp.analyzer.global.rules;

import com.ellelia.xtest.configuration.api.ITestConfiguration;

import java.util.Properties;

/**
 * A utility class that if extended allows to retrieve values of parameters of global static rules.
 */
public abstract class AbstractParametrizedGlobalStaticRule {

  /**
   * List of preferences for all the rules.
   */
  private Properties _prefs = null;

  /**
   * Must run before any getter. Until then every lookup logs an error and yields null or the
   * caller's default.
   */
  public void initializePreferences(final ITestConfiguration config) {
    _prefs = config.getProperties();
  }

  /**
   * Get an integer value of the parameter based on the rule id and parameter name. If the parameter value is given
   * but cannot be converted to integer a defaultValue is returned instead.
   * @param sRuleId the id of the rule from which a parameter is.
   * @param sParameterName the name of the parameter
   * @param defaultValue the default value to be returned if the parameter value is missing or it cannot be converted
   * to int.
   * @return integer value of the parameter.
   */
  public int getIntegerParameterValue(final String sRuleId, final String sParameterName, final int defaultValue) {
    // A missing key and unparsable text both end in defaultValue. For example "12" gives 12, while
    // "12x" or an absent key gives defaultValue.
    String sValue = getParameterValue(sRuleId, sParameterName);
    if (sValue != null) {
      try {
        return Integer.parseInt(sValue);
      } catch (NumberFormatException e) {
        Logger.getLogger().debug("Expected integer value for rule parameter " + sParameterName + ':' + sValue);
      }
    }
    return defaultValue;
  }

  /**
   * Get an boolean value of the parameter based on the rule id and parameter name. If the parameter value is given
   * but cannot be converted to boolean a defaultValue is returned instead.
   * @param sRuleId the id of the rule from which a parameter is.
   * @param sParameterName the name of the parameter
   * @param bDefaultValue the default value to be returned if the parameter value is missing or it cannot be converted
   * to boolean.
   * @return boolean value of the parameter.
   */
  public boolean getBooleanParameterValue(final String sRuleId, final String sParameterName, final boolean bDefaultValue) {
    String sValue = getParameterValue(sRuleId, sParameterName);
    if (sValue != null) {
      try {
        // Boolean.parseBoolean accepts "true" in any letter case. Any other present text, such as
        // "yes" or "1", yields false rather than bDefaultValue.
        return Boolean.parseBoolean(sValue);
      } catch (NumberFormatException e) {
        Logger.getLogger().debug("Expected integer value for rule parameter " + sParameterName + ':' + sValue);
      }
    }
    return bDefaultValue;
  }

  /**
   *
   * @param sRuleId the id of the rule from which a parameter is.
   * @param sParameterName name of the parameter of the rule.
   * @return value of a parameter denoted by the rule's id and parameter's name.
   */
  public String getParameterValue(final String sRuleId, final String sParameterName) {
    if (!checkPrefs()) {
      return null;
    }
    // The key is the rule id and the parameter name joined by a hyphen. For example rule "R1" with
    // parameter "max" reads property "R1-max".
    return _prefs.getProperty(sRuleId + '-' + sParameterName);
  }

  /**
   * Checks whether list of preferences was initialized
   * @return true if list of preferences exists and false otherwise
   */
  private boolean checkPrefs() {
    // Reached when initializePreferences was never called, so callers fall back to null or their
    // defaults.
    if (_prefs == null) {
      Logger.getLogger().error("Preferences not initialized.");
      return false;
    }
    return true;
  }

}
