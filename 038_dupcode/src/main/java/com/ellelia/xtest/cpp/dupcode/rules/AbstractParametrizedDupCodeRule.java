/*
 * Reads rule parameters from the test configuration's properties, falls back to a map of defaults,
 * and parses the result into an int or a boolean. initializePreferences must run first, with a
 * context that is an ITestConfigurationServiceContext. Until then, every lookup logs an error and
 * returns null, so the typed getters return the default the caller passed.
 */
package com.ellelia.xtest.cpp.dupcode.rules;

import com.ellelia.xtest.configuration.api.ITestConfigurationServiceContext;
import com.ellelia.xtest.services.api.IParasoftServiceContext;

import java.util.Map;
import java.util.Properties;

public abstract class AbstractParametrizedDupCodeRule extends AbstractCppDupCodeRule{

  private Properties _prefs = null;
  private Map<String,String> _defaults;

  /**
   * Both sources are stored only for a test configuration context; any other context leaves the
   * fields as they were, which is null at first.
   */
  public void initializePreferences( IParasoftServiceContext context, Map<String, String> defaultParameters)
  {
    if (context instanceof ITestConfigurationServiceContext){
      _defaults = defaultParameters;
      _prefs = ((ITestConfigurationServiceContext)context).getTestConfiguration().getProperties();
    }
  }

  /**
   * A null lookup or an unparsable value yields defaultValue: "12" gives 12, while "abc" is logged
   * at debug level and gives defaultValue.
   */
  public int getIntegerParameterValue(String sRuleId, String sParameterName, int defaultValue){
    String sValue = getParameterValue(sRuleId, sParameterName);
    if (sValue != null){
      try {
        return Integer.parseInt(sValue);
      } catch (NumberFormatException e){
        Logger.getLogger().debug("Expected integer value for rule parameter " + sParameterName + ':' + sValue);
      }
    }
    return defaultValue;
  }

  /**
   * Boolean.parseBoolean gives true only for "true" in any letter case; any other non-null text,
   * such as "yes", gives false rather than bDefaultValue.
   */
  public boolean getBooleanParameterValue(String sRuleId, String sParameterName, boolean bDefaultValue){
    String sValue = getParameterValue(sRuleId, sParameterName);
    if (sValue != null){
      try {
        return Boolean.parseBoolean(sValue);
      } catch (NumberFormatException e){
        Logger.getLogger().debug("Expected integer value for rule parameter " + sParameterName + ':' + sValue);
      }
    }
    return bDefaultValue;
  }

  /**
   * The configuration key is the rule id plus '-' plus the name, so rule "CDD-DUPM" and parameter
   * "p" read "CDD-DUPM-p". The defaults map is searched by the bare name. A key present in the
   * properties wins even when its value is empty.
   */
  public String getParameterValue(String sRuleId, String sParameterName){
    if (!checkPrefs())
    {
      return null;
    }
    String sTestConfigKey = sRuleId + '-' + sParameterName;
    if (_prefs.containsKey(sTestConfigKey)){
      return _prefs.getProperty(sTestConfigKey);
    }

    if (_defaults != null){
      return _defaults.get(sParameterName);
    }
    return null;
  }

  /**
   * The error is logged again on every lookup made before initialization.
   */
  private boolean checkPrefs() {
    if (_prefs == null)
    {
      Logger.getLogger().error("Preferences not initialized.");
      return false;
    }
    return true;
  }
}
