package com.ellelia.xtest.configuration.api.rules;

import java.net.URL;

/**
 * One source of rule descriptions; each file URL may be null when that source does not apply.
 */
public interface IRuleDescriptionProvider {

  String getProviderId();

  String getAnalyzerId();

  /**
   * Separator that the provider's rule and category ids use.
   */
  char getSeparator();

  /**
   * @return URL of rule definition file, or null if not applicable
   */
  URL getRulesFile();

  /**
   * @return URL of the directory containing individual rules, or null if not applicable
   */
  URL getRulesSourceDir();

  /**
   * @return URL of rule mapping file, or null if not applicable
   */
  URL getMappingFile();

  /**
   * @return URL of deprecated rules file, or null if not applicable
   */
  URL getDeprecatedRulesFile();

  RuleType getType();
}
