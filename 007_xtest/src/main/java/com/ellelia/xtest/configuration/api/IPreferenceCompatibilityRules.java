package com.ellelia.xtest.configuration.api;

import com.ellelia.xtest.services.api.IParasoftService;

import java.util.Properties;

/**
 * Provides the rules upgrading preferences (settings) from older versions.
 */
public interface IPreferenceCompatibilityRules extends IParasoftService {

  /**
   * Kind of the compatibility rules.
   */
  enum CompatibilityRulesType {
    /** keys renamed: old key - new key */
    RenamedKeys,
    /** keys whose values are no longer compatible */
    IncompatibleKeys,
    /** keys no longer supported */
    UnsupportedKeys
  }

  /**
   * @param kind kind of the rules
   * @param prefsToCheck the preferences to check
   * @return the rules of the given kind
   */
  Properties getRules( CompatibilityRulesType kind, Properties prefsToCheck );

  /**
   * @param prefsToCheck the preferences to check
   * @return messages for the {@link CompatibilityRulesType#IncompatibleKeys} rules
   */
  Properties getIncompatibleKeysMessages( Properties prefsToCheck );
}
